package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.util.ArrayList;

import rpl.torlezo.model.DenyReason;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Fetches the deny reasons changed since the last update; on failure Result stays null and Exception holds the cause.
 */
public class LoadDenyReasonsTask extends AsyncTask<String, String, String> {

	private MessageListener listener;
	private Context context;
	private String apiToken;
	private String webServiceUrl;

	public static final String TASKNAME = "LoadDenyReasonsTask";

	public ArrayList<DenyReason> Result;
	public WebServiceException Exception;

	public LoadDenyReasonsTask(Context context, String apiToken,
			String webServiceUrl) {
		this.context = context;
		// The context must implement MessageListener or construction fails with
		// ClassCastException.
		listener = (MessageListener) context;
		this.webServiceUrl = webServiceUrl;
		this.apiToken = apiToken;
	}

	protected String loadDenyReasons(String... lastUpdated) {

		DenyReason[] reasons = null;

		try {
			// Only the first argument is used, as the last-updated value passed to the service.
			reasons = JSONServices.ListDenyReasons(this.context, this.apiToken,
					this.webServiceUrl, lastUpdated[0]);
		} catch (WebServiceException e) {
			this.Exception = e;
		}

		// Result is only created when the service returned an array, so a null Result means
		// failure while an empty list means no reasons.
		if (reasons != null) {
			Result = new ArrayList<DenyReason>();

			for (int i = 0; i < reasons.length; i++) {
				Result.add(reasons[i]);
			}
		}
		// The return value is always "ok" whatever happened; callers must check Exception and
		// Result instead.
		return "ok";

	}

	protected void onTaskFinished(String result) {
		listener.onMessage(TASKNAME);
	}

	@Override
	protected String doInBackground(String... args) {

		return loadDenyReasons(args);
	}

	protected void onPostExecute(String result) {

		onTaskFinished(result);
	}
}
