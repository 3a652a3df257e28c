/*
 * Asks the service through JSONServices.CanSwipeCard whether a card serial may be swiped at a
 * given controller, location, reader and sponsor. It copies the answer into public fields.
 * checkCanSwipe runs on the background thread and unpacks the CanSwipeCardResponse into Result,
 * ErrorInfo and SentinelNo, or stores a WebServiceException. onPostExecute then notifies the host
 * with TASKNAME only.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CanSwipeCardResponse;
import rpl.torlezo.web.JSONServices;

public class CanSwipeCardTask extends AsyncTask {    
    public static final String TASKNAME = "CanSwipeCardTask";
    
    private Context context;
    private MessageListener host;    
	private String webServiceUrl;
	private String cardSerial;
	private String controllerSerialNumber;
	private String sentinelNumber;
	private String readerId;
	private String sponsorId;
	private String apiToken;
	private double latitude;
	private double longitude;
	
    public boolean Result;
    public String ErrorInfo;
    public int SentinelNo;
    public WebServiceException Exception;

    public CanSwipeCardTask(Context ctx, 
    		String apiToken, String webServiceUrl, String cardSerial, String controllerSerialNumber, double latitude, double longitude, String readerId, String sponsorId, String sentinelNumber) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.cardSerial = cardSerial;
        this.controllerSerialNumber = controllerSerialNumber;
        this.readerId = readerId;
        this.sponsorId = sponsorId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sentinelNumber = sentinelNumber;
        this.apiToken = apiToken;
    }
    
	protected String checkCanSwipe(String... params) 
	{
        try 
        {
			//ask the service whether the card may be swiped
        	CanSwipeCardResponse canSwipeResponse = JSONServices.CanSwipeCard(context, apiToken, webServiceUrl, cardSerial, controllerSerialNumber, latitude, longitude, readerId, sponsorId); 
			// All three fields come from the same response object, so after a successful call they
			// always describe one reply.
			Result = canSwipeResponse.Result;
			ErrorInfo = canSwipeResponse.ErrorInfo;
			SentinelNo = canSwipeResponse.SentinelNumber;
		} 
        catch (WebServiceException ex) 
        {
        	// On failure Result keeps its default false and SentinelNo stays 0. The host should
        	// check Exception before treating false as a refusal.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return checkCanSwipe();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
