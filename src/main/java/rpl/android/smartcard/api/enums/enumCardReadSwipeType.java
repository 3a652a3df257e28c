/*
 * Lists the kinds of card read or swipe, with OTHER as a catch-all.
 */
package rpl.android.smartcard.api.enums;

public enum enumCardReadSwipeType {
    READ,
    SWIPE_IN,
    SWIPE_OUT,
    OTHER
}
