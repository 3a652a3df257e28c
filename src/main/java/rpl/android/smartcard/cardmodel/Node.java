package rpl.android.smartcard.cardmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A card as read: name is the serial number, id the historical bytes, size the last-updated time
 * (ms); parent holds the primary applet, children the secondary applets and files the third-party
 * applets.
 */
public class Node {
	public String name;
	public byte[] id;
	public long size;
	public FileInfo parent;
	public List<FileInfo> children = new ArrayList<FileInfo>();
	public List<FileInfo> files = new ArrayList<FileInfo>();
}
