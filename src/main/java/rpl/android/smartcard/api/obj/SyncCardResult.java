/*
 * Extends a card read result with the sync attempt outcome and any exception.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.cardmodel.CardException;

/**
 * It inherits CardData, which starts as an empty Node.
 */
public class SyncCardResult extends ReadCardTaskResult {
    public boolean SyncAttempted;
    public boolean SyncSuccess;
    public CardException SyncException;
}
