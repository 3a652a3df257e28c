/*
 * Callback for a render data request: a final result plus progress updates.
 */
package rpl.android.smartcard.interfaces;

public interface IGetRenderDataEvents {
void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> result);
void onProgressUpdate(ITaskProgress... taskProgress);
}
