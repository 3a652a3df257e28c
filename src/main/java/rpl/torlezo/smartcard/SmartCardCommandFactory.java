package rpl.torlezo.smartcard;

import java.util.Arrays;

import rpl.android.crypto.TripleDesCipher;

/**
 * Builds the APDUs of the card protocol. SELECT, INITIALIZE UPDATE, EXTERNAL AUTHENTICATE and GET
 * DATA follow GlobalPlatform (secure channel with a C-MAC); the data-store commands are the
 * applets' own, class 80:
 * <ul>
 * <li>80 30 ds 00 0A: status summary of data store ds, 10 bytes, checksum in bytes 8-9;</li>
 * <li>80 32 ds 00 00: status of data store ds, one length byte per block, then 00;</li>
 * <li>80 B0 ds block 00: read one block of data store ds;</li>
 * <li>80 CA DF 20 07: last updated, year (2 bytes), month, day, hour, minute, second (GMT);</li>
 * <li>80 EE 00 00: garbage collection; 80 FE 00 00: reset (deselect, end the secure channel).</li>
 * </ul>
 */
public class SmartCardCommandFactory {

	private static final byte[] CARD_MANAGER_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };

	/** SELECT by AID; an empty or null AID selects the card's default applet. */
	public static APDUCommand SelectApplet(byte[] aid) {
		// An Le of 00 asks for the whole reply.
		return new APDUCommand(0x00, 0xA4, 0x04, 0x00, aid, 0x00);
	}

	/** SELECT of the next applet whose AID starts with the given bytes (P2 = 02). */
	public static APDUCommand SelectNextApplet(byte[] aid) {
		return new APDUCommand(0x00, 0xA4, 0x04, 0x02, aid, 0x00);
	}

	public static APDUCommand SelectCardManager() {
		return SelectApplet(CARD_MANAGER_AID);
	}

	/** GET DATA of the Card Production Life Cycle data (tag 9F7F). */
	public static APDUCommand ReadCPLC() {
		return new APDUCommand(0x80, 0xCA, 0x9F, 0x7F, null, 0x00);
	}

	public static APDUCommand GetLastUpdatedDate() {
		return new APDUCommand(0x80, 0xCA, 0xDF, 0x20, null, 0x07);
	}

	public static APDUCommand InitialiseUpdate(byte[] hostChallenge) {
		return new APDUCommand(0x80, 0x50, 0x00, 0x00, hostChallenge, 0x00);
	}

	/**
	 * EXTERNAL AUTHENTICATE with C-MAC. The INITIALIZE UPDATE reply holds key diversification data
	 * (10 bytes), key information (2), the card challenge (8) and the card cryptogram (8). Session
	 * keys are derived from both challenges, the host cryptogram is the last block of a triple-DES
	 * CBC over card challenge, host challenge and padding, and the MAC covers header and
	 * cryptogram. Keys are used as triple-DES keys of 24 bytes: a 16-byte key becomes K1 K2 K1,
	 * other lengths are cut or padded with zeros.
	 */
	public static APDUCommand Authentication_Stage2(byte[] hostChallenge, byte[] initUpdResp, byte[] encKey, byte[] macKey) {
		byte[] cardChallenge = new byte[8];
		// The card challenge is bytes 12-19 of the reply. Bytes missing from a short reply stay
		// zero, and the final two status bytes are never taken.
		for (int i = 0; i < 8 && 12 + i < initUpdResp.length - 2; i++)
			cardChallenge[i] = initUpdResp[12 + i];

		byte[] derivation = new byte[16];
		// Derivation data: card challenge bytes 4-7, host challenge 0-3, card challenge 0-3, host
		// challenge 4-7. The host challenge must be at least 8 bytes, or the copies throw.
		System.arraycopy(cardChallenge, 4, derivation, 0, 4);
		System.arraycopy(hostChallenge, 0, derivation, 4, 4);
		System.arraycopy(cardChallenge, 0, derivation, 8, 4);
		System.arraycopy(hostChallenge, 4, derivation, 12, 4);
		byte[] sessionEnc = encryptBlocks(tripleDesKey(encKey), derivation);
		byte[] sessionMac = encryptBlocks(tripleDesKey(macKey), derivation);

		byte[] cryptogramInput = new byte[24];
		System.arraycopy(cardChallenge, 0, cryptogramInput, 0, 8);
		System.arraycopy(hostChallenge, 0, cryptogramInput, 8, 8);
		// 8 + 8 challenge bytes, then 80 and zeros fill a third block of 8.
		cryptogramInput[16] = (byte) 0x80;
		byte[] hostCryptogram = lastBlock(encryptChained(tripleDesKey(sessionEnc), cryptogramInput));

		byte[] macInput = new byte[16];
		// The header as sent: CLA 84, INS 82, P1 01, P2 00, Lc 16; the MAC covers these exact
		// bytes.
		byte[] header = { (byte) 0x84, (byte) 0x82, 0x01, 0x00, 0x10 };
		System.arraycopy(header, 0, macInput, 0, 5);
		System.arraycopy(hostCryptogram, 0, macInput, 5, 8);
		// 5 header bytes, 8 cryptogram bytes and the 80 pad make 14; two zeros fill the second
		// block.
		macInput[13] = (byte) 0x80;
		byte[] mac = lastBlock(encryptChained(tripleDesKey(sessionMac), macInput));

		byte[] data = new byte[16];
		System.arraycopy(hostCryptogram, 0, data, 0, 8);
		System.arraycopy(mac, 0, data, 8, 8);
		// No Le is sent; only a status word is expected back.
		return new APDUCommand(0x84, 0x82, 0x01, 0x00, data, -1);
	}

	public static APDUCommand GetDatastoreStatusSummary(byte dataStore) {
		return new APDUCommand(0x80, 0x30, dataStore, 0x00, null, 0x0A);
	}

	public static APDUCommand GetDatastoreStatus(byte dataStore) {
		return new APDUCommand(0x80, 0x32, dataStore, 0x00, null, 0x00);
	}

	public static APDUCommand ReadData(byte dataStore, byte block) {
		return new APDUCommand(0x80, 0xB0, dataStore, block, null, 0x00);
	}

	public static APDUCommand ExecuteGarbageCollector() {
		return new APDUCommand(0x80, 0xEE, 0x00, 0x00, null, -1);
	}

	public static APDUCommand ResetCard() {
		return new APDUCommand(0x80, 0xFE, 0x00, 0x00, null, -1);
	}

	private static byte[] tripleDesKey(byte[] key) {
		if (key != null && key.length == 16) {
			byte[] k = Arrays.copyOf(key, 24);
			// K1 K2 K1: bytes 0-7 are copied again into 16-23.
			System.arraycopy(key, 0, k, 16, 8);
			return k;
		}
		return key == null ? new byte[24] : Arrays.copyOf(key, 24);
	}

	/** Triple-DES CBC with a zero IV; data is a whole number of blocks. */
	private static byte[] encryptChained(byte[] key, byte[] data) {
		try {
			return TripleDesCipher.encrypt(data, key, new byte[8]);
		} catch (Exception e) {
			// Any cipher failure surfaces as a SmartCardException.
			throw new SmartCardException("Error computing the authentication cryptogram", e);
		}
	}

	/** Triple-DES of each 8-byte block on its own (ECB). */
	private static byte[] encryptBlocks(byte[] key, byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8)
			System.arraycopy(encryptChained(key, Arrays.copyOfRange(data, i, i + 8)), 0, out, i, 8);
		return out;
	}

	private static byte[] lastBlock(byte[] data) {
		// The data must hold at least 8 bytes.
		return Arrays.copyOfRange(data, data.length - 8, data.length);
	}
}
