/*
 * Holds the server's reply to a card data request, with the result kept as raw text.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.api.enums.enumGetCardDataResponse;

public class GetCardDataFromReadTokenResponse {
    public String result;
    public String rejectionReason;
    public String cardDataSyncDateTime;
    public String cardData;
    public String cardDataSignature;

    /**
     * Enum.valueOf is case-sensitive. A result of "success" or any unknown text throws
     * IllegalArgumentException, and a null result throws NullPointerException.
     */
    public enumGetCardDataResponse getResult() {
        return Enum.valueOf(enumGetCardDataResponse.class, result);
    }
}
