package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.FatigueInformation;
import rpl.torlezo.web.JSONServices;

/**
 * Fetches the fatigue information of one card and tells the host "GetIndividualFatigueInformation";
 * on failure Result stays null.
 */
public class GetIndividualFatigueInformationTask extends AsyncTask<String, String, String>
{
    public static final String TASKNAME = "GetIndividualFatigueInformation";

    private MessageListener callback;
    private Context context;
    private String token;
    private String url;
    private String serialNumber;

    public FatigueInformation Result;

    public GetIndividualFatigueInformationTask(Context context, String token, String url, String serialNumber)
    {
        this.context = context;
        this.callback = (MessageListener) context;
        this.token = token;
        this.url = url;
        this.serialNumber = serialNumber;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            Result = JSONServices.GetIndividualFatigueInformation(context, token, url, serialNumber);
        }
        catch (WebServiceException e)
        {
            // Result stays null.
        }
        return "ok";
    }

    @Override
    protected void onPostExecute(String result)
    {
        callback.onMessage(TASKNAME);
    }
}
