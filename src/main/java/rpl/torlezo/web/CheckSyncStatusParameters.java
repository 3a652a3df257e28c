package rpl.torlezo.web;

/**
 * Request body of card/checksyncstatus.
 */
public class CheckSyncStatusParameters
{
    public String ATR, SerialNumber, StationID;
    public String DS0CheckSum, DS1CheckSum, DS2CheckSum, DS3CheckSum;
    public CardReader Reader;
}
