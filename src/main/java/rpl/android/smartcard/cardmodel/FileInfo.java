package rpl.android.smartcard.cardmodel;

import java.util.List;

/**
 * The data read from one applet: id is the applet AID (name the manufacturer key of a
 * third-party applet), records the XML data stores and keys the image data stores, in the order
 * the applet's Section lists them.
 */
public class FileInfo {
	public byte[] id;
	public byte[] name;
	public List<Record> records;
	public List<Record> keys;
	public byte[] data;
}
