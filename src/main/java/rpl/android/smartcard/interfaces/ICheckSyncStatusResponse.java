/*
 * Sync status check outcome: whether a sync is required, plus an error message.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusResponse {
	boolean GetSyncRequired();
	String GetErrorMessage();
}
