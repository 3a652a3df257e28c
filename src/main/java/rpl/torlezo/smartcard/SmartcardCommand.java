package rpl.torlezo.smartcard;

/**
 * One command of a sync conversation, as the sync service sends it and gets it back. Only
 * "Card_Access" commands carry an APDU for the card; CommandProcessor runs them and fills in
 * APDU.RXData and Done. TXData and RXData are Base64: TXData the command data, RXData the whole
 * reply of the card with its status word.
 */
public class SmartcardCommand {

	public String CommandType;
	public String Message;
	public String Serial;
	public String TransactionID;
	public boolean HaltOnError;
	public boolean Done;
	public APDUCommand APDU;

	public class APDUCommand {
		public byte Class;
		public byte Instruction;
		public byte Parameter1;
		public byte Parameter2;
		public byte LengthIn;
		public byte LengthExpected;
		public byte[] Data;
		public byte[] Response;
		public String TXData;
		public String RXData;
		public int NumReturnBytes;
		public String PositiveReturnValues;
	}
}
