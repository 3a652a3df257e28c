/*
 * Holds the card data Node and metadata produced by a card read.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardTaskResult {
    public Node CardData = new Node();
    public IMetadata Metadata;
}
