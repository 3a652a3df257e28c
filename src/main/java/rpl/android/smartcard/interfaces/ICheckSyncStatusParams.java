/*
 * Sync status check inputs: reader, card serial, ATR, station and the DS1/DS2 checksum values.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusParams {
	String GetCardReaderID();
	String GetCardSerialNo();
	String GetCardATR();
	String GetStationID();
	String GetDS1CheckSumCommandRX();
	String GetDS2CheckSumCommandRX();
}
