/*
 * Callback for a heartbeat call: a final result plus progress updates.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatEvents {
void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result);
void onProgressUpdate(ITaskProgress... taskProgress);
}
