/*
 * Holds the validity flag returned by an API key check.
 */
package rpl.android.smartcard.api.obj;

public class JSONResponse_ValidateApiKey {
    public boolean IsValid;
}
