/*
 * Runs the card-insert sync check on a background thread and leaves the outcome in public fields
 * for the host. syncCard reads four checksums and sends them to JSONServices.CheckSyncStatus. It
 * then either loads commands with CardInserted or sets SyncNotRequired and an empty Result.
 * onPostExecute passes only TASKNAME to the MessageListener.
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

/**
 * Checks whether the card needs syncing and, if so, fetches the commands to run; useCscsApplet
 * picks the applet whose checksums the handler reads.
 */
public class CardInsertedTask extends AsyncTask {
    public static final String TASKNAME = "CardInserted";
    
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
	private Boolean useCscsApplet;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;
    /**
     * Starts false and becomes true only on the no-sync path. There Result is an empty list, while
     * after a failure Result stays null.
     */
    public Boolean SyncNotRequired = false;

    public CardInsertedTask(Context ctx, String apiToken, String webServiceUrl, byte[] cardSerial, byte[] cardAtr, String stationId, String readerId, String readerDescription, String mode, NRSmartCardHandler smartCardHandler, Boolean useCscsApplet) 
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
        this.useCscsApplet = useCscsApplet;
    }
    
	protected String syncCard(String... params) 
	{
        try 
        {
			//check the card's current sync status
			String[] checksums = smartCardHandler.GetTorleZoAppletChecksums(useCscsApplet);
			// A null checksum array skips the status check and fetches commands directly, and the
			// short-circuit means nothing is indexed. A non-null array is read at [0] through [3],
			// so it needs at least four entries.
			if (checksums == null || JSONServices.CheckSyncStatus(
        		context, apiToken, webServiceUrl, cardAtr, cardSerial, stationId, readerId, 
        		readerDescription, checksums[0], checksums[1], checksums[2], checksums[3]).SyncRequired)
        	{		         
                //get card commands to execute
    			Result = JSONServices.CardInserted(context, apiToken, webServiceUrl, cardAtr, cardSerial, stationId, readerId, readerDescription, mode); 
			}
			else //no sync required!
			{
				//we'll tell the host!
				SyncNotRequired = true;
				// An empty list rather than null, so a host iterating Result needs no null check
				// on this path.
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
		return syncCard();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
