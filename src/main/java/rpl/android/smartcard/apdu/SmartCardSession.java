package rpl.android.smartcard.apdu;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.FileInfo;
import rpl.android.smartcard.cardmodel.Record;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.util.HexConverter;
import rpl.torlezo.smartcard.APDUCommand;
import rpl.torlezo.smartcard.SmartCardCommandFactory;
import rpl.torlezo.smartcard.SmartCardHandler;

/**
 * A conversation with one card over IsoDep, in the protocol of SmartCardCommandFactory (the one
 * NRSmartCardHandler speaks), driven by the applets' Sections.
 */
public class SmartCardSession {

	/**
	 * One IsoDep per session; every command of the conversation goes through transmit on it.
	 */
	private final IsoDep isoDep;
	private String serialNumber;
	private long lastUpdated;
	/**
	 * True after a successful third-party select. It makes the next call send SelectNextApplet
	 * instead of SelectApplet.
	 */
	private boolean thirdPartySelected;

	public SmartCardSession(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	public boolean checkConnected() {
		return isoDep.isConnected();
	}

	public void connect() throws CardException {
		try {
			isoDep.connect();
		} catch (IOException e) {
			throw new CardException("Unable to connect to the card", e);
		}
	}

	public boolean resetCard() throws CardException {
		return send(SmartCardCommandFactory.ResetCard());
	}

	/**
	 * Reads the serial number from the CPLC data (bytes 3-6, 13-22 and 31-32 of the reply, as
	 * NRSmartCardHandler does) and the last-updated time (GMT).
	 */
	public void readCardInfo() throws CardException {
		if (send(SmartCardCommandFactory.SelectCardManager())) {
			// CPLC is read only when the card manager could be selected; otherwise serialNumber
			// keeps its previous value.
			byte[] cplc = transmit(SmartCardCommandFactory.ReadCPLC().GetCommand());
			if (SmartCardHandler.isSuccessStatus(cplc)) {
				String hex = HexConverter.toHex(cplc, cplc.length);
				// At two hex digits per byte, characters 6-14, 26-46 and 62-66 are bytes 3-6,
				// 13-22 and 31-32. The reply needs at least 33 bytes, or substring throws.
				serialNumber = hex.substring(6, 14) + hex.substring(26, 46) + hex.substring(62, 66);
			}
		}
		// The date is read even when the card manager was not selected.
		byte[] date = transmit(SmartCardCommandFactory.GetLastUpdatedDate().GetCommand());
		if (SmartCardHandler.isSuccessStatus(date)) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// clear() drops the current time, including milliseconds, so the result depends only
			// on the reply.
			cal.clear();
			// The year is big-endian in bytes 0-1; for example 0x01 0x02 gives 258. The month byte
			// is 1-based and Calendar's is 0-based. Bytes 3-6 are used signed, which covers day,
			// hour, minute and second.
			cal.set(((date[0] & 0xFF) << 8) | (date[1] & 0xFF), (date[2] & 0xFF) - 1, date[3], date[4], date[5], date[6]);
			// On a failed read, lastUpdated keeps its previous value (0 at first).
			lastUpdated = cal.getTimeInMillis();
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public byte[] getHistoricalBytes() {
		return isoDep.getHistoricalBytes();
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public boolean selectApplet(Section section) throws CardException {
		return send(SmartCardCommandFactory.SelectApplet(section.aid));
	}

	/**
	 * Selects the first applet whose AID starts with the section's id, then on each further call
	 * the next one; false once there is none left (the next call starts again from the first).
	 */
	public boolean select3rdPartyApplet(Section section) throws CardException {
		// The flag takes each result, so a failed select makes the next call start again with
		// SelectApplet.
		thirdPartySelected = send(thirdPartySelected ? SmartCardCommandFactory.SelectNextApplet(section.aid)
				: SmartCardCommandFactory.SelectApplet(section.aid));
		return thirdPartySelected;
	}

	/** Opens the selected applet's secure channel with the section's keys. */
	public boolean authenticate(Section section) throws CardException {
		// A fresh 8-byte random host challenge on each attempt; the same bytes go to stage 2 with
		// the card's reply.
		byte[] hostChallenge = new byte[8];
		new SecureRandom().nextBytes(hostChallenge);
		byte[] response = transmit(SmartCardCommandFactory.InitialiseUpdate(hostChallenge).GetCommand());
		if (!SmartCardHandler.isSuccessStatus(response))
			return false;
		// The whole InitialiseUpdate reply, status word included, is handed to stage 2.
		return send(SmartCardCommandFactory.Authentication_Stage2(hostChallenge, response, section.encKey, section.macKey));
	}

	public FileInfo readCardData(Section section) throws CardException {
		FileInfo fileInfo = new FileInfo();
		fileInfo.xmlRecords = new ArrayList<Record>();
		// Records follow the Section's order. An empty store list gives an empty list, and a
		// failing store throws, so no partial FileInfo is returned.
		for (byte dataStore : section.xmlDataStores)
			fileInfo.xmlRecords.add(new Record(dataStore, readDataStore(dataStore)));
		fileInfo.imageRecords = new ArrayList<Record>();
		for (byte dataStore : section.imageDataStores)
			fileInfo.imageRecords.add(new Record(dataStore, readDataStore(dataStore)));
		return fileInfo;
	}

	/** The status summary of each of the section's data stores, replies with their status words. */
	public List<Record> readDataStoreStatus(Section section) throws CardException {
		List<Record> records = new ArrayList<Record>();
		// XML stores first, then image stores. Replies are kept raw with their status word and are
		// not checked here.
		for (byte[] dataStores : new byte[][] { section.xmlDataStores, section.imageDataStores })
			for (byte dataStore : dataStores)
				records.add(new Record(dataStore, transmit(SmartCardCommandFactory.GetDatastoreStatusSummary(dataStore).GetCommand())));
		return records;
	}

	public void collectGarbage() throws CardException {
		send(SmartCardCommandFactory.ExecuteGarbageCollector());
	}

	/**
	 * I/O failures, such as the tag being lost, come back as CardException.
	 */
	public byte[] transmit(byte[] command) throws CardException {
		try {
			return isoDep.transceive(command);
		} catch (IOException e) {
			throw new CardException("Error talking to the card", e);
		}
	}

	/**
	 * Only the status check survives; the reply bytes are discarded.
	 */
	private boolean send(APDUCommand command) throws CardException {
		return SmartCardHandler.isSuccessStatus(transmit(command.GetCommand()));
	}

	/** The status reply lists one length byte per block, ended by 00; the blocks are read in turn. */
	private byte[] readDataStore(byte dataStore) throws CardException {
		byte[] status = transmit(SmartCardCommandFactory.GetDatastoreStatus(dataStore).GetCommand());
		if (!SmartCardHandler.isSuccessStatus(status))
			throw new CardException("Unable to get status for data store " + dataStore);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Stops at the first 00 or at the status word, whichever comes first. For example, a reply
		// 10 10 05 00 90 00 reads blocks 0, 1 and 2.
		for (int block = 0; block < status.length - 2 && status[block] != 0; block++) {
			byte[] response = transmit(SmartCardCommandFactory.ReadData(dataStore, (byte) block).GetCommand());
			if (!SmartCardHandler.isSuccessStatus(response))
				throw new CardException("Error reading data store " + dataStore);
			// Drops each block reply's 2-byte status word, so only data is concatenated.
			data.write(response, 0, response.length - 2);
		}
		return data.toByteArray();
	}
}
