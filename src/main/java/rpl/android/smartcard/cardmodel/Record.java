package rpl.android.smartcard.cardmodel;

/**
 * One data store: its index and its bytes (for a status read, the card's reply with its status
 * word).
 */
public class Record {
	/**
	 * The data store number, widened from the byte SmartCardSession passes.
	 */
	public int index;
	public byte[] data;

	public Record(int index, byte[] data) {
		this.index = index;
		this.data = data;
	}
}
