/*
 * Lists the three outcomes a card data request can report.
 */
package rpl.android.smartcard.api.enums;

/**
 * GetCardDataFromReadTokenResponse.getResult maps its result string onto these constants, so the
 * server's text must match one exactly.
 */
public enum enumGetCardDataResponse {
    SUCCESS,
    REJECTED,
    RETRY_LATER
}
