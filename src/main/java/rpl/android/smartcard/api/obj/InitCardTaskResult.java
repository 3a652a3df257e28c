/*
 * Holds the Node of card data produced by an initialisation task.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.cardmodel.Node;

public class InitCardTaskResult {
    /**
     * Starts as a new empty Node, never null.
     */
    public Node CardData = new Node();
}
