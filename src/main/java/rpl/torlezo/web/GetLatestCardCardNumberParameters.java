package rpl.torlezo.web;

/**
 * Request body of card/getlatestcarddatabycardnumber.
 */
public class GetLatestCardCardNumberParameters
{
    public String CardNumber;
    public boolean IncludePhoto;
}
