/*
 * Holds a member's scheme, full name and card number as strings.
 */
package rpl.android.smartcard.api.obj;

public class QRCodeMemberInfo {
    public String scheme;
    public String fullName;
    public String cscsNumber;
}
