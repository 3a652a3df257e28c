/*
 * Carries the input for reading a card from a QR code string.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardByQRCodeTaskParams {
    public IMetadata metadata;
    public String qrCodeString;
    /**
     * Defaults to false unless a caller sets it.
     */
    public boolean forceOfflineMode;
    public CardReadInfo cardReadInfo;

    public ReadCardByQRCodeTaskParams(IMetadata metadata, String qrCodeString) {
        this.metadata = metadata;
        this.qrCodeString = qrCodeString;
        // Created empty here so that callers can fill in read details without a null check.
        this.cardReadInfo = new CardReadInfo();
    }
}
