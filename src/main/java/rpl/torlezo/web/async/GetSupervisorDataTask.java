package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.model.SupervisorData;
import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;

/**
 * Downloads the projects, sites, zones and competences of the supervisor whose card serial (hex,
 * params[0]) is given, and tells the host "GetSupervisorData". It only fetches; the host stores
 * Result. No last-download date is sent, so the service returns everything.
 */
public class GetSupervisorDataTask extends AsyncTask<String, String, String>
{
    public static final String TASKNAME = "GetSupervisorData";

    private MessageListener callback;
    private Context context;
    private String token;
    private String url;

    public SupervisorData Result;
    public WebServiceException Exception;

    public GetSupervisorDataTask(Context context, String token, String url)
    {
        this.context = context;
        this.callback = (MessageListener) context;
        this.token = token;
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            Result = JSONServices.GetSupervisorData(context, token, url, HexCodec.hexToBytes(params[0]), null);
        }
        catch (WebServiceException e)
        {
            Exception = e;
        }
        return "ok";
    }

    @Override
    protected void onPostExecute(String result)
    {
        callback.onMessage(TASKNAME);
    }
}
