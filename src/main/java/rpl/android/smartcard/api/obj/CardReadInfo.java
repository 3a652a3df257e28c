/*
 * Records where, when, by which reader and how a card was read or swiped.
 */
package rpl.android.smartcard.api.obj;

import java.util.Date;

import rpl.android.smartcard.api.enums.enumCardReadSwipeType;

public class CardReadInfo {
    public Date cardReadSwipeDateTime;
    public String dataTag;
    public String locationName;
    /**
     * Both coordinates are primitive doubles and default to 0.0 when never set.
     */
    public double latitude;
    public double longitude;
    public String readerName;
    public enumCardReadSwipeType cardReadSwipeType;
}
