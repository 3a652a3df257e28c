package rpl.android.smartcard.cardmodel;

/**
 * A failure of a card operation or of a sync step; the API's tasks report it in their results.
 */
public class CardException extends Exception {

	public CardException(String message) {
		super(message);
	}

	public CardException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throwable makes the message the cause's toString().
	 */
	public CardException(Throwable cause) {
		super(cause);
	}
}
