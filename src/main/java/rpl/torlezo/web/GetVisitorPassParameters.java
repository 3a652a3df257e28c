package rpl.torlezo.web;

/**
 * Request body of card/getvisitorpass.
 */
public class GetVisitorPassParameters
{
    public String QRCode;
}
