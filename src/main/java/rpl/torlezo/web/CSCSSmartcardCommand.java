package rpl.torlezo.web;

/**
 * A card command in the CSCS service's form: APDU header bytes as Base64 strings, type names without
 * underscores. JSONServices converts it to and from SmartcardCommand.
 */
public class CSCSSmartcardCommand
{
    public String Message, SerialNumber, TransactionID, CommandType;
    public String Class, Instruction, Parameter1, Parameter2, LengthIn, LengthExpected;
    public String TXData, RXData, PositiveReturnValues;
    public int NumReturnBytes;
    public boolean HaltOnError, LeaveCardOpen, RewindPoint, Done;
}
