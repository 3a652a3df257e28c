/*
 * Uploads the given swipe events one at a time on a background thread, then notifies the listener
 * context by task name. Each swipe the service accepts is flagged on the object and in the
 * database. Afterwards the listener reads Result, ErrorInfo, SwipesUploadedCount and Exception.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;
import rpl.torlezo.web.UploadSwipeResponse;

/**
 * This asynchronous task is responsible for uploading all captured swipe events to the backend
 * service. It marks each successfully uploaded event as uploaded.
 * 
 */
public class UploadSwipeTask extends AsyncTask<String, String, String>
{
	public static final String					TASKNAME	= "UploadSwipeTask";

	private MessageListener						callback;
	private Context								context;
	private String								webServiceUrl;
	private String								readerId;
	private String								apiToken;
	private ArrayList<SwipeEvent>				swipes;
	private NetworkRailDatabaseAdapter			database;
	public boolean								Result;
	public String								ErrorInfo;
	public int									SwipesUploadedCount;
	public Exception							Exception;
	public int									SentinelNo;

	public UploadSwipeTask(Context context, String apiToken, String webServiceUrl, ArrayList<SwipeEvent> swipes, NetworkRailDatabaseAdapter database, String readerId)
	{
		this.context = context;
		this.callback = (MessageListener) context;
		this.webServiceUrl = webServiceUrl;
		this.swipes = swipes;
		this.readerId = readerId;
		this.database = database;
		this.SwipesUploadedCount = 0;
		this.apiToken = apiToken;
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			UploadSwipeResponse r;
			// Any exception ends the loop, so swipes after the failing one are not tried in this
			// run, while those already marked stay marked.
			for (SwipeEvent swipe : swipes)
			{
				r = JSONServices.UploadSwipe(context, this.apiToken, this.webServiceUrl, this.readerId, swipe);
				if (r.Result == true)
				{
					swipe.UpLoadedToServer = true;
					// The database row is marked straight after each accepted upload, so the
					// record survives even if a later swipe fails.
					database.MarkSwipeAsUploaded(swipe.SwipeID);
					this.SwipesUploadedCount++;
				}
				// Overwritten on each pass, so Result and ErrorInfo describe only the last swipe
				// sent; with an empty list they stay false and null. For example, accepted,
				// rejected, accepted gives Result true and SwipesUploadedCount 2.
				this.Result = r.Result;
				this.ErrorInfo = r.ErrorInfo;
			}
			
		}
		catch (Exception e)
		{
			this.Exception = e;
		}

		return "ok";
	}

	@Override
	protected void onPostExecute(String result)
	{
		this.callback.onMessage(TASKNAME);
	}

}
