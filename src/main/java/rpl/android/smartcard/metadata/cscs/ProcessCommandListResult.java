/*
 * Successful outcome of the command-list task. It holds the messages for the card and whether
 * syncing should continue, and it reports no error. Each getResult call wraps it in a new
 * CommandListSyncResponse. The constructor keeps the list reference it receives rather than a
 * copy.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class ProcessCommandListResult implements IAsyncTaskResult {
  
  final CSCSProcessCommandListTask task;
  final List commands;
  final boolean continueSync;
  
  ProcessCommandListResult(CSCSProcessCommandListTask task, List MessagesToCard, boolean continueSync) {
    this.task = task;
    this.commands = MessagesToCard;
    this.continueSync = continueSync;
  }
  
  @Override
  public Object getResult() {
    return this.createResponse();
  }
  
  @Override
  public Exception getError() {
    return null;
  }
  
  public ISyncResponse createResponse() {
    return new CommandListSyncResponse(this);
  }
  
}
