/*
 * Holds one applet's identity strings and its XML and image data stores.
 */
package rpl.android.smartcard.api.obj;

import java.util.ArrayList;
import java.util.List;

public class CardDataApplet {
    public String aid;
    public String appletName;
    public String appletLoadName;
    /**
     * Both lists start empty rather than null, so callers can add entries without checking first.
     */
    public List<CardDataDataStore> xmlDataStores = new ArrayList<>();
    public List<CardDataDataStore> imageDataStores = new ArrayList<>();
}
