package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Sends the card's command list to the service and keeps the commands it returns; the host reads
 * Result or Exception after TASKNAME.
 */
public class CSCSProcessResponseTask extends AsyncTask {
    public static final String TASKNAME = "CSCSProcessResponse";
    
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
	private ArrayList<SmartcardCommand> commands;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;

    public CSCSProcessResponseTask(Context ctx, String userId, String deviceId, byte[] cardSerial, byte[] cardAtr, String issuer, String cardType, String token, String language, ArrayList<SmartcardCommand> commands) 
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
        // The list is held by reference, so changes the caller makes before the task runs are what
        // gets sent.
        this.commands = commands;
        this.userId = userId;
    }
    
	protected String processResponse(String... params) 
	{
        try 
        {
			Result = JSONServices.CSCSProcessCommands(context, userId, deviceId, cardSerial, cardAtr, issuer, cardType, token, language, commands);
		} 
        catch (WebServiceException ex) 
        {
        	// On failure Result stays null and the host must check Exception first.
        	Exception = ex;
		}
        
		// The same value is returned whether or not the call succeeded.
		return "ok";	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return processResponse();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
