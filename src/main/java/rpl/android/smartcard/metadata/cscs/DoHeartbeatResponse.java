/*
 * Exposes the decoded heartbeat reply through IDoHeartbeatResponse, reading its fields from the
 * wrapped result on each call. NodeURLs may be null, since that is the field's default when the
 * reply leaves it unset.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

class DoHeartbeatResponse implements IDoHeartbeatResponse {
  
  final DoHeartbeatResult result;
  
  DoHeartbeatResponse(DoHeartbeatResult result) {
    this.result = result;
  }
  
  @Override
  public boolean GetIsValidApiKey() {
    return this.result.response.IsValidApiKey;
  }
  
  @Override
  public String[] GetNodeURLs() {
    return this.result.response.NodeURLs;
  }
  
  @Override
  public boolean GetServiceIsUp() {
    return this.result.response.ServiceIsUp;
  }
  
}
