/*
 * Sends a heartbeat through JSONServices.DoHeartbeat on a background thread and reports completion
 * to the host. doHeartBeat stores the returned HeartBeatInfo in Result, or the WebServiceException
 * in Exception. onPostExecute then passes only TASKNAME to the MessageListener, which reads those
 * public fields.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.HeartBeatInfo;
import rpl.torlezo.web.JSONServices;

public class DoHeartBeatTask extends AsyncTask {    
    public static final String TASKNAME = "DoHeartBeatTask";
    
    private Context context;
    private MessageListener host;    
	private String webServiceUrl;
	private String stationId;
	private String serviceDescription;
	private String readerId;
	private String readerDescription;
	private String userData;
	private String apiToken;
    public HeartBeatInfo Result;
    public WebServiceException Exception;

    public DoHeartBeatTask(Context ctx, String apiToken, String webServiceUrl, String stationId, String serviceDescription, String readerId, String readerDescription, String userData) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.stationId = stationId;
        this.serviceDescription = serviceDescription;
        this.readerId = readerId;
        this.readerDescription = readerDescription;
        this.userData = userData;
        this.apiToken = apiToken;
    }

    protected String doHeartBeat(Integer... params) {

        try {
			Result = JSONServices.DoHeartbeat(context, apiToken, webServiceUrl, stationId, serviceDescription, readerId, readerDescription, userData);
		} catch (WebServiceException ex) {
        	// On failure Result stays null but the host is still notified, so it must check
        	// Exception before using Result.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return doHeartBeat();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
