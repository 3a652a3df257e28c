package rpl.torlezo.util;

/**
 * Receives a single text message, e.g. an error.
 */
public interface MessageListener {
   public void onMessage(String errorMessage);
}
