/*
 * Carries the input for a card sync: Intent, sync host, metadata and station and reader IDs.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ISyncHost;

public class SyncCardTaskParams {
    public String StationID;
    public String ReaderID;
    public Intent intent;
    public IMetadata metadata;
    public ISyncHost syncHost;
    /**
     * The sync host and metadata stay null here, and no constructor sets the IDs.
     */
    public SyncCardTaskParams(Intent intent) {
        this.intent = intent;
    }

    public SyncCardTaskParams(Intent intent, ISyncHost syncHost, IMetadata metadata) {
        this.intent = intent;
        this.syncHost = syncHost;
        this.metadata = metadata;
    }
}
