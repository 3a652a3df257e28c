/*
 * Runs a manual card search against the web service off the UI thread, using search terms fixed in
 * the constructor, then notifies the hosting context. runLookup does not read the Integer
 * arguments given to execute. It calls JSONServices.ManualLookup and either fills Result or, on a
 * WebServiceException, stores the cause in Exception. onPostExecute sends TASKNAME through the
 * listener so the context can read both fields.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

public class ManualLookupTask extends AsyncTask<Integer, String, String> {
	
	private MessageListener listener;
	private Context context;
	
	private String apiToken;
	private String webServiceUrl;
	private String initial;
	private String surname;
	private String sentinelNumber;
	private String dateOfBirth;
	private String uniqueRef;
	
	public static final String TASKNAME = "ManualLookupTask";
	
	public ArrayList<ManualLookupResult> Result;
	public WebServiceException Exception;
	
	/**
	 * The argument order differs from the service call below (uniqueRef comes before sentinelNumber
	 * here, last there), so keep the two mapped by name, not by position.
	 */
	public ManualLookupTask(Context context, String apiToken, String webServiceUrl, String initial, String surname, String uniqueRef, String sentinelNumber, String dateOfBirth)
	{
		// The context must implement MessageListener, or this cast throws ClassCastException when
		// the task is built.
		listener = (MessageListener)context;
		this.context = context;
		this.webServiceUrl = webServiceUrl;
		this.initial = initial;
		this.surname = surname;
		this.uniqueRef = uniqueRef;
		this.sentinelNumber = sentinelNumber;
		this.dateOfBirth = dateOfBirth;
		this.apiToken = apiToken;
	}
	
    protected String runLookup(Integer... params) {
    			
    		try {
				Result = JSONServices.ManualLookup(context, apiToken, webServiceUrl, initial, surname, sentinelNumber, dateOfBirth, uniqueRef);
			} catch (WebServiceException e) {
				 Exception = e;
			}
    		
    		// The same string is returned whether or not the call failed, so callers test
    		// Exception rather than this value.
    		return "ok";

	}
    
    protected void onTaskFinished(String result)
    {
    		listener.onMessage(TASKNAME);
    }

	@Override
    protected String doInBackground(Integer... args) {
		
		return runLookup(args);
	}
	
    protected void onPostExecute(String result) {

        onTaskFinished(result);
    }

}
