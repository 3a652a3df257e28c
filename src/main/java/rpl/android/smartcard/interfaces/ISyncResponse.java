/*
 * Sync reply: the next Message commands and whether syncing should continue.
 */
package rpl.android.smartcard.interfaces;

import java.util.List;

import rpl.android.smartcard.cardmodel.Message;

public interface ISyncResponse {
public List<Message> GetCommands();
boolean GetContinueSync();
}
