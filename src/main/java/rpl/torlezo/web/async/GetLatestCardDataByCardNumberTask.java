package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;
import android.util.Base64;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CardDataWithQuals;
import rpl.torlezo.web.JSONServices;

/**
 * Fetches the latest data of a card by its card number (params[0]) and tells the host
 * "GetLatestCardDataByCardNumber". Result is null when the service knows no such card; a failed
 * call sets Exception instead.
 */
public class GetLatestCardDataByCardNumberTask extends AsyncTask<String, String, String>
{
    public static final String TASKNAME = "GetLatestCardDataByCardNumber";

    private MessageListener callback;
    private Context context;
    private String token;
    private String url;

    /** Set by the caller when the card number came from a manual lookup. */
    public boolean FromManualLookup;

    public CardDataWithQuals Result;
    public WebServiceException Exception;

    public String SerialNumber;
    public String CardType;
    public String XMLData;
    public String CSCSXMLData;
    public byte[] PhotoData;
    public String CompetenceData;

    public GetLatestCardDataByCardNumberTask(Context context, String token, String url)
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
            Result = JSONServices.GetLatestCardDataByCardNumber(context, token, url, params[0], true);
            if (Result != null)
            {
                SerialNumber = Result.SerialNumber;
                CardType = Result.CardType;
                XMLData = Result.CardData;
                CSCSXMLData = Result.CSCSCardData;
                PhotoData = Result.Photo == null ? null : Base64.decode(Result.Photo, Base64.DEFAULT);
                CompetenceData = Result.CompetenceData;
            }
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
