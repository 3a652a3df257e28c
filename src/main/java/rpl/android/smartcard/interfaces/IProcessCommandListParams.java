/*
 * Inputs for processing a command list: the Message commands plus the reader and station ids.
 */
package rpl.android.smartcard.interfaces;

import java.util.List;

import rpl.android.smartcard.cardmodel.Message;

public interface IProcessCommandListParams {
	public List<Message> GetCommands();
	String CardReaderID();
	String StationID();
}
