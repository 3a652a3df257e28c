/*
 * Lists the possible outcomes of reading a card by QR code.
 */
package rpl.android.smartcard.api.enums;

public enum enumQRCodeReadResult {
    SUCCESS,
    QRCODE_UNKNOWN,
    QRCODE_EXPIRED,
    OFFLINE,
    TIMEOUT,
    SERVER_REJECTED,
    RETRY_LATER,
    SERVICE_ERROR
}
