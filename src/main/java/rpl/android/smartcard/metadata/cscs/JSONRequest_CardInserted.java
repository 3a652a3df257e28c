/*
 * Request body sent when a card is inserted. The constructor copies the card serial number, ATR,
 * station and reader identifiers unchanged into public fields.
 */
package rpl.android.smartcard.metadata.cscs;

public class JSONRequest_CardInserted {
  
  public String CardSerialNo;
  public String CardATR;
  public String StationID;
  public String CardReaderID;
  
  public JSONRequest_CardInserted(String cardSerialNo, String cardATR, String stationID, String cardReaderID) {
    CardSerialNo = cardSerialNo;
    CardATR = cardATR;
    StationID = stationID;
    CardReaderID = cardReaderID;
  }
  
}
