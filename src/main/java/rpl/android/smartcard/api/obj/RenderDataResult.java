/*
 * Reports a RenderPack together with whether a sync ran, whether it succeeded and any exception.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.cardmodel.CardException;

public class RenderDataResult {
    public RenderPack RenderPack;
    /**
     * SyncSuccess and SyncException only carry meaning when SyncPerformed is true.
     */
    public boolean SyncPerformed;
    public boolean SyncSuccess;
    public CardException SyncException;
    public RenderDataResult(RenderPack RenderPack, boolean SyncPerformed, boolean SyncSuccess, CardException SyncException) {
        this.RenderPack = RenderPack;
        this.SyncPerformed = SyncPerformed;
        this.SyncSuccess = SyncSuccess;
        this.SyncException = SyncException;
    }
}
