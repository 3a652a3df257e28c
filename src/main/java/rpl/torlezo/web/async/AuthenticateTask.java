/*
 * Runs ServiceAuthenticator.Authenticate on a background thread and then tells the host that it
 * finished. doInBackground calls authenticate, which stores the service reply in Result or a
 * WebServiceException in Exception. onPostExecute then calls notifyHost, which passes only
 * TASKNAME to the MessageListener, so the host must read Result and Exception from the task
 * itself.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;
import android.rpl.webserviceauthentication.ServiceAuthenticator;

import rpl.torlezo.util.MessageListener;

public class AuthenticateTask extends AsyncTask {    
    public static final String TASKNAME = "AuthenticateTask";
    
    private Context context;
    private MessageListener host;    
    
    private String serviceBaseUrl;
    
    public byte[] SerialNumberBytes;
    public String IdentifierType;
    public String Identifier;

    public String Result;
    public WebServiceException Exception;

    public AuthenticateTask(Context ctx, String serviceBaseUrl, String idType, String id) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException when
        // the task is constructed.
        this.host = (MessageListener) ctx;
        
        this.serviceBaseUrl = serviceBaseUrl;
        this.IdentifierType = idType;
        this.Identifier = id;
    }
    
	protected String authenticate(Integer... params) {

        try 
        {
        	//Do authentication here.
        	Result = ServiceAuthenticator.Authenticate(serviceBaseUrl, IdentifierType, Identifier);        	
        } 
        catch (WebServiceException ex) 
        {
        	// The failure is stored rather than rethrown, so the host is still notified; Result
        	// then stays null on a fresh task.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return authenticate();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
