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
 * Checks whether the card needs syncing and, if so, fetches the commands to run; a forced check is
 * passed on to the handler.
 */
public class CardInsertedTask extends AsyncTask {
    public static final String TASKNAME = "CardInserted";
    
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
	private Boolean forceSync;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;
    public Boolean SyncNotRequired = false;

    public CardInsertedTask(Context ctx, String userId, String deviceId, byte[] cardSerial, byte[] cardAtr, String issuer, String cardType, String token, String language, NRSmartCardHandler smartCardHandler, Boolean forceSync) 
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
        this.forceSync = forceSync;
    }
    
	protected String syncCard(String... params) 
	{
        try 
        {
			//check the card's current goofy status
			String[] checksums = smartCardHandler.GetTorleZoAppletChecksums(forceSync);
			// A null checksum array forces a full command fetch; otherwise four checksums are
			// sent, so the handler has to return at least four entries.
			if (checksums == null || JSONServices.CheckSyncStatus(
        		context, userId, deviceId, cardAtr, cardSerial, issuer, cardType, 
        		token, checksums[0], checksums[1], checksums[2], checksums[3]).SyncRequired)
        	{		         
                //get card commands to execute
    			Result = JSONServices.CardInserted(context, userId, deviceId, cardAtr, cardSerial, issuer, cardType, token, language); 
			}
			else //no sync required!
			{
				//we'll tell the host!
				SyncNotRequired = true;
				// An empty list keeps Result non-null when nothing needs syncing, and
				// SyncNotRequired tells the host why it is empty.
				Result = new ArrayList<SmartcardCommand>();
			}

		} 
        catch (WebServiceException ex) 
        {
        	// On failure Result keeps its earlier value and only Exception is set.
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
