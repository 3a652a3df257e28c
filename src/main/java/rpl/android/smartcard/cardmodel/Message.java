package rpl.android.smartcard.cardmodel;

/**
 * One sync message. A CardAccess message carries an APDU (header, data, le; le -1 for none) that
 * MessageProcessor sends to the card, storing the reply in response and setting done.
 */
public class Message {
	public MessageType type;
	public String text;
	public String serialNumber;
	public String transactionId;
	public byte cla;
	public byte ins;
	public byte p1;
	public byte p2;
	public byte[] data;
	/**
	 * -1 means no Le. EncodedMessage maps it to a missing LengthExpected and back.
	 */
	public int le = -1;
	public byte[] response;
	public String positiveReturnValues;
	public int numReturnBytes;
	public boolean haltOnError;
	public boolean done;
}
