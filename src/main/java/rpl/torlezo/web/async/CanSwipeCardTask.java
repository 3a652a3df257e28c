package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CanSwipeCardResponse;
import rpl.torlezo.web.JSONServices;

/**
 * Asks the service whether the card may be swiped and copies the answer into public fields for the
 * host.
 */
public class CanSwipeCardTask extends AsyncTask {    
    public static final String TASKNAME = "CanSwipeCardTask";
    
    private Context context;
    private MessageListener host;    
	private String deviceId;
	private String cardSerial;
	private String cardAtr;
	private String sessionToken;
	private String merchantId;
	private String terminalId;
	private String userId;
	private double latitude;
	private double longitude;
	
    public boolean Result;
    public String ErrorInfo;
    public int SentinelNo;
    public WebServiceException Exception;

    public CanSwipeCardTask(Context ctx, 
    		String userId, String deviceId, String cardSerial, String cardAtr, double latitude, double longitude, String merchantId, String terminalId, String sessionToken) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws.
        this.host = (MessageListener) ctx;
        this.deviceId = deviceId;
        this.cardSerial = cardSerial;
        this.cardAtr = cardAtr;
        this.merchantId = merchantId;
        this.terminalId = terminalId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sessionToken = sessionToken;
        this.userId = userId;
    }
    
	protected String checkCanSwipe(String... params) 
	{
        try 
        {
			//ask the service whether the card may be swiped
        	CanSwipeCardResponse canSwipeResponse = JSONServices.CanSwipeCard(context, userId, deviceId, cardSerial, cardAtr, latitude, longitude, merchantId, terminalId); 
			// These three fields are set together only on success; after a failure they keep their
			// defaults of false, null and 0.
			Result = canSwipeResponse.Result;
			ErrorInfo = canSwipeResponse.ErrorInfo;
			SentinelNo = canSwipeResponse.SentinelNumber;
		} 
        catch (WebServiceException ex) 
        {
        	// The host needs to check Exception before it reads Result, because false alone does
        	// not show whether the call failed.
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
