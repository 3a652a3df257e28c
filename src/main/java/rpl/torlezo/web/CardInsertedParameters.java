package rpl.torlezo.web;

/**
 * Request body of card/cardinserted.
 */
public class CardInsertedParameters
{
    public String ATR, Mode, SerialNumber, StationID;
    public CardReader Reader;
    public boolean SkipCheckSyncStatus;
}
