package rpl.android.smartcard.cardmodel;

/**
 * One applet of a card type: its AID and title, the keys that open its secure channel, and the
 * data stores to read, XML ones into FileInfo.xmlRecords and image ones into FileInfo.imageRecords.
 */
public class Section {
	public byte[] aid;
	public String title;
	public byte[] encKey;
	public byte[] macKey;
	/**
	 * Empty by default, so the read loops run zero times for unset lists.
	 */
	public byte[] xmlDataStores = new byte[0];
	public byte[] imageDataStores = new byte[0];
}
