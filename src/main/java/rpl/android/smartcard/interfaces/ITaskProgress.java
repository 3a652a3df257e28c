/*
 * Progress report holding a status string that can be set and read.
 */
package rpl.android.smartcard.interfaces;

public interface ITaskProgress {
	void SetStatus(String status);
	String GetStatus();
}
