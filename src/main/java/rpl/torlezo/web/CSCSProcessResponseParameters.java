package rpl.torlezo.web;

/**
 * Request body of the CSCS processcommandlistresponse call.
 */
public class CSCSProcessResponseParameters
{
    public String StationID, CardReaderID;
    public CSCSSmartcardCommand[] CompletedCommandList;
}
