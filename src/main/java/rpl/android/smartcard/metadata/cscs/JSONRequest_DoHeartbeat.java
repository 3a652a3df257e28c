/*
 * Heartbeat request body holding the station, service and reader descriptions, user data and the
 * API key. The no-argument constructor leaves every field null. The full constructor stores its
 * userDataPassKey argument in UserData.
 */
package rpl.android.smartcard.metadata.cscs;

public class JSONRequest_DoHeartbeat {
  
  public JSONRequest_DoHeartbeat() {
  }
  
  public String StationID;
  public String ServiceDescription;
  public String ReaderID;
  public String ReaderDescription;
  public String UserData;
  public String ApiKey;
  
  public JSONRequest_DoHeartbeat(String stationID, String serviceDescription, String readerID, String readerDescription, String userDataPassKey, String apiKey) {
    this.StationID = stationID;
    this.ServiceDescription = serviceDescription;
    this.ReaderID = readerID;
    this.ReaderDescription = readerDescription;
    this.UserData = userDataPassKey;
    this.ApiKey = apiKey;
  }
  
}
