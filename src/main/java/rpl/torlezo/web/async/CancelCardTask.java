/*
 * Wraps a card-cancel step in an AsyncTask that reports back to the host by TASKNAME.
 * doInBackground calls cancelCard, which returns "ok" directly. onPostExecute then passes TASKNAME
 * to the MessageListener, and the host reads the task's public fields.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CancelCardInfo;

public class CancelCardTask extends AsyncTask {
    public static final String TASKNAME = "CancelCard";
    
    private Context context;
    private MessageListener host;    
	private String webServiceUrl;
	private byte[] cardSerial;
	private String apiToken;
    public CancelCardInfo Result;
    public String RawResult;
    public WebServiceException Exception;

    public CancelCardTask(Context ctx, String apiToken, String webServiceUrl, byte[] cardSerial) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.cardSerial = cardSerial;
        this.apiToken = apiToken;
    }
    
	protected String cancelCard(String... params) 
	{
		// This value is handed to onPostExecute and then to notifyHost, which does not use it.
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return cancelCard();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
