/*
 * Builds a SmartCardAPI for the context and asks it to render a RenderPack, using a CSCSSyncHost
 * made from the base URL and API key. doInBackground only starts this request, and the anonymous
 * IRenderDataEvents callback carries the outcome back into the task's public fields. RenderPack is
 * both the input given to the constructor and the output the host reads afterwards.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderDataResult;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;
import rpl.torlezo.util.MessageListener;

/**
 * Requests a render pack through SmartCardAPI; the host is notified from the API callback, or
 * from onPostExecute when the request could not be started.
 */
public class GetCSCSRenderPackTask extends AsyncTask {    
    public static final String TASKNAME = "GetCSCSRenderPackTask";
    
    private Context context;
    private MessageListener host;    
    
    private String baseUrl;
    private String apiKey;
    
    public rpl.android.smartcard.api.obj.RenderPack RenderPack;

    public boolean Result;
    public String ErrorInfo;
    public Exception Exception;

    /**
     * Set only in the catch. It is written before doInBackground returns, and onPostExecute runs
     * after that, so onPostExecute always sees the final value.
     */
    private boolean startFailed;

    public GetCSCSRenderPackTask(Context ctx, String apiKey, String baseUrl, rpl.android.smartcard.api.obj.RenderPack renderPack) 
    {
    	this.context = ctx;
        this.host = (MessageListener) ctx;
        
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.RenderPack = renderPack;
    }
    
	protected String renderData(String... params) 
	{
        try 
        {
        	// With no pack supplied, a default pack named "CSCS" with a null second argument is
        	// created, so RenderData never receives a null pack.
        	if (RenderPack == null) RenderPack = new rpl.android.smartcard.api.obj.RenderPack("CSCS", null);
        	
			SmartCardAPI api = new SmartCardAPI(context);
	        api.RenderData(new SmartCardAPI.IRenderDataEvents() {
						
						@Override
						public void onPostExecute(
								AsyncTaskResult<RenderDataResult> result) {
							// On error ErrorInfo and Exception are set and the host is notified.
							if (result.getError() != null)
							{
								ErrorInfo = result.getError().getMessage();
								Exception = result.getError();
								host.onMessage(TASKNAME);
							}
							else
							{
								RenderDataResult r = result.getResult();
								// On success RenderPack is replaced by the pack in the result, so
								// the host may read a different object from the one passed to the
								// constructor.
								RenderPack = r.RenderPack;
								host.onMessage(TASKNAME);
							}
						}
						
						@Override
						public void onProgressUpdate(ITaskProgress... progress) {
						}
						
					},
	    			this.RenderPack,
	    			true,
	    			new CSCSSyncHost(baseUrl, apiKey)
	        );

		} 
        catch (Exception ex) 
        {
        	// Only a failure while building the API or starting RenderData lands here. Errors
        	// reported later arrive through the callback instead.
        	Exception = ex;
        	startFailed = true;
		}
        
		return "ok";	

	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		return renderData();
	}

	@Override
	protected void onPostExecute(Object result) {
		// If the request started, the callback notifies the host, so notifying here as well would
		// send TASKNAME twice.
		if (startFailed) host.onMessage(TASKNAME);
	}

}
