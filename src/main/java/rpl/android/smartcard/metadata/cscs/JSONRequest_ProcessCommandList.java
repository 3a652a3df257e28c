/*
 * Builds the body of the process-command-list request from the completed card commands and the
 * station and reader IDs.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.cardmodel.EncodedMessage;
import rpl.android.smartcard.cardmodel.Message;

public class JSONRequest_ProcessCommandList {
  
  public EncodedMessage[] CompletedCommandList;
  public String StationID;
  public String CardReaderID;
  
  public JSONRequest_ProcessCommandList(List<Message> CompletedCommandList, String stationID, String cardReaderID) {
    super();
    
    // Each Message becomes a new EncodedMessage at the same index, so the order sent matches the
    // list order. An empty list gives a zero-length array, and a null list throws here.
    this.CompletedCommandList = new EncodedMessage[CompletedCommandList.size()];
    for (int i = 0; i < CompletedCommandList.size(); i++) {
      Message msg = CompletedCommandList.get(i);
      EncodedMessage EncodedMessage = new EncodedMessage();
      EncodedMessage.fromMessage(msg);
      this.CompletedCommandList[i] = EncodedMessage;
    }
    
    this.StationID = stationID;
    this.CardReaderID = cardReaderID;
  }
}
