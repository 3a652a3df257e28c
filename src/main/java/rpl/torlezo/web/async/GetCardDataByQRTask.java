package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;
import android.util.Base64;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CardDataWithQuals;
import rpl.torlezo.web.JSONServices;

/**
 * Fetches a card by its QR code (params[0]) and tells the host "GetCardDataByQR". Result is null
 * when the service knows no such card; a failed call sets Exception instead.
 */
public class GetCardDataByQRTask extends AsyncTask<String, String, String>
{
    public static final String TASKNAME = "GetCardDataByQR";

    private MessageListener callback;
    private Context context;
    private String token;
    private String url;

    /** Read by the hosts to tell a manual lookup from a scan; nothing sets it, so it stays false. */
    public boolean FromManualLookup;

    public String QRCode;
    public CardDataWithQuals Result;
    public WebServiceException Exception;

    public String SerialNumber;
    public String XMLData;
    public byte[] PhotoData;
    public String CompetenceData;

    public GetCardDataByQRTask(Context context, String token, String url)
    {
        this.context = context;
        this.callback = (MessageListener) context;
        this.token = token;
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params)
    {
        QRCode = params[0];
        try
        {
            Result = JSONServices.GetCardDataByQR(context, token, url, QRCode, true);
            if (Result != null)
            {
                SerialNumber = Result.SerialNumber;
                XMLData = Result.CardData;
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
