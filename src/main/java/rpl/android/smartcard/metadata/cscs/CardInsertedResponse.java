/*
 * Presents a successful card-inserted result as an ISyncResponse. It reads the command list and
 * the continue flag from the wrapped result on every call rather than copying them.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.interfaces.ISyncResponse;

class CardInsertedResponse implements ISyncResponse {
  
  final CardInsertedResult result;
  
  CardInsertedResponse(CardInsertedResult result) {
    this.result = result;
  }
  
  @Override
  public List GetCommands() {
    return this.result.commands;
  }
  
  @Override
  public boolean GetContinueSync() {
    return this.result.continueSync;
  }
  
}
