/*
 * Performs one exchange with the web service on a background thread, then notifies the hosting
 * context. The constructor captures all request data, and processCommands does not read the
 * arguments given to execute. onPostExecute sends TASKNAME to the context, which was cast to
 * MessageListener, so the context can then read Result or Exception.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Sends the card's ATR and serial number, the station and reader and the card's responses to the
 * service and receives the next smartcard commands in Result.
 */
public class ProcessResponseTask extends AsyncTask<String, String, String> {

	private MessageListener listener;
	private Context context;
	private String apiToken;
	private String webServiceUrl;
	private byte[] atr;
	private byte[] serialNumber;
	private String stationId;
	private String readerId;
	private String readerDescription;
	private String mode;
	private ArrayList<SmartcardCommand> commands;

	public static final String TASKNAME = "ProcessResponse";

	public ArrayList<SmartcardCommand> Result;
	public WebServiceException Exception;

	public String RawResult;

	public ProcessResponseTask(Context context, String apiToken,
			String webServiceUrl, byte[] atr, byte[] serialNumber,
			String stationId, String readerId, String readerDescription, String mode,
			ArrayList<SmartcardCommand> commands) {
		this.context = context;
		listener = (MessageListener) context;
		this.webServiceUrl = webServiceUrl;
		this.atr = atr;
		this.serialNumber = serialNumber;
		this.stationId = stationId;
		this.readerId = readerId;
		this.readerDescription = readerDescription;
		this.mode = mode;
		this.commands = commands;
		this.apiToken = apiToken;
	}

	protected String processCommands(String... args) {

		try {
			// On a WebServiceException the assignment is skipped, so Result keeps its earlier
			// value (null for a new task) and Exception holds the cause.
			Result = JSONServices.ProcessCommands(this.context, apiToken,
					webServiceUrl, atr, serialNumber, stationId, readerId,
					readerDescription, mode, commands);
		} catch (WebServiceException e) {
			this.Exception = e;
		}

		// The same string is returned whether or not the call failed, so it carries no status.
		return "ok";

	}

	protected void onTaskFinished(String result) {
		// Runs on the UI thread after doInBackground, so the listener can read the public fields
		// set in the background.
		listener.onMessage(TASKNAME);
	}

	@Override
	protected String doInBackground(String... args) {

		return processCommands(args);
	}

	protected void onPostExecute(String result) {

		onTaskFinished(result);
	}
}
