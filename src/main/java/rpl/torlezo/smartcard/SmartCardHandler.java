package rpl.torlezo.smartcard;

import android.nfc.tech.IsoDep;

/**
 * Base of the card handlers: the card's IsoDep, the 8-byte host challenge sent with INITIALIZE
 * UPDATE, and the read keys of the applets.
 */
public class SmartCardHandler {

	protected IsoDep isoDep;
	protected byte[] hostChallenge;

	// Read keys, enc/mac pairs: (1,2) TorleZo, (3,4) TorleZo-CSCS, (5,6) CSCS. The code hides
	// their values; they are left blank here.
	protected byte[] readKey1 = new byte[] {};
	protected byte[] readKey2 = new byte[] {};
	protected byte[] readKey3 = new byte[] {};
	protected byte[] readKey4 = new byte[] {};
	protected byte[] readKey5 = new byte[] {};
	protected byte[] readKey6 = new byte[] {};

	public SmartCardHandler(IsoDep isoDep, byte[] hostChallenge) {
		this.isoDep = isoDep;
		this.hostChallenge = hostChallenge;
	}

	/** True when the reply ends in status word 90 00. */
	public static boolean isSuccessStatus(byte[] response) {
		return response != null && response.length >= 2
				&& response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
	}
}
