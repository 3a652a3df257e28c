package rpl.torlezo.web;

/**
 * Request body of card/cancelcard; the keys are lower case.
 */
public class CancelCardParameters
{
    public String serialNo, xml, photo;
}
