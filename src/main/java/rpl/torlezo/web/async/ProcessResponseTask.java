package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Sends the card challenge, card response and the last command set to the service and receives the
 * next smartcard commands in Result.
 */
public class ProcessResponseTask extends AsyncTask<String, String, String> {

	private MessageListener listener;
	private Context context;
	private String userName;
	private String password;
	private byte[] cardChallenge;
	private byte[] cardResponse;
	private String sessionId;
	private String deviceId;
	private String nonce;
	private String commandSet;
	private ArrayList<SmartcardCommand> commands;

	public static final String TASKNAME = "ProcessResponse";

	public ArrayList<SmartcardCommand> Result;
	public WebServiceException Exception;

	public String RawResult;

	public ProcessResponseTask(Context context, String userName,
			String password, byte[] cardChallenge, byte[] cardResponse,
			String sessionId, String deviceId, String nonce, String commandSet,
			ArrayList<SmartcardCommand> commands) {
		this.context = context;
		// The context must implement MessageListener or construction fails with
		// ClassCastException.
		listener = (MessageListener) context;
		this.password = password;
		this.cardChallenge = cardChallenge;
		this.cardResponse = cardResponse;
		this.sessionId = sessionId;
		this.deviceId = deviceId;
		this.nonce = nonce;
		this.commandSet = commandSet;
		this.commands = commands;
		this.userName = userName;
	}

	/**
	 * The execute arguments are ignored; all inputs come from the constructor.
	 */
	protected String processCommands(String... args) {

		try {
			Result = JSONServices.ProcessCommands(this.context, userName,
					password, cardChallenge, cardResponse, sessionId, deviceId,
					nonce, commandSet, commands);
		} catch (WebServiceException e) {
			this.Exception = e;
		}

		// Always "ok"; on a WebServiceException Result stays null and Exception is set, so the
		// listener must check both.
		return "ok";

	}

	protected void onTaskFinished(String result) {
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
