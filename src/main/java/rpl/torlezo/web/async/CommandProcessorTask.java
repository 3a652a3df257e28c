/*
 * Runs a list of SmartcardCommand objects against the card through
 * CommandProcessor.ProcessCommands on a background thread. processCommands records the boolean
 * outcome in Success, exposes the same list as Result only when Success is true, and stores any
 * SmartCardException. onPostExecute then notifies the host with TASKNAME.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import rpl.torlezo.smartcard.CommandProcessor;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SmartCardException;
import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;

public class CommandProcessorTask extends AsyncTask {    
    public static final String TASKNAME = "CommandProcessor";
    
    private MessageListener host;    
    
    private ArrayList<SmartcardCommand> commands;
    private NRSmartCardHandler smartCardHandler;
    /**
     * Stored from the constructor and not read inside this task; it is public so the host can read
     * it together with the result.
     */
    public Boolean IsCSCS;

    public ArrayList<SmartcardCommand> Result;
    public boolean Success;
    public SmartCardException Exception;
	
    public CommandProcessorTask(Context ctx, ArrayList<SmartcardCommand> commands, NRSmartCardHandler smartCardHandler, Boolean isCSCS) {
    	this.host = (MessageListener) ctx;
    	this.commands= commands;
    	this.smartCardHandler = smartCardHandler;
    	this.IsCSCS = isCSCS;
    }
    
	protected String processCommands(String... params) {

        try 
        {
        	//Run the commands against the card.
        	Success = CommandProcessor.ProcessCommands(commands, smartCardHandler);
            // Result is the very list passed in, so it carries any changes ProcessCommands made to
            // its elements. When Success is false, Result stays null.
            if (Success) this.Result = commands;
        } 
        catch (SmartCardException ex) 
        {
        	Exception = ex;
		}
        
		// Returns null, unlike the "ok" of the web tasks. onPostExecute casts it to String, which
		// is allowed for null, and notifyHost ignores it.
		return null;	

	}

	protected void notifyHost(String result) {
		host.onMessage(TASKNAME);
    }

	@Override
	protected Object doInBackground(Object[] arg0) {
		return processCommands();
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHost ((String)result);
	}

}
