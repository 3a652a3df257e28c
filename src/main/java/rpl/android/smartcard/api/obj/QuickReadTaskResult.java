/*
 * Holds a quick read's output: ATR bytes, serial, metadata, data store records and last update
 * time.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.cardmodel.Record;
import rpl.android.smartcard.interfaces.IMetadata;

public class QuickReadTaskResult {
    public byte[] ATR;
    public String Serial;
    public IMetadata Metadata;
    public List<Record> DataStores;
    /**
     * The boxed Long can be null when no update time was recorded.
     */
    public Long LastUpdated;
}
