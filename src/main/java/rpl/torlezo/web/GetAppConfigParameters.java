package rpl.torlezo.web;

/**
 * Request body of general/getappconfig.
 */
public class GetAppConfigParameters
{
    public String ConfigCode;
}
