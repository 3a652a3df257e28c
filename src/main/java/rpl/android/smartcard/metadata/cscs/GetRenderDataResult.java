/*
 * Successful outcome of the render-data task. It holds the decoded reply, reports no error, and on
 * each getResult call wraps itself in a new GetRenderDataResponse that exposes that reply.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

class GetRenderDataResult implements IAsyncTaskResult {
  
  final CSCSGetRenderDataTask task;
  final JSONResponse_GetRenderData data;
  
  GetRenderDataResult(CSCSGetRenderDataTask task, JSONResponse_GetRenderData data) {
    this.task = task;
    this.data = data;
  }
  
  @Override
  public Object getResult() {
    return this.createResponse();
  }
  
  @Override
  public Exception getError() {
    return null;
  }
  
  public IGetRenderDataResponse createResponse() {
    return new GetRenderDataResponse(this);
  }
  
}
