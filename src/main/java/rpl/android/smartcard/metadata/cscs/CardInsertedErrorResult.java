/*
 * Carries the exception from a failed card-inserted task. getError returns it, while getResult
 * returns null because createResponse builds no response, so callers must check getError before
 * using the result.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class CardInsertedErrorResult implements IAsyncTaskResult {
  
  final CSCSCardInsertedTask task;
  final Exception error;
  
  CardInsertedErrorResult(CSCSCardInsertedTask task, Exception error) {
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
  
  public ISyncResponse createResponse() {
    return null;
  }
  
}
