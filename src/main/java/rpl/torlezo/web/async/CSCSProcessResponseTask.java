/*
 * Sends a list of SmartcardCommand objects to JSONServices.CSCSProcessCommands, together with the
 * card serial, ATR, station and reader details and mode. It keeps the command list the service
 * returns. The call runs on the background thread inside processResponse, and a
 * WebServiceException is stored rather than thrown. onPostExecute then notifies the host with
 * TASKNAME only, and the host reads Result or Exception.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

public class CSCSProcessResponseTask extends AsyncTask {
    public static final String TASKNAME = "CSCSProcessResponse";
    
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
	private ArrayList<SmartcardCommand> commands;
    public ArrayList<SmartcardCommand> Result;
    public String RawResult;
    public WebServiceException Exception;

    public CSCSProcessResponseTask(Context ctx, String apiToken, String webServiceUrl, byte[] cardSerial, byte[] cardAtr, String stationId, String readerId, String readerDescription, String mode, ArrayList<SmartcardCommand> commands) 
    {
    	this.context = ctx;
        this.host = (MessageListener) ctx;
        this.webServiceUrl = webServiceUrl;
        this.cardSerial = cardSerial;
        this.cardAtr = cardAtr;
        this.stationId = stationId;
        this.readerId = readerId;
        this.readerDescription = readerDescription;
        this.mode = mode;
        // The list is kept by reference and handed to the service call as is; this task makes no
        // copy.
        this.commands = commands;
        this.apiToken = apiToken;
    }
    
	protected String processResponse(String... params) 
	{
        try 
        {
			// This call passes cardSerial before cardAtr, while the CSCSCardInserted call in the
			// insert task passes cardAtr first. Keep each call matched to its own JSONServices
			// signature when editing.
			Result = JSONServices.CSCSProcessCommands(context, apiToken, webServiceUrl, cardSerial, cardAtr, stationId, readerId, readerDescription, mode, commands);
		} 
        catch (WebServiceException ex) 
        {
        	// On failure Result stays null and the host is still notified, so it must check
        	// Exception first.
        	Exception = ex;
		}
        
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
