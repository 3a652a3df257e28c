/*
 * Holds the sync host and metadata produced by a card sync task.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ISyncHost;

public class SyncCardTaskResult {
    public ISyncHost SyncHost;
    public IMetadata Metadata;
}
