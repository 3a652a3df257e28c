/*
 * Progress message for the heartbeat task whose status can be replaced later. GetStatus prefixes
 * the status with the task name, so "Calling service..." reads "CSCSDoHeartbeatTask: Calling
 * service...".
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.ITaskProgress;

class DoHeartbeatProgress implements ITaskProgress {
  
  final CSCSDoHeartbeatTask task;
  private String status;
  
  public DoHeartbeatProgress(CSCSDoHeartbeatTask task, String status) {
    this.task = task;
    this.status = status;
  }
  
  @Override
  public String GetStatus() {
    return "CSCSDoHeartbeatTask: " + this.status;
  }
  
  @Override
  public void SetStatus(String status) {
    this.status = status;
  }
  
}
