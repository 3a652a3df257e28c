package rpl.torlezo.smartcard;

/**
 * A failure talking to the card. Unchecked: the handler's methods throw it without declaring it.
 */
public class SmartCardException extends RuntimeException {

	public SmartCardException(String message) {
		super(message);
	}

	public SmartCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
