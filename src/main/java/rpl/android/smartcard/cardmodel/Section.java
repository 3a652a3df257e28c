package rpl.android.smartcard.cardmodel;

/**
 * One applet of a card type: its AID and title, the keys that open its secure channel, and the
 * data stores to read, XML ones into FileInfo.records and image ones into FileInfo.keys.
 */
public class Section {
	public byte[] id;
	public String title;
	public byte[] encKey;
	public byte[] macKey;
	public byte[] xmlDataStores = new byte[0];
	public byte[] imageDataStores = new byte[0];
}
