/*
 * Decoded heartbeat reply. Unset fields default to the service being down, no node URLs and an
 * invalid API key, and the two-argument constructor leaves IsValidApiKey false.
 */
package rpl.android.smartcard.metadata.cscs;

public class JSONResponse_DoHeartbeat {
  public boolean ServiceIsUp = false;
  public String[] NodeURLs = null;
  public boolean IsValidApiKey = false;
  
  public JSONResponse_DoHeartbeat() {
    super();
  }
  
  public JSONResponse_DoHeartbeat(boolean serviceIsUp, String[] nodeURLs) {
    super();
    this.ServiceIsUp = serviceIsUp;
    this.NodeURLs = nodeURLs;
  }
  
}
