/*
 * Drives an ISO-DEP smart card over NFC by sending APDUs built by SmartCardCommandFactory and
 * keeping what the card returns in fields that the getters expose. A session opens with Connect,
 * which captures the historical bytes used by the ATR getters, and may then call ReadCPLC and
 * ReadLastUpdatedDate. Data reads need one of the Authenticate variants to succeed first, since
 * they check the shared authenticated flag. The read methods then walk datastores block by block
 * into xmlData, photo, thumbnail and competenceData. Applet checksums are taken from the select
 * response when possible, and otherwise from datastore status summaries after authenticating.
 */
package rpl.torlezo.smartcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.tech.IsoDep;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.TlvNode;

public class NRSmartCardHandler extends SmartCardHandler {

	/**
	 * Set to true only when both stages of Authenticate succeed; nothing in this class sets it
	 * back to false, so one successful authentication unlocks every Read*Data method for the life
	 * of the handler.
	 */
	private boolean authenticated = false;
	/**
	 * Whole CPLC response as returned by the card, status word included; serialNo and
	 * getSerialNoBytes both index into it.
	 */
	private byte[] cplc;
	/**
	 * Filled by Connect; getATR, getATRString, getATR_ASCII, getATR_DECIMAL and getATR_HEX all
	 * read it, so Connect must run before any of them.
	 */
	private byte[] historicalBytes;
	private String serialNo;
	private byte[] competenceData;
	private byte[] photo;
	private byte[] thumbnail;
	private byte[] xmlData;
	private int imageCheckSum;
	private int xmlDataCheckSum;

	/**
	 * Applet AIDs set from hex strings by setTorleZoAIDs; they are null until then, and both the
	 * select and checksum paths pass them straight to SmartCardCommandFactory.SelectApplet.
	 */
	private byte[] torleZoAid;
	private byte[] torleZoCscsAid;

	private long lastUpdated;
	private String cardName;
	
	public NRSmartCardHandler(IsoDep isoDep, boolean warnings, String cardName) {
		super(isoDep, new byte[] { (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08 });
		this.cardName = cardName;
	}

	
	/**
	 * Selects the applet and parses checksums from the select response. Returns null when the card
	 * is not connected, when the status word is not success, or when anything throws; the
	 * exception from a failed transceive is wrapped and then caught by the outer catch. The
	 * Get*Checksums callers treat null as the signal to fall back to the datastore-status route.
	 */
	private String[] selectAppletChecksums(byte[] appletId) {
		String[] retVal = null;
		try {
			if (isoDep.isConnected()) {
				// Select Applet
				byte[] result;
				try {
					APDUCommand apduCmd = SmartCardCommandFactory.SelectApplet(appletId);
					result = isoDep.transceive(apduCmd.GetCommand());
				} catch (IOException e) {
					throw new SmartCardException("Error selecting " + cardName + " Applet", e);
				}

				// Only a success response is parsed, because parseChecksums assumes the layout of
				// a successful select.
				if (SmartCardHandler.isSuccessStatus(result)) {
					retVal = parseChecksums(result);
				}
			}
			
		} catch (Exception ex) {
		}
		return retVal;
	}
	
	/**
	 * Turns a select response into four checksum slots. It strips the two trailing status-word
	 * bytes and chooses a parser from bytes 4 and 5 of the remaining data. Slots the card does not
	 * fill stay null, and applications beyond the fourth are counted but dropped because the
	 * switch has no case for them.
	 */
	private static String[] parseChecksums(byte[] result) {
		
		byte[] data = new byte[result.length-2];
		System.arraycopy(result, 0, data, 0, data.length);
		// Parse checksum
		String checkSum1 = null;
		String checkSum2 = null;
		String checkSum3 = null;
		String checkSum4 = null;
		
		byte[] firstBytes = new byte[2];
		firstBytes[0] = data[4];
		firstBytes[1] = data[5];
			
		// Byte 4 equal to 0x31 and byte 5 at least 0x33 selects TLV parsing. Any other pair, for
		// example 0x31 with 0x32, falls through to the fixed-offset parser in the else branch.
		if (firstBytes[0] == 0x31 && firstBytes[1] >= 0x33){
			try {
			// The checksum bytes come from the first child of the root, its 0xF0 child, and then
			// the 0x84 value inside each element of that child. A missing tag makes findByTag's
			// result unusable, and the catch then leaves the remaining slots null.
			TlvNode root = new TlvNode(data);
			List<TlvNode> children = root.getChildren();

			TlvNode apathTemplate = children.get(0);

			int count = 0;
			TlvNode foundApath = TlvNode.findByTag(apathTemplate.getChildren(), (byte) 0xF0);
			List<TlvNode> apathElements = foundApath.getChildren();
			for (TlvNode tlvNode : apathElements) {
				TlvNode aidNode = TlvNode.findByTag(tlvNode.getChildren(), (byte) 0x84);
				byte[] aid = aidNode.getValue();
				// The first two bytes of each 0x84 value feed this slot's checksum string.
				String checkSum = String.format("", aid[0]) + String.format("", aid[1]);

				switch(count){
				case 0:
					checkSum1 = checkSum.toUpperCase();
					break;
				case 1:
					checkSum2 = checkSum.toUpperCase();
					break;
				case 2:
					checkSum3 = checkSum.toUpperCase();
					break;
				case 3:
					checkSum4 = checkSum.toUpperCase();
					break;
				}
				count++;
			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			// In the fixed layout, byte 22 gives the total length of 13-byte application records.
			// For example, a value of 26 gives 2 applications; a value that is not a multiple of
			// 13 is truncated by integer division.
			int numApps = data[22] / 13;

			for (int i = 0; i < numApps; i++) {
				// Each record starts at 23 + 13*i, and its checksum sits 11 bytes into the record.
				// With two applications the checksum bytes are read at offsets 34–35 and 47–48.
				int start = 13 * i + 23 + 11;
				String checkSum = String.format("", data[start]) + String.format("", data[start + 1]);

				switch (i) {
				case 0:
					checkSum1 = checkSum.toUpperCase();
					break;
				case 1:
					checkSum2 = checkSum.toUpperCase();
					break;
				case 2:
					checkSum3 = checkSum.toUpperCase();
					break;
				case 3:
					checkSum4 = checkSum.toUpperCase();
					break;
				}
			}
		}
		return new String[] { checkSum1,checkSum2, checkSum3, checkSum4 };
	}

	/**
	 * Takes the checksum from bytes 8 and 9 of a datastore status summary response, so the
	 * response must be at least 10 bytes long.
	 */
	private static String checksumFromStatus(byte[] status) {
		return (String.format("", status[8]) + String.format("", status[9])).toUpperCase();
	}

	/**
	 * Derives how many data blocks a datastore holds from its status response. It counts non-zero
	 * bytes before the two status-word bytes, and the first zero byte jumps the index 101 places
	 * ahead. For example, 05 07 03 00 90 00 scans indices 0–3, counts 3, hits zero at index 3 and
	 * stops, so blocks 0, 1 and 2 are read.
	 */
	private int countDataBlocks(byte[] status) {
		int noOfDBlocks = 0;
		for (int i = 0; i < status.length - 2; i++) {
			if (status[i] != 0) {
				noOfDBlocks++;
			}
			else{
				i += 100;
			}
		}
		return noOfDBlocks;
	}
	

	/**
	 * Runs a two-step mutual authentication. INITIALISE UPDATE is sent with the inherited
	 * hostChallenge, and the card's reply is then passed with both keys to Authentication_Stage2.
	 * If not connected, no APDU is sent and false is returned. A transport failure at either step
	 * is rethrown as SmartCardException.
	 */
	public boolean Authenticate(byte[] key1, byte[] key2) throws SmartCardException {
		boolean retval = false;
		StringBuilder sb = new StringBuilder();
		int length = key1.length;
		for (int i = 0; i < length; i++) {
			sb.append(String.format("", key1[i]));
		}
		String keyEnc = sb.toString();

		StringBuilder sb2 = new StringBuilder();
		length = key2.length;
		for (int i = 0; i < length; i++) {
			sb2.append(String.format("", key2[i]));
		}
		String keyMac = sb2.toString();

		if (isoDep.isConnected()) {
			byte[] response;
			try {
				APDUCommand apduCmd = SmartCardCommandFactory.InitialiseUpdate(hostChallenge);
				response = isoDep.transceive(apduCmd.GetCommand());
			} catch (IOException e) {
				throw new SmartCardException("Error Initialising Update", e);
			}

			// Stage 2 is attempted only after a success reply, because its command is derived from
			// that reply.
			if (SmartCardHandler.isSuccessStatus(response)) {

				try {
					APDUCommand apduCmd = SmartCardCommandFactory.Authentication_Stage2(hostChallenge, response, key1, key2);
					response = isoDep.transceive(apduCmd.GetCommand());
				} catch (IOException e) {
					throw new SmartCardException("Error Authentication Stage 2", e);
				}
				if (SmartCardHandler.isSuccessStatus(response)) {
					authenticated = true;
				}
			}
			// Reflects the last response received. If stage 1 failed, this is false without a
			// stage 2 attempt; otherwise it is the stage 2 outcome.
			retval = SmartCardHandler.isSuccessStatus(response);
		}
			
		return retval;
	}

	/**
	 * The three wrappers differ only in which inherited read-key pair they pass. Each one sets the
	 * shared authenticated flag on success, so the pair used should match the applet whose data is
	 * read next.
	 */
	public boolean AuthenticateCSCS() throws SmartCardException {
		return Authenticate(readKey5, readKey6);
	}

	public boolean AuthenticateTorleZo() throws SmartCardException {
		return Authenticate(readKey1, readKey2);
	}

	public boolean AuthenticateTorleZoCSCS() throws SmartCardException {
		return Authenticate(readKey3, readKey4);
	}
	
	/**
	 * Returns the connection state after closing, so false means the close took effect.
	 */
	public boolean Close() throws SmartCardException {
		try {
			isoDep.close();
		} catch (IOException e) {
			throw new SmartCardException("Error closing Smartcard", e);
		}
		return isoDep.isConnected();		
	}
	
	/**
	 * Connects and stores the historical bytes that the ATR getters depend on. Unlike most methods
	 * here, it throws rather than returning false when the link cannot be opened.
	 */
	public boolean Connect(){
		try {
			isoDep.connect();
			historicalBytes = isoDep.getHistoricalBytes();
		} catch (IOException e) {
			throw new SmartCardException("Unable to Connect to Smartcard", e);
		}
		return this.isoDep.isConnected();		
	}

	/**
	 * Tries the select response first; if that yields null, it authenticates with the CSCS keys
	 * and reads summaries for datastores 0 and 1.
	 */
	public String[] GetCSCSAppletChecksums() {
		String[] retVal = selectAppletChecksums(new byte[] {});
		
		if (retVal == null)
			retVal = GetCSCSAppletChecksumsFromDatastoreStatuses();

		return retVal;
	}

	
	/**
	 * Authenticates with the CSCS key pair, then reads the status summaries of datastores 0 and 1,
	 * so only the first two slots are filled. It returns null when authentication fails, when the
	 * card is not connected, or on any SmartCardException or IOException, which are printed rather
	 * than rethrown.
	 */
	public String[] GetCSCSAppletChecksumsFromDatastoreStatuses() {
		try {
			boolean auth = AuthenticateCSCS();

			if (auth) {
				if (isoDep.isConnected()) {

					String cs1 = null;
					String cs2 = null;
				
					// Get CSCS applet checkSums
					byte[] result;

					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs1 = checksumFromStatus(result);

					apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x01);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs2 = checksumFromStatus(result);
										
					
					return new String[] { cs1, cs2, null, null };

				}
			}
		} catch (SmartCardException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Picks the CSCS or plain AID and its matching datastore fallback. A null cscs fails on
	 * unboxing, and the catch turns that, like any other exception, into a null result.
	 */
	public String[] GetTorleZoAppletChecksums(Boolean cscs) {
		String[] retVal;
		try {
			if (cscs) {
				retVal = selectAppletChecksums(torleZoCscsAid);
				
				if( retVal == null){
					retVal = GetTorleZoCSCSAppletChecksumsFromDatastoreStatuses();
				}
			} else {
				retVal = selectAppletChecksums(torleZoAid);
				
				if(retVal == null){
					retVal = GetTorleZoAppletChecksumsFromDatastoreStatuses();
				}
			}
		} catch (Exception ex) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Same fallback as the CSCS version, but uses the TorleZo key pair and reads summaries for
	 * datastores 0 to 3, filling all four slots in datastore order.
	 */
	public String[] GetTorleZoAppletChecksumsFromDatastoreStatuses() {

		try {
			boolean auth = AuthenticateTorleZo();

			if (auth) {
				if (isoDep.isConnected()) {
					// TorleZo applet					
					String cs1 = null;
					String cs2 = null;
					String cs3 = null;
					String cs4 = null;
					
					// Get TorleZo applet checkSums
					byte[] result;

					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs1 = checksumFromStatus(result);

					apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x01);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs2 = checksumFromStatus(result);
										
					apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x02);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs3 = checksumFromStatus(result);

					apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x03);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs4 = checksumFromStatus(result);

					return new String[] { cs1, cs2, cs3, cs4 };

				}
			}
		} catch (SmartCardException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the TorleZo CSCS key pair and reads only datastore 0, so just the first slot is filled.
	 */
	public String[] GetTorleZoCSCSAppletChecksumsFromDatastoreStatuses() {

		try {
			boolean auth = AuthenticateTorleZoCSCS();

			if (auth) {
				if (isoDep.isConnected()) {
					// TorleZo CSCS applet					
					String cs1 = null;
					
					// Get CSCS applet checkSums
					byte[] result;

					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatusSummary((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					cs1 = checksumFromStatus(result);

					return new String[] { cs1, null,  null, null };
				}
			}
		} catch (SmartCardException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure while reading the state is rethrown as SmartCardException rather than reported
	 * as false.
	 */
	public boolean IsConnected() {
		try{
			return isoDep.isConnected();
		} catch (Exception e) {
			throw new SmartCardException("Error getting Smartcard connected status", e);
		}
	}

	/**
	 * Passes a caller-built APDU straight to the card and returns the raw response, status word
	 * included. No session state such as authenticated is checked or updated.
	 */
	public byte[] ProcessAPDU(byte[] command) throws SmartCardException{
		if(!isoDep.isConnected()) { throw new SmartCardException("Card not Connected", null); }
		try {
			return isoDep.transceive(command);
		} catch (IOException e) {
			throw new SmartCardException("Unable to Process APDU", e);
		}
	}

	/**
	 * Selects the card manager, then reads CPLC. On success it stores the raw response and derives
	 * serialNo. A non-success status at either step leaves both fields unchanged without throwing.
	 */
	public void ReadCPLC() throws SmartCardException{
		// CPLC Reading
		if (isoDep.isConnected()) {
			try {
				APDUCommand apduCmd = SmartCardCommandFactory.SelectCardManager();
				if (SmartCardHandler.isSuccessStatus(isoDep.transceive(apduCmd.GetCommand()))) {
					apduCmd = SmartCardCommandFactory.ReadCPLC();
					byte[] result = isoDep.transceive(apduCmd.GetCommand());
					if (SmartCardHandler.isSuccessStatus(result)) {
						cplc = result;
						String cplcSB = HexCodec.toHexString(cplc).replace(" ", "");
						// Offsets count hex characters, which are two per byte: 6–14 covers bytes
						// 3–6, 26–46 covers bytes 13–22, and 62–66 covers bytes 31–32. These are
						// the same 16 bytes that getSerialNoBytes copies.
						this.serialNo = cplcSB.substring(6, 14) + cplcSB.substring(26, 46) + cplcSB.substring(62, 66);
					}
				}
			} catch (IOException e) {
				throw new SmartCardException("Error reading CPLC", e);
			}
		}		
	}

	/**
	 * Reads datastore 0 into the XML buffer and datastore 1 into the photo buffer, then clears
	 * thumbnail and competenceData. The fields are replaced only after every block has been read,
	 * so a thrown error leaves the previous values in place. When the card is not connected, the
	 * method returns without changing anything.
	 */
	public void ReadCSCSData() throws SmartCardException{
		// Read CSCS Data
		ByteArrayOutputStream xmlData = new ByteArrayOutputStream(2048);
		ByteArrayOutputStream photoData = new ByteArrayOutputStream(2048);

		// Checks the flag set by any Authenticate call, not specifically by AuthenticateCSCS.
		if(authenticated){			
			byte[] result = null;
			if (isoDep.isConnected()) {

				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
						xmlData.close();
						photoData.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw new SmartCardException("Unable to get status for CSCS Datastore 0", null);
					}
				} catch (IOException e) {
					try{
					xmlData.close();
					photoData.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					throw new SmartCardException("Error getting DataStore status for Datastore 0", e);
				}

				// The status response fixes how many ReadData calls follow. Block indices are cast
				// to byte, so the loop counter must stay within a byte's range.
				int blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x00, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							// Each block response ends in a two-byte status word, which is dropped
							// so that the buffer holds only data.
							xmlData.write(result, 0, result.length - 2);
						} else {
							try{
							xmlData.close();
							photoData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							throw new SmartCardException("Error reading XML Data", null);
						}
					} catch (IOException e) {
						try{
						xmlData.close();
						photoData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						throw new SmartCardException("Error reading XML Data", e);
					}
				}

				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x01);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
						xmlData.close();
						photoData.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw new SmartCardException("Unable to get status for Datastore 1", null);
					}
				} catch (IOException e) {
					try{
					xmlData.close();
					photoData.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					throw new SmartCardException("Error getting DataStore status for Datastore 1", e);
				}

				blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x01, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							photoData.write(result, 0, result.length - 2);
						} else {
							try{
							xmlData.close();
							photoData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							throw new SmartCardException("Error reading Image Data", null);
						}
					} catch (IOException e) {
						try{
						xmlData.close();
						photoData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						throw new SmartCardException("Error reading Image Data", e);
					}
				}
				
				byte[] xmlDt = xmlData.toByteArray();
				try{
					xmlData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The local stream named xmlData shadows the field, so the field is reached
				// through this.
				this.xmlData = xmlDt;
				
				byte[] photoDt = photoData.toByteArray();
				try{
					photoData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.photo = photoDt;

				this.thumbnail = null;
				this.competenceData = null;
			}
			
		}
		else{
			try{
			xmlData.close();
			photoData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			throw new SmartCardException("Unable to read data - card not authenticated");
		}
		
	}

	/**
	 * Reads a seven-byte timestamp from the front of the response: a two-byte big-endian year,
	 * then one byte each for month, day, hour, minute and second. The timestamp is parsed in the
	 * zone set on df and stored in lastUpdated. If parsing fails or the status is not success, the
	 * previous value is returned, which is 0 if nothing was read before.
	 */
	public long ReadLastUpdatedDate() throws SmartCardException {
		// Last Updated date Reading
		if (isoDep.isConnected()) {
			try {
				APDUCommand apduCmd = SmartCardCommandFactory.GetLastUpdatedDate();
				byte[] result = isoDep.transceive(apduCmd.GetCommand());
				if (SmartCardHandler.isSuccessStatus(result)) {
					byte[] lastUpd = result;					
					byte[] year = new byte[] { lastUpd[0], lastUpd[1] };
					byte[] month = new byte[] { lastUpd[2] };
					byte[] day = new byte[] { lastUpd[3] };
					byte[] hour = new byte[] { lastUpd[4] };
					byte[] min = new byte[] { lastUpd[5] };
					byte[] sec = new byte[] { lastUpd[6] };					
					
					// Each byte group goes through its hex form and is parsed back in base 16,
					// which yields an unsigned value. For example, bytes 0x01 0x2C become "012C",
					// which is 300.
					int iYear = Integer.parseInt(HexCodec.toHexString(year).replace(" ", ""), 16);
					int iMonth = Integer.parseInt(HexCodec.toHexString(month).replace(" ", ""), 16);
					int iDay = Integer.parseInt(HexCodec.toHexString(day).replace(" ", ""), 16);
					int iHour = Integer.parseInt(HexCodec.toHexString(hour).replace(" ", ""), 16);
					int iMin = Integer.parseInt(HexCodec.toHexString(min).replace(" ", ""), 16);
					int iSec = Integer.parseInt(HexCodec.toHexString(sec).replace(" ", ""), 16);

					String yearStr = String.valueOf(iYear);
					// Left-pads to two digits. Month 9 gives "009", and dropping the length of "9"
					// leaves "09". Month 12 gives "0012", and dropping 2 characters leaves "12".
					String monthStr = "00" + String.valueOf(iMonth);
					monthStr = monthStr.substring(String.valueOf(iMonth).length());
					String dayStr = "00" + String.valueOf(iDay);
					dayStr = dayStr.substring(String.valueOf(iDay).length());
					String hourStr = "00" + String.valueOf(iHour);
					hourStr = hourStr.substring(String.valueOf(iHour).length());
					String minStr = "00" + String.valueOf(iMin);
					minStr = minStr.substring(String.valueOf(iMin).length());
					String secStr = "00" + String.valueOf(iSec);
					secStr = secStr.substring(String.valueOf(iSec).length());
					String dateStr = yearStr + monthStr + dayStr + hourStr + minStr + secStr;

					SimpleDateFormat df = new SimpleDateFormat("");
					df.setTimeZone(TimeZone.getTimeZone("gmt"));

					Date date;
					try {
						date = df.parse(dateStr);						
						this.lastUpdated = date.getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				throw new SmartCardException("Error reading CPLC", e);
			}
		}
		return this.lastUpdated;		
	}

	/**
	 * Issues the garbage-collector command first and ignores both its status and any IOException.
	 * It then reads datastore 0 as XML, and photo, thumbnail and competenceData are set to null.
	 * On any failure after that point the field is left as it was and a SmartCardException is
	 * thrown.
	 */
	public void ReadTorleZoCSCSData() throws SmartCardException {
		// Read TorleZo CSCS Data
		ByteArrayOutputStream xmlData = new ByteArrayOutputStream(2048);
		if (authenticated) {
			if (isoDep.isConnected()) {

				byte[] result;				
				try{
					APDUCommand apduCmd = SmartCardCommandFactory.ExecuteGarbageCollector();
					result = isoDep.transceive(apduCmd.GetCommand());
					SmartCardHandler.isSuccessStatus(result);
				} catch (IOException e) {

				}
				// get status
				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
						xmlData.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw new SmartCardException("Unable to get status for " + this.cardName + " CSCS Datastore 0", null);
					}
				} catch (IOException e) {
					try{
					xmlData.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					throw new SmartCardException("Error getting DataStore status for Datastore 0", e);
				}

				int blockCount = countDataBlocks(result);
				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x00, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							xmlData.write(result, 0, result.length - 2);
						} else {
							try{
							xmlData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							throw new SmartCardException("Error reading Image Data", null);
						}
					} catch (IOException e) {
						try{
						xmlData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						throw new SmartCardException("Error reading Image Data", e);
					}
				}
				
				byte[] xmlDt = xmlData.toByteArray();
				try{
					xmlData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.xmlData = xmlDt;
								
				this.photo = null;
				this.thumbnail = null;
				this.competenceData = null;
			}
		} else {
			try{
				xmlData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			throw new SmartCardException("Unable to read data - card not authenticated");
		}			
	}

	/**
	 * Reads four datastores in a fixed order: 2 for XML, 0 for photo, 1 for thumbnail and 3 for
	 * competence data. Each follows the same pattern of status request, block count and block
	 * reads. All four fields are assigned only after the last read succeeds, and the
	 * garbage-collector command is then sent with its outcome ignored. Every failure path closes
	 * all four buffers before throwing.
	 */
	public void ReadTorleZoData() throws SmartCardException {
		// Read TorleZo Data
		ByteArrayOutputStream xmlData = new ByteArrayOutputStream(2048);
		ByteArrayOutputStream photoData = new ByteArrayOutputStream(2048);
		ByteArrayOutputStream thumbData = new ByteArrayOutputStream(2048);
		ByteArrayOutputStream competenceData = new ByteArrayOutputStream(23836);
		if (authenticated) {
			if (isoDep.isConnected()) {

				byte[] result = null;

				int blockCount;

				// get status
				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x02);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw new SmartCardException("Unable to get status for Datastore 2", null);
					}
				} catch (IOException e) {
					try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					throw new SmartCardException("Error getting DataStore status for Datastore 2", e);
				}

				blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x02, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							xmlData.write(result, 0, result.length - 2);
						} else {
							try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							throw new SmartCardException("Error reading XML Data", null);
						}
					} catch (IOException e) {
						try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						throw new SmartCardException("Error reading XML Data", e);
					}
				}
				// get status
				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x00);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						throw new SmartCardException("Unable to get status for " + this.cardName + " Datastore 0", null);
					}
				} catch (IOException e) {
					try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					throw new SmartCardException("Error getting DataStore status for Datastore 0", e);
				}

				blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x00, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							photoData.write(result, 0, result.length - 2);
						} else {
							try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							throw new SmartCardException("Error reading Image Data", null);
						}
					} catch (IOException e) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						throw new SmartCardException("Error reading Image Data", e);
					}
				}

				try {
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x01);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						throw new SmartCardException("Unable to get status for Datastore 1", null);
					}
				} catch (IOException e) {
					try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					throw new SmartCardException("Error getting DataStore status for Datastore 1", e);
				}

				blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x01, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							thumbData.write(result, 0, result.length - 2);
						} else {
							try{
								xmlData.close();
								photoData.close();
								thumbData.close();
								competenceData.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							throw new SmartCardException("Error reading Thumbnail Data", null);
						}
					} catch (IOException e) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						throw new SmartCardException("Error reading Thumbnail Data", e);
					}
				}

				try {
					// The status for datastore 3 is requested twice, and only the second response
					// is checked and used for the block count.
					isoDep.transceive(SmartCardCommandFactory.GetDatastoreStatus((byte) 0x03).GetCommand());
					APDUCommand apduCmd = SmartCardCommandFactory.GetDatastoreStatus((byte) 0x03);
					result = isoDep.transceive(apduCmd.GetCommand());
					if (!SmartCardHandler.isSuccessStatus(result)) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						throw new SmartCardException("Unable to get status for Datastore 3", null);
					}
				} catch (IOException e) {
					try{
						xmlData.close();
						photoData.close();
						thumbData.close();
						competenceData.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					throw new SmartCardException("Error getting DataStore status for Datastore 3", e);
				}

				blockCount = countDataBlocks(result);

				for (int i = 0; i < blockCount; i++) {
					try {
						APDUCommand apduCmd = SmartCardCommandFactory.ReadData((byte) 0x03, (byte) i);
						result = isoDep.transceive(apduCmd.GetCommand());
						if (SmartCardHandler.isSuccessStatus(result)) {
							competenceData.write(result, 0, result.length - 2);
						} else {
							try{
								xmlData.close();
								photoData.close();
								thumbData.close();
								competenceData.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							throw new SmartCardException("Error reading Competence Data", null);
						}
					} catch (IOException e) {
						try{
							xmlData.close();
							photoData.close();
							thumbData.close();
							competenceData.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						throw new SmartCardException("Error reading Competence Data", e);
					}
				}
				
				byte[] xmlDt = xmlData.toByteArray();
				try{
					xmlData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.xmlData = xmlDt;
				
				byte[] photoDt = photoData.toByteArray();
				try{
					photoData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.photo = photoDt;
				
				byte[] thumbnailDt = thumbData.toByteArray();
				try{
					thumbData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.thumbnail = thumbnailDt;
				
				byte[] competenceDt = competenceData.toByteArray();
				try{
					competenceData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.competenceData = competenceDt;
				
				// Execute Garbage Collector
				try {
					APDUCommand apduCmd = SmartCardCommandFactory.ExecuteGarbageCollector();
					result = isoDep.transceive(apduCmd.GetCommand());
					SmartCardHandler.isSuccessStatus(result);
				} catch (IOException e) {

				}
			}
		} else {
			try{
			xmlData.close();
			photoData.close();
			thumbData.close();
			competenceData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			throw new SmartCardException("Unable to read data - card not authenticated");
		}
	}

	/**
	 * A non-success status throws instead of returning false. False is returned only when the card
	 * is not connected, and otherwise the result is true.
	 */
	public boolean ResetCard() {
		boolean retVal = false;
		if (isoDep.isConnected()) {
			byte[] result;
			try {
				APDUCommand apduCmd = SmartCardCommandFactory.ResetCard();
				result = isoDep.transceive(apduCmd.GetCommand());
				if (!SmartCardHandler.isSuccessStatus(result)) {
					throw new SmartCardException("Error resetting SmartCard", null);
				}
			} catch (IOException e) {
				throw new SmartCardException("Error resetting SmartCard", e);
			}

			retVal = SmartCardHandler.isSuccessStatus(result);
		}
		return retVal;
	}

	/**
	 * Selects an applet by AID and reports whether the status word was success. A transport
	 * failure throws, and a disconnected card yields false without sending anything.
	 */
	public boolean SelectApplet(byte[] appletId) throws SmartCardException {
		boolean retval = false;
		if (isoDep.isConnected()) {
			byte[] result;
			try {
				APDUCommand apduCmd = SmartCardCommandFactory.SelectApplet(appletId);
				result = isoDep.transceive(apduCmd.GetCommand());
				if (!SmartCardHandler.isSuccessStatus(result)) {
					retval = false;
				}
				else{
					retval = true;
				}
			} catch (IOException e) {
				throw new SmartCardException("Error selecting " + this.cardName + " Applet", e);
			}

			retval = SmartCardHandler.isSuccessStatus(result);
		}
		return retval;
	}
	
	public boolean SelectCSCSApplet() throws SmartCardException {
		return SelectApplet(new byte[] {});
	}

	public boolean SelectTorleZoApplet() throws SmartCardException {
		return SelectApplet(torleZoAid);
	}

	public boolean SelectTorleZoCSCSApplet() throws SmartCardException {
		return SelectApplet(torleZoCscsAid);
	}

	/**
	 * Builds a byte array made of 0x81 followed by the historical bytes from Connect. For example,
	 * 3 historical bytes give a 4-byte array. getATRString and getATR_DECIMAL build the same array
	 * and only render it differently.
	 */
	public byte[] getATR() {
    	// ATR prefix byte followed by the historical bytes
    	byte[] atrPrefix = new byte[] { (byte) 0x81 };
    	byte[] nextBytes = this.historicalBytes;

    	byte[] allBytes = new byte[atrPrefix.length + nextBytes.length];
    	System.arraycopy(atrPrefix, 0, allBytes, 0, atrPrefix.length);
    	System.arraycopy(nextBytes, 0, allBytes, atrPrefix.length, nextBytes.length);

    	return allBytes;
	}

	public String getATRString() {
    	byte[] atrPrefix = new byte[] { (byte) 0x81 };
    	byte[] nextBytes = this.historicalBytes;

    	byte[] allBytes = new byte[atrPrefix.length + nextBytes.length];
    	System.arraycopy(atrPrefix, 0, allBytes, 0, atrPrefix.length);
    	System.arraycopy(nextBytes, 0, allBytes, atrPrefix.length, nextBytes.length);
    	
    	return HexCodec.toHexString(allBytes);
	}

	/**
	 * Unlike getATR, this and getATR_HEX use the historical bytes without the 0x81 prefix.
	 */
	public String getATR_ASCII() {
		String historicalBytesHex =  HexCodec.bytesToHex(this.historicalBytes, historicalBytes.length);
    	return HexCodec.hexToAscii(historicalBytesHex);
    	
	}

	public String getATR_DECIMAL() {		
    	byte[] atrPrefix = new byte[] { (byte) 0x81 };
    	byte[] nextBytes = this.historicalBytes;

    	byte[] allBytes = new byte[atrPrefix.length + nextBytes.length];
    	System.arraycopy(atrPrefix, 0, allBytes, 0, atrPrefix.length);
    	System.arraycopy(nextBytes, 0, allBytes, atrPrefix.length, nextBytes.length);
    	
    	return HexCodec.toDecimalString(allBytes);
	}

	public String getATR_HEX() {
		return  HexCodec.bytesToHex(this.historicalBytes, historicalBytes.length);
	}

	public byte[] getCPLC() {
		return cplc;
	}

	public byte[] getCompetenceData(){
		return competenceData;
	}

	/**
	 * Converts the stored competence bytes to text through their hex form. It needs competenceData
	 * to be non-null, which only ReadTorleZoData guarantees; the other two read methods set it to
	 * null.
	 */
	public String getCompetences() {
		String sData = HexCodec.toHexString(this.competenceData).replace(" ", "");
		return HexCodec.hexToAscii(sData);
	}
	
	public int getImageCheckSum() {
		return imageCheckSum;
	}

	
	public long getLastUpdated() {
		return lastUpdated;
	}

	
	/**
	 * Returns an empty string while lastUpdated is 0, meaning no date has been parsed yet.
	 * Otherwise it formats the instant in the device's default zone, which can differ from the
	 * zone used when parsing.
	 */
	public String getLastUpdatedString(){
		String retVal = "";
		if(lastUpdated != 0){			
			final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTimeInMillis(lastUpdated);
			retVal = (String) DateFormat.format("yyyy-MM-dd k:mm", cal);			
		}
		return retVal;
	}

	/**
	 * Decodes the stored image bytes with BitmapFactory. photo must be non-null, which requires a
	 * prior ReadCSCSData or ReadTorleZoData.
	 */
	public Bitmap getPhoto() {
		return BitmapFactory.decodeByteArray(photo, 0, photo.length);
	}

	
	public byte[] getPhotoData(){
		return photo;
	}
	
	
	
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * Copies 16 raw bytes out of the CPLC response: 4 from positions 3–6, 10 from 13–22 and 2 from
	 * 31–32. These match the hex digits in serialNo, so ReadCPLC must have stored cplc first.
	 */
	public byte[] getSerialNoBytes() {
		ByteArrayOutputStream snBaos = new ByteArrayOutputStream(2048);
		snBaos.write(cplc[3]);
		snBaos.write(cplc[4]);
		snBaos.write(cplc[5]);
		snBaos.write(cplc[6]);
		
		snBaos.write(cplc[13]);
		snBaos.write(cplc[14]);
		snBaos.write(cplc[15]);
		snBaos.write(cplc[16]);
		snBaos.write(cplc[17]);
		snBaos.write(cplc[18]);
		snBaos.write(cplc[19]);
		snBaos.write(cplc[20]);
		snBaos.write(cplc[21]);
		snBaos.write(cplc[22]);
		
		snBaos.write(cplc[31]);
		snBaos.write(cplc[32]);
		
		byte[] snRaw = snBaos.toByteArray();
		try{
			snBaos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return snRaw;
	}

	/**
	 * thumbnail is filled only by ReadTorleZoData; both other read methods set it to null.
	 */
	public Bitmap getThumbnail() {
		return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
	}

	/**
	 * Rebuilds the XML text from the stored bytes through their hex form. Whichever read method
	 * ran last determines which datastore's contents this returns.
	 */
	public String getXML() {
		String sData = HexCodec.toHexString(this.xmlData).replace(" ", "");
		return HexCodec.hexToAscii(sData);
	}

	public int getXmlDataCheckSum() {
		return xmlDataCheckSum;
	}

	
	/**
	 * A null or empty string leaves the matching AID unchanged, so each AID can be updated on its
	 * own. A non-empty value is converted from hex into the byte AID used by the select and
	 * checksum methods.
	 */
	public void setTorleZoAIDs(String torleZoAID, String torleZoCSCSAID){
		
		if (!(torleZoAID == null) && !torleZoAID.equals("")){
			this.torleZoAid = HexCodec.hexToBytes(torleZoAID);
		}
		
		if (!(torleZoCSCSAID == null) && !torleZoCSCSAID.equals("")){
			this.torleZoCscsAid = HexCodec.hexToBytes(torleZoCSCSAID);
		}
		
	}
}
