/*
 * Carries the exception from a failed heartbeat task. getError returns it, while getResult returns
 * null because createResponse builds no response, so callers must check getError first.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

class DoHeartbeatErrorResult implements IAsyncTaskResult {
  
  final CSCSDoHeartbeatTask task;
  final Exception error;
  
  DoHeartbeatErrorResult(CSCSDoHeartbeatTask task, Exception error) {
    this.task = task;
    this.error = error;
  }
  
  @Override
  public Object getResult() {
    return this.createResponse();
  }
  
  @Override
  public Exception getError() {
    return this.error;
  }
  
  public IDoHeartbeatResponse createResponse() {
    return null;
  }
  
}
