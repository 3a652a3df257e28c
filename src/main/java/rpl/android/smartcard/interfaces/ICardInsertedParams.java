/*
 * Card-inserted call inputs: reader id, card serial, ATR and station id.
 */
package rpl.android.smartcard.interfaces;

public interface ICardInsertedParams {
String CardReaderID();
String GetCardSerialNo();
String GetCardATR();
String StationID();
}
