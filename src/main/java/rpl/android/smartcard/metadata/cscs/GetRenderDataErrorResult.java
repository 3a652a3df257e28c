/*
 * Carries the exception from a failed render-data task. Unlike the other error results, getResult
 * returns a non-null response, a GetRenderDataErrorResponse that reports failure, while getError
 * returns the exception.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

class GetRenderDataErrorResult implements IAsyncTaskResult {
  
  final CSCSGetRenderDataTask task;
  final Exception error;
  
  GetRenderDataErrorResult(CSCSGetRenderDataTask task, Exception error) {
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
  
  public IGetRenderDataResponse createResponse() {
    return new GetRenderDataErrorResponse(this);
  }
  
}
