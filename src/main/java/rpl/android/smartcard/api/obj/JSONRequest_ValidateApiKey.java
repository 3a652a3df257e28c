/*
 * Carries an API key as the body of a key validation request.
 */
package rpl.android.smartcard.api.obj;

public class JSONRequest_ValidateApiKey {
    public String ApiKey;
    public JSONRequest_ValidateApiKey(String ApiKey) { this.ApiKey = ApiKey;}
}
