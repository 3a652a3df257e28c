/*
 * Holds six string values as public fields, all null until assigned.
 */
package rpl.android.smartcard.api.obj;

public class QRCodeJSONValues {
    public String id;
    public String us;
    public String ts;
    public String cn;
    public String cs;
    public String st;
}
