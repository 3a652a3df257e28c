/*
 * Receives status text; ConnectivityReceiver casts the application context to this type.
 */
package rpl.torlezo.util;

public interface StatusCallback {
  public void showStatus(String message);
}
