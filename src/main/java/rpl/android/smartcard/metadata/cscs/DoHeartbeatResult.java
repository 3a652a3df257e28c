/*
 * Successful outcome of the heartbeat task. It holds the decoded reply, reports no error, and on
 * each getResult call wraps itself in a new DoHeartbeatResponse that reads the reply's fields.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

class DoHeartbeatResult implements IAsyncTaskResult {
  
  final CSCSDoHeartbeatTask task;
  final JSONResponse_DoHeartbeat response;
  
  DoHeartbeatResult(CSCSDoHeartbeatTask task, JSONResponse_DoHeartbeat response) {
    this.task = task;
    this.response = response;
  }
  
  @Override
  public Object getResult() {
    return this.createResponse();
  }
  
  @Override
  public Exception getError() {
    return null;
  }
  
  public IDoHeartbeatResponse createResponse() {
    return new DoHeartbeatResponse(this);
  }
  
}
