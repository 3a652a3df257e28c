package rpl.android.smartcard.cardmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A card as read: its serial number, historical bytes and last-updated time (ms), the primary
 * applet, the secondary applets and the third-party applets.
 */
public class Node {
	public String serialNumber;
	public byte[] historicalBytes;
	public long lastUpdated;
	public FileInfo primaryApplet;
	/**
	 * The lists start empty, never null; primaryApplet starts null.
	 */
	public List<FileInfo> secondaryApplets = new ArrayList<FileInfo>();
	public List<FileInfo> thirdPartyApplets = new ArrayList<FileInfo>();
}
