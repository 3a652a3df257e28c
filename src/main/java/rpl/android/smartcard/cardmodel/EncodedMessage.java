/*
 * Converts between Message, the form the app works with, and the form the service's JSON uses, so
 * the sync tasks can parse replies with Gson and send card results back. fromMessage fills this
 * object from a Message, turning header bytes, data and response into Base64. toMessage builds a
 * new Message the other way. The two are not exact inverses: toMessage never reads LengthIn,
 * LeaveCardOpen or RewindPoint, and it decodes a missing or empty header string as 0.
 */
package rpl.android.smartcard.cardmodel;

import android.util.Base64;

/**
 * A sync message as the CSCS service sends and takes it (JSON keys are the field names). The APDU
 * header bytes travel as one-byte Base64 strings; TXData is the command data and RXData the card's
 * reply with its status word, both Base64.
 */
public class EncodedMessage {
	public String Message;
	public String SerialNumber;
	public String TransactionID;
	public String CommandType;
	public String Class;
	public String Instruction;
	public String Parameter1;
	public String Parameter2;
	public String LengthIn;
	public String LengthExpected;
	public String TXData;
	public String RXData;
	public String PositiveReturnValues;
	public int NumReturnBytes;
	public boolean HaltOnError;
	public boolean LeaveCardOpen;
	public boolean RewindPoint;
	public boolean Done;

	public EncodedMessage() {
	}

	public void fromMessage(Message message) {
		Message = message.text;
		SerialNumber = message.serialNumber;
		TransactionID = message.transactionId;
		CommandType = message.type == null ? null : message.type.name();
		Class = encodeByte(message.cla);
		Instruction = encodeByte(message.ins);
		Parameter1 = encodeByte(message.p1);
		Parameter2 = encodeByte(message.p2);
		// The data length is cut to one byte, so 300 bytes of data encode as 44 (300 - 256). Null
		// data gives 0.
		LengthIn = encodeByte((byte) (message.data == null ? 0 : message.data.length));
		// The -1 marker for no expected length becomes a null field rather than a byte.
		LengthExpected = message.le < 0 ? null : encodeByte((byte) message.le);
		TXData = message.data == null ? null : Base64.encodeToString(message.data, Base64.NO_WRAP);
		RXData = message.response == null ? null : Base64.encodeToString(message.response, Base64.NO_WRAP);
		PositiveReturnValues = message.positiveReturnValues;
		NumReturnBytes = message.numReturnBytes;
		HaltOnError = message.haltOnError;
		// These two are fixed whatever the message holds.
		LeaveCardOpen = true;
		RewindPoint = false;
		Done = message.done;
	}

	/** An unknown or missing CommandType gives a Message_Error message. */
	public Message toMessage() {
		Message message = new Message();
		try {
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for null. Both are RuntimeExceptions, so both land in the catch.
			message.type = MessageType.valueOf(CommandType);
		} catch (RuntimeException e) {
			message.type = MessageType.Message_Error;
		}
		message.text = Message;
		message.serialNumber = SerialNumber;
		message.transactionId = TransactionID;
		message.cla = decodeByte(Class);
		message.ins = decodeByte(Instruction);
		message.p1 = decodeByte(Parameter1);
		message.p2 = decodeByte(Parameter2);
		message.data = TXData == null ? null : Base64.decode(TXData, Base64.DEFAULT);
		// & 0xFF turns the signed byte back into 0-255, so a byte 0xFF gives le 255 rather than
		// -1. A null field keeps the -1 marker.
		message.le = LengthExpected == null ? -1 : decodeByte(LengthExpected) & 0xFF;
		message.response = RXData == null ? null : Base64.decode(RXData, Base64.DEFAULT);
		message.positiveReturnValues = PositiveReturnValues;
		message.numReturnBytes = NumReturnBytes;
		message.haltOnError = HaltOnError;
		message.done = Done;
		return message;
	}

	private static String encodeByte(byte b) {
		return Base64.encodeToString(new byte[] { b }, Base64.NO_WRAP);
	}

	/**
	 * Only the first decoded byte counts, and null or empty input gives 0.
	 */
	private static byte decodeByte(String s) {
		if (s == null)
			return 0;
		byte[] b = Base64.decode(s, Base64.DEFAULT);
		return b.length == 0 ? 0 : b[0];
	}
}
