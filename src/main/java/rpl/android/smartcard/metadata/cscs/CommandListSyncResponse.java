/*
 * Adapts a ProcessCommandListResult to ISyncResponse by keeping a reference to it and reading its
 * commands and continueSync fields on each call. Because the fields are read at call time, later
 * changes to the result's fields show through.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.interfaces.ISyncResponse;

class CommandListSyncResponse implements ISyncResponse {

  // ==========================================================================
  // Attributes
  // ==========================================================================

  final ProcessCommandListResult source;

  // ==========================================================================
  // Constructor
  // ==========================================================================

  CommandListSyncResponse(ProcessCommandListResult result) {
    source = result;
  }

  // ==========================================================================
  // Override Methods
  // ==========================================================================

  @SuppressWarnings("rawtypes")
  @Override
  public List GetCommands() {
    // Returned as a raw List, which is why the method suppresses rawtypes warnings. The elements
    // are whatever the result's commands field holds.
    return source.commands;
  }

  @Override
  public boolean GetContinueSync() {
    return source.continueSync;
  }
}
