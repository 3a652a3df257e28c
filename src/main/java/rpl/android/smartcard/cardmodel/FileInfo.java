package rpl.android.smartcard.cardmodel;

import java.util.List;

/**
 * The data read from one applet: its AID (or the manufacturer key of a third-party applet), the
 * XML and image data store records in the order the applet's Section lists them, and the applet
 * load name.
 */
public class FileInfo {
	/**
	 * readCardData fills only the two record lists; the other fields stay null until set.
	 */
	public byte[] aid;
	public byte[] manufacturerKey;
	public List<Record> xmlRecords;
	public List<Record> imageRecords;
	public byte[] appletLoadName;
}
