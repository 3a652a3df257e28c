/*
 * Stands in for the maker's in-house authentication library (android.rpl.webserviceauthentication,
 * not available here): only the call the app makes. The real endpoint is unknown; this one POSTs
 * {"IdentifierType","Identifier"} to <serviceBaseUrl>/general/authenticate and takes the reply, plain
 * text or a JSON string, as the API token.
 */
package android.rpl.webserviceauthentication;

import android.rpl.webservice.WebServiceClient;
import android.rpl.webservice.WebServiceException;

import com.google.gson.Gson;

public class ServiceAuthenticator
{
    private static class AuthenticateParameters
    {
        String IdentifierType;
        String Identifier;
    }

    public static String Authenticate(String serviceBaseUrl, String identifierType, String identifier) throws WebServiceException
    {
        AuthenticateParameters params = new AuthenticateParameters();
        params.IdentifierType = identifierType;
        params.Identifier = identifier;
        String text = ((String) new WebServiceClient().send(serviceBaseUrl + "/general/authenticate", params, null, true, null)).trim();
        if (text.startsWith("\""))
            return new Gson().fromJson(text, String.class);
        return text.isEmpty() || text.equals("null") ? null : text;
    }
}
