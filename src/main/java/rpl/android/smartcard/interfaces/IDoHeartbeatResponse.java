/*
 * Heartbeat outcome: node URLs, whether the service is up and whether the API key is valid.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatResponse {
	String[] GetNodeURLs();
	boolean GetServiceIsUp();
	boolean GetIsValidApiKey();
}
