package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Runs a manual card lookup with the search fields given at construction; the Integer parameters
 * passed to execute are ignored.
 */
public class ManualLookupTask extends AsyncTask<Integer, String, String> {
	
	private MessageListener listener;
	private Context context;
	
	private String surname;
	private String firstName;
	private String dateOfBirth;
	private String cardNumber;
	private String registration;
	private String cscsNumber;
	private String issuer;
	
	public static final String TASKNAME = "ManualLookupTask";
	
	public ArrayList<ManualLookupResult> Result;
	public WebServiceException Exception;
	
	/**
	 * The argument order differs from the service call below (issuer comes before registration
	 * here, last there), so keep the two mapped by name, not by position.
	 */
	public ManualLookupTask(Context context, String surname, String firstName, String dateOfBirth, String cardNumber, String issuer, String registration, String cscsNumber)
	{
		// The context must implement MessageListener or this cast throws.
		listener = (MessageListener)context;
		this.context = context;
		this.firstName = firstName;
		this.dateOfBirth = dateOfBirth;
		this.cardNumber = cardNumber;
		this.issuer = issuer;
		this.registration = registration;
		this.cscsNumber = cscsNumber;
		this.surname = surname;
	}
	
    protected String runLookup(Integer... params) {
    			
    		try {
				Result = JSONServices.ManualLookup(context, surname, firstName, dateOfBirth, cardNumber, registration, cscsNumber, issuer);
			} catch (WebServiceException e) {
				 Exception = e;
			}
    		
    		// Always "ok"; a failed lookup leaves Result null and sets Exception.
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
