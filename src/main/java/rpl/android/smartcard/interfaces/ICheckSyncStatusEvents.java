/*
 * Callback for a sync status check: a final result plus progress updates.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusEvents {
	void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result);
	void onProgressUpdate(ITaskProgress... taskProgress);
}
