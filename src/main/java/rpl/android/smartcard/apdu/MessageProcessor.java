package rpl.android.smartcard.apdu;

import java.util.List;

import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.Message;
import rpl.android.smartcard.cardmodel.MessageType;
import rpl.torlezo.smartcard.APDUCommand;

/**
 * Runs the service's messages on the card (the counterpart of rpl.torlezo.smartcard.CommandProcessor).
 */
public class MessageProcessor {

	/**
	 * Sends the APDU of each CardAccess message and stores the reply in the message, which is then
	 * done; the other messages are left as they are. A reply whose status word (hex, e.g. "9000")
	 * is not among positiveReturnValues (default "9000") stops the run when haltOnError is set.
	 */
	public static void processMessages(List<Message> messages, SmartCardSession session) throws CardException {
		// A CardException from transmit ends the whole run; messages already sent keep their reply
		// and done flag.
		for (Message message : messages) {
			if (message.type != MessageType.CardAccess)
				continue;
			byte[] response = session.transmit(new APDUCommand(message.cla, message.ins, message.p1, message.p2, message.data, message.le).GetCommand());
			message.response = response;
			message.done = true;

			// Null or blank falls back to "9000". The list is matched by substring after
			// upper-casing, so "9000,6310" accepts either word, and lower-case lists match too.
			String positive = message.positiveReturnValues == null || message.positiveReturnValues.trim().isEmpty()
					? "9000" : message.positiveReturnValues;
			// A reply under two bytes has no status word; the empty status counts as a failure.
			String status = response.length < 2 ? "" : String.format("%02X%02X", response[response.length - 2], response[response.length - 1]);
			if ((status.isEmpty() || !positive.toUpperCase().contains(status)) && message.haltOnError)
				return;
		}
	}
}
