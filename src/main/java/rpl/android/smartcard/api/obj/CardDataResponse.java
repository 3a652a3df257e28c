/*
 * Holds a card's serial number with its primary, secondary and third-party applets.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

public class CardDataResponse {
    public String serialNumber;
    public CardDataApplet primaryApplet;
    public List<CardDataApplet> secondaryApplets;
    public List<CardDataApplet> thirdPartyApplets;

    /**
     * Only the primary applet is checked. It must exist and hold at least one XML and at least one
     * image data store. The serial number and the other applet lists are not checked and may be
     * null.
     */
    public boolean isValid() {
        return primaryApplet != null &&
                primaryApplet.xmlDataStores != null &&
                primaryApplet.xmlDataStores.size() > 0 &&
                primaryApplet.imageDataStores != null &&
                primaryApplet.imageDataStores.size() > 0;
    }
}
