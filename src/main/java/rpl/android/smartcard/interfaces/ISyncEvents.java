/*
 * Callback for sync calls: the final sync response plus progress updates.
 */
package rpl.android.smartcard.interfaces;

public interface ISyncEvents {
	void onPostExecute(IAsyncTaskResult<ISyncResponse> result);
	void onProgressUpdate(ITaskProgress... taskProgress);
}
