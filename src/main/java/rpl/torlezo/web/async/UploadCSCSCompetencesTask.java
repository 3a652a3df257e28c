/*
 * Uploads one competences XML string for a sentinel number to the web service on a background
 * thread, then tells the listener context, by task name, that it finished. All inputs come from
 * the constructor, and a WebServiceException is kept in Exception for the listener to read.
 */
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
	private String				webServiceUrl;
	private String				sentinelNumber;
	private String				competencesXml;
	private String				apiToken;

	public WebServiceException	Exception;
	
	public UploadCSCSCompetencesTask(Context context, String apiToken, String webServiceUrl, String sentinelNumber, String competencesXml)
	{
		this.context = context;
		// The context must implement MessageListener, or this cast throws ClassCastException when
		// the task is built.
		this.callback = (MessageListener) context;
		this.webServiceUrl = webServiceUrl;
		this.competencesXml = competencesXml;
		this.sentinelNumber = sentinelNumber;
		this.apiToken = apiToken;
	}

	@Override
	protected String doInBackground(String... params)
	{
		// The execute arguments are ignored.
		try
		{
			JSONServices.UploadCSCSCompetences(context, this.apiToken, this.webServiceUrl, this.sentinelNumber, this.competencesXml);
		}
		catch (WebServiceException e)
		{
			this.Exception = e;
		}

		// onPostExecute never reads this string; the listener can only tell success by Exception
		// still being null.
		return "ok";
	}

	@Override
	protected void onPostExecute(String result)
	{
		this.callback.onMessage(TASKNAME);
	}

}
