/*
 * Carries the station and reader identifiers and sync hosts for a heartbeat task.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.interfaces.ISyncHost;

public class DoHeartbeatTaskParams {
    public String StationID;
    public String ReaderID;
    public ISyncHost syncHost;
    public List<ISyncHost> syncHostCollection;
    /**
     * Only the single sync host is set here. The IDs and the host collection stay null until
     * assigned.
     */
    public DoHeartbeatTaskParams(ISyncHost syncHost) { this.syncHost = syncHost; }
}
