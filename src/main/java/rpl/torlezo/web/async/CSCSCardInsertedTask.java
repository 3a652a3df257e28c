/*
 * Decides whether an inserted card's CSCS applet needs syncing and, if it does, fetches the smart
 * card commands to run. syncCscsCard reads the applet checksums through the NRSmartCardHandler and
 * asks JSONServices.CSCSCheckSyncStatus about them. It then either loads commands with
 * CSCSCardInserted or sets SyncNotRequired with an empty list. Outcomes stay in public fields, and
 * onPostExecute sends only TASKNAME to the host, which reads those fields.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

public class CSCSCardInsertedTask extends AsyncTask {
    public static final String TASKNAME = "CSCSCardInserted";
    
    private Context context;
    private MessageListener host;    
	private String webServiceUrl;
	private byte[] cardSerial;
	private byte[] cardAtr;
	private String stationId;
	private String readerId;
	private String readerDescription;
	private String mode;
	private String apiToken;
	private NRSmartCardHandler smartCardHandler;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;
    public Boolean SyncNotRequired = false;

    public CSCSCardInsertedTask(Context ctx, String apiToken, String webServiceUrl, byte[] cardSerial, byte[] cardAtr, String stationId, String readerId, String readerDescription, String mode, NRSmartCardHandler smartCardHandler) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.cardSerial = cardSerial;
        this.cardAtr = cardAtr;
        this.stationId = stationId;
        this.readerId = readerId;
        this.readerDescription = readerDescription;
        this.mode = mode;
        this.apiToken = apiToken;
        this.smartCardHandler = smartCardHandler;
    }
    
	protected String syncCscsCard(String... params) 
	{
        try 
        {
			//check the card's current sync status
			String[] checksums = smartCardHandler.GetCSCSAppletChecksums();
			// A null checksum array skips the status check and goes straight to fetching commands.
			// Because || short-circuits, nothing is indexed in that case. A non-null array is read
			// at [0] and [1], so it needs at least two entries.
			if (checksums == null || JSONServices.CSCSCheckSyncStatus(
        		context, apiToken, webServiceUrl, cardAtr, cardSerial, stationId, readerId, 
        		readerDescription, checksums[0], checksums[1]).SyncRequired)
        	{		         
                //get card commands to execute
    			Result = JSONServices.CSCSCardInserted(context, apiToken, webServiceUrl, cardAtr, cardSerial, stationId, readerId, readerDescription, mode); 
			}
			else //no sync required!
			{
				//we'll tell the host!
				SyncNotRequired = true;
				// On the no-sync path Result is an empty list, while after a failure it stays
				// null. With SyncNotRequired true, this lets the host tell "nothing to do" apart
				// from an error.
				Result = new ArrayList<SmartcardCommand>();
			}

		} 
        catch (WebServiceException ex) 
        {
        	// Either service call may throw here; SyncNotRequired then stays false and Result
        	// keeps its earlier value.
        	Exception = ex;
		}
        
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return syncCscsCard();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
