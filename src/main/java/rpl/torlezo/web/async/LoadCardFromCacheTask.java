/*
 * Looks up a cached card by QR code on a background thread, then tells the hosting context that it
 * has finished. doInBackground passes its arguments to loadCardByQr, which keeps the first as
 * QRCode and stores the database lookup in Result. onPostExecute then sends TASKNAME to the
 * context, which was cast to MessageListener in the constructor.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.util.MessageListener;

public class LoadCardFromCacheTask extends AsyncTask<String, String, String>{

	private MessageListener listener;
	private Context context;
	private NetworkRailDatabaseAdapter database;
	
	public static final String TASKNAME = "LoadCardFromCache";
	public static final String  QRMODE  = "QR";
	public static final String NFCMODE = "NFC";
	
	public String Mode;
	public String QRCode;
	public SentinelCard Result;
	public Exception Exception;
	
	public LoadCardFromCacheTask(Context context,  NetworkRailDatabaseAdapter database)
	{
		this.context = context;
		listener = (MessageListener)context;
		this.database = database;
	}
	
	
    protected String loadCardByQr(String... qrCodes) {
    		
    		// Only the first argument is read, so an empty argument array throws here.
    		QRCode = qrCodes[0];
    		Result = this.database.LoadCardQR(QRCode);
    		
    		return null;

	}
    
    protected void onTaskFinished(String result)
    {
    		listener.onMessage(TASKNAME);
    }

	@Override
    protected String doInBackground(String... args) {
		
		return loadCardByQr(args);
	}
	
    protected void onPostExecute(String result) {

        onTaskFinished(result);
    }

}
