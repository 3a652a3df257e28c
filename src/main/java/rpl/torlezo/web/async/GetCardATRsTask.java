/*
 * Fetches a list of ATR byte arrays from JSONServices.GetATRS on a background thread and then
 * notifies the host by TASKNAME. fetchAtrs keeps the list in Result, or the WebServiceException in
 * Exception, and the host reads those public fields after onMessage.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

public class GetCardATRsTask extends AsyncTask {    
    public static final String TASKNAME = "GetCardATRsTask";
    
    private Context context;
    private MessageListener host;    
	private String webServiceUrl;
	private String apiToken;
    public ArrayList<byte[]> Result;
    public WebServiceException Exception;

    public GetCardATRsTask(Context ctx, String apiToken, String webServiceUrl) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.apiToken = apiToken;
    }

    protected String fetchAtrs(Integer... params) {
        try {
			Result = JSONServices.GetATRS(context, apiToken, webServiceUrl);
		} catch (WebServiceException ex) {
        	// On failure Result stays null but the host is still notified, so it should check
        	// Exception first.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return fetchAtrs();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
