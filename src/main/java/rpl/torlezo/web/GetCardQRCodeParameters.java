package rpl.torlezo.web;

/**
 * Request body of card/getlatestcarddata and card/getcarddatabyqr.
 */
public class GetCardQRCodeParameters
{
    public String QRCode;
    public boolean IncludePhoto;
}
