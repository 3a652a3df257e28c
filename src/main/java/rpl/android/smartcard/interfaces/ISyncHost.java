/*
 * Sync host: gives a URL for each service call, checks whether given card bytes can be synced, and
 * offers calls for card insertion, command lists, render data, heartbeat and sync status, each
 * taking an events delegate with onPostExecute and onProgressUpdate.
 */
package rpl.android.smartcard.interfaces;

public interface ISyncHost {
String SOAPUrl();
String CardInsertedURL();
String ProcessCommandListResponseURL();
String GetRenderDataURL();
String GetBrandingURL();
String DoHeartbeatURL();
String GetCheckSyncStatusURL();
boolean CanSyncCard(final byte[] card);
void CardInserted(ISyncEvents delegate, ICardInsertedParams params);
void ProcessCommandList(ISyncEvents delegate, IProcessCommandListParams params);
void GetRenderData(IGetRenderDataEvents delegate, IGetRenderDataParams params);
void DoHeartbeat(IDoHeartbeatEvents delegate, IDoHeartbeatParams params);
void CheckSyncStatus(ICheckSyncStatusEvents delegate, ICheckSyncStatusParams params);
}
