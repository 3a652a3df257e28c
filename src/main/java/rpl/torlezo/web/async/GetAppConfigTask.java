/*
 * Fetches the app configuration from the sync service on a background thread. fetchAppConfig
 * builds the endpoint, calls JSONServices.GetAppConfig with CONFIGCODE, and keeps a non-null
 * response in Result. onPostExecute then notifies the host with TASKNAME, and the host reads
 * Result or Exception.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.GetAppConfigResponse;
import rpl.torlezo.web.JSONServices;

public class GetAppConfigTask extends AsyncTask {    
    public static final String TASKNAME = "ConfigureAppByQR";
    
    private Context context;
    private MessageListener host;    
    
    private String serverBaseUrl;
    private String apiToken;

    public GetAppConfigResponse Result;
    public String RawResult;
    public Exception Exception;

    public static final String SYNCSERVICENAME = "/sync/serviceApi";	
    public static final String CONFIGCODE = "YOUR_CONFIG_CODE";	

    public GetAppConfigTask(Context ctx, String apiToken, String srvBaseUrl) 
    {
    	this.context = ctx;
        this.host = (MessageListener) ctx;
        
        this.serverBaseUrl = srvBaseUrl;
        this.apiToken = apiToken;
    }
    
	protected String fetchAppConfig(String... params) 
	{
        try 
        {
			// The endpoint is plain concatenation: a base URL of "host" becomes
			// "host/sync/serviceApi". A base that already ends in a slash produces
			// "host//sync/serviceApi".
			GetAppConfigResponse response = JSONServices.GetAppConfig(context, apiToken, serverBaseUrl + SYNCSERVICENAME, CONFIGCODE);
			// A null response leaves both Result and Exception null, so the host receives neither
			// a config nor an error.
			if (response != null)
			   Result = response;
		} 
        catch (Exception ex) 
        {
        	// Catches every Exception, not only web service ones, so a runtime failure inside
        	// GetAppConfig still ends in a host notification.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return fetchAppConfig();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
