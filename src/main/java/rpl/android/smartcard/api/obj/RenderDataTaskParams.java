/*
 * Carries a RenderPack, a flag requesting sync and an optional sync host.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.ISyncHost;

public class RenderDataTaskParams {
    public RenderPack RenderPack;
    public boolean DoSync;
    public ISyncHost SyncHost;
    /**
     * SyncHost stays null on this path, so a sync requested here has no host from these
     * parameters.
     */
    public RenderDataTaskParams(RenderPack RenderPack, boolean DoSync) {
        this.RenderPack = RenderPack;
        this.DoSync = DoSync;
    }

    public RenderDataTaskParams(RenderPack RenderPack, boolean DoSync, ISyncHost SyncHost) {
        this.RenderPack = RenderPack;
        this.DoSync = DoSync;
        this.SyncHost = SyncHost;
    }
}
