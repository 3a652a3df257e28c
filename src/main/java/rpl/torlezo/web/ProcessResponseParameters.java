package rpl.torlezo.web;

import rpl.torlezo.smartcard.SmartcardCommand;

/**
 * Request body of card/processresponse: the card's answers to the last commands.
 */
public class ProcessResponseParameters
{
    public String ATR, Mode, SerialNumber, StationID;
    public CardReader Reader;
    public SmartcardCommand[] CompletedCommandList;
}
