package rpl.torlezo.web;

/**
 * Request body of data/listdenyreasons; LastUpdated as yyyy-MM-dd kk:mm:ss.
 */
public class DenyListParameters
{
    public String LastUpdated;
}
