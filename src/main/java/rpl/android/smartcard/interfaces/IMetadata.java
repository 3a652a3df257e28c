/*
 * Card type description: the primary, secondary and third-party applet sections that ReadCardTask
 * reads, an ATR check, and conversions of a read Node into qualifications, render values and card
 * info.
 */
package rpl.android.smartcard.interfaces;

import java.util.HashMap;
import java.util.List;

import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;

public interface IMetadata {

    boolean CanReadCard(final byte[] atr);

    Section PrimaryAppletMetadata();

    List<Section> SecondaryAppletMetadata();

    Section ThirdPartyAppletMetadata();

    List<IQualificationData> GetQualificationData(Node data);

    HashMap<String, String> GetRenderData(Node data);

    ICardInfo GetCardInfo(Node data);
}
