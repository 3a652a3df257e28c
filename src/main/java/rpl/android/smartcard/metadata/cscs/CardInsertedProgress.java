/*
 * Progress message for the card-inserted task whose status can be replaced later. GetStatus
 * prefixes the status with the task name, so "Calling service..." reads "CSCSCardInsertedTask:
 * Calling service...".
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.ITaskProgress;

class CardInsertedProgress implements ITaskProgress {
  
  final CSCSCardInsertedTask task;
  private String status;
  
  public CardInsertedProgress(CSCSCardInsertedTask task, String status) {
    this.task = task;
    this.status = status;
  }
  
  @Override
  public String GetStatus() {
    return "CSCSCardInsertedTask: " + this.status;
  }
  
  @Override
  public void SetStatus(String status) {
    this.status = status;
  }
  
}
