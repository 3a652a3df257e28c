package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * This asynchronous task is responsible for uploading CSCS competences to the backend web
 * service.
 */
public class UploadCSCSCompetencesTask extends AsyncTask<String, String, String>
{
	public static final String	TASKNAME	= "UploadCSCSCompetencesTask";

	private MessageListener		callback;
	private Context				context;
	private String				apiKey;
	private String				macKey;
	private String				sessionKey;
	private String				userId;

	public WebServiceException	Exception;
	
	public UploadCSCSCompetencesTask(Context context, String userId, String apiKey, String macKey, String sessionKey)
	{
		this.context = context;
		// The context must implement MessageListener; otherwise this cast throws.
		this.callback = (MessageListener) context;
		this.apiKey = apiKey;
		this.sessionKey = sessionKey;
		this.macKey = macKey;
		this.userId = userId;
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			// A WebServiceException is stored in Exception rather than thrown, so the listener
			// must check that field after it is notified.
			JSONServices.UploadCSCSCompetences(context, this.userId, this.apiKey, this.macKey, this.sessionKey);
		}
		catch (WebServiceException e)
		{
			this.Exception = e;
		}

		return "ok";
	}

	@Override
	protected void onPostExecute(String result)
	{
		// The listener is notified whether or not the upload succeeded.
		this.callback.onMessage(TASKNAME);
	}

}
