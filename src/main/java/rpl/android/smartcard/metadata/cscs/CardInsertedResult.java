/*
 * Successful outcome of the card-inserted task. It holds the decoded commands and whether syncing
 * should continue, and it reports no error. Each getResult call builds a new CardInsertedResponse
 * view over this same object.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class CardInsertedResult implements IAsyncTaskResult {
  
  final CSCSCardInsertedTask task;
  final List commands;
  final boolean continueSync;
  
  CardInsertedResult(CSCSCardInsertedTask task, List commands, boolean continueSync) {
    this.task = task;
    this.commands = commands;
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
    return new CardInsertedResponse(this);
  }
  
}
