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
 * Decides whether the card needs syncing and, if it does, fetches the commands to run on it; the
 * result is read from public fields after TASKNAME is delivered.
 */
public class CSCSCardInsertedTask extends AsyncTask {
    public static final String TASKNAME = "CSCSCardInserted";
    
    private Context context;
    private MessageListener host;    
	private String deviceId;
	private byte[] cardSerial;
	private byte[] cardAtr;
	private String issuer;
	private String cardType;
	private String token;
	private String language;
	private String userId;
	private NRSmartCardHandler smartCardHandler;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;
    public Boolean SyncNotRequired = false;

    public CSCSCardInsertedTask(Context ctx, String userId, String deviceId, byte[] cardSerial, byte[] cardAtr, String issuer, String cardType, String token, String language, NRSmartCardHandler smartCardHandler) 
    {
    	this.context = ctx;
        // The context must implement MessageListener, or this cast throws.
        this.host = (MessageListener) ctx;
        this.deviceId = deviceId;
        this.cardSerial = cardSerial;
        this.cardAtr = cardAtr;
        this.issuer = issuer;
        this.cardType = cardType;
        this.token = token;
        this.language = language;
        this.userId = userId;
        this.smartCardHandler = smartCardHandler;
    }
    
	protected String syncCscsCard(String... params) 
	{
        try 
        {
			//check the card's current goofy status
			String[] checksums = smartCardHandler.GetCSCSAppletChecksums();
			// A null checksum array skips the status check and forces a full command fetch;
			// otherwise only the first two checksums are sent.
			if (checksums == null || JSONServices.CSCSCheckSyncStatus(
        		context, userId, deviceId, cardAtr, cardSerial, issuer, cardType, 
        		token, checksums[0], checksums[1]).SyncRequired)
        	{		         
                //get card commands to execute
    			Result = JSONServices.CSCSCardInserted(context, userId, deviceId, cardAtr, cardSerial, issuer, cardType, token, language); 
			}
			else //no sync required!
			{
				//we'll tell the host!
				SyncNotRequired = true;
				// An empty list, not null, so the host can iterate Result without a null check
				// when no sync is needed.
				Result = new ArrayList<SmartcardCommand>();
			}

		} 
        catch (WebServiceException ex) 
        {
        	// On failure Result keeps whatever value it had before and Exception is set.
        	Exception = ex;
		}
        
		// The same value is returned whatever happened; the host must inspect Exception and
		// Result.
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
