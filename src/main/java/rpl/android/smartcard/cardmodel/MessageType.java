package rpl.android.smartcard.cardmodel;

/**
 * Kinds of sync messages; the names are the service's CommandType strings.
 */
public enum MessageType {
	/**
	 * Names are parsed with valueOf, so renaming one turns incoming messages of that kind into
	 * Message_Error.
	 */
	CardAccess, EndConversation, AbortProcessing, ProductionJobOK, Message_Error
}
