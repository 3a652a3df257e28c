package rpl.torlezo.web;

/**
 * Request body of the CSCS checksyncstatus call.
 */
public class CSCSCheckSyncStatusParameters
{
    public String CardSerialNo, CardATR, StationID, CardReaderID;
    public String DS1CheckSumCommandRX, DS2CheckSumCommandRX;
}
