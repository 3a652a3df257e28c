/*
 * Holds the outcome of a QR code card read: the decoded member information, a result code, a
 * rejection message, metadata and card data.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardByQRCodeTaskResult {
    public String qrCodeString;
    public QRCodeMemberInfo qrCodeMemberInfo;

    public enumQRCodeReadResult qrCodeReadResult;
    /**
     * Only meaningful alongside a rejection result. It stays null otherwise.
     */
    public String rejectedMessage;

    public IMetadata Metadata;
    public Node CardData;
}
