/*
 * Lists the three ways a card read can be carried out: QR code, BLE and NFC.
 */
package rpl.android.smartcard.api.enums;

public enum enumCardReadSwipeMethod {
    QRCODE,
    BLE,
    NFC
}
