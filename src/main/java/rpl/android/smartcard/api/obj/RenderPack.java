/*
 * Serializable pairing of a schema name with raw render bytes.
 */
package rpl.android.smartcard.api.obj;

import java.io.Serializable;

public class RenderPack implements Serializable {
    public String SchemaName;
    public byte[] RenderData;
    public RenderPack(String SchemaName, byte[] RenderData) {
        this.SchemaName = SchemaName;
        this.RenderData = RenderData;
    }
}
