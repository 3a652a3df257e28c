/*
 * Progress message for the render-data task whose status can be replaced later. GetStatus prefixes
 * the status with the task name, so "Calling service..." reads "CSCSGetRenderDataTask: Calling
 * service...".
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.ITaskProgress;

class GetRenderDataProgress implements ITaskProgress {
  
  final CSCSGetRenderDataTask task;
  private String status;
  
  public GetRenderDataProgress(CSCSGetRenderDataTask task, String status) {
    this.task = task;
    this.status = status;
  }
  
  @Override
  public String GetStatus() {
    return "CSCSGetRenderDataTask: " + this.status;
  }
  
  @Override
  public void SetStatus(String status) {
    this.status = status;
  }
  
}
