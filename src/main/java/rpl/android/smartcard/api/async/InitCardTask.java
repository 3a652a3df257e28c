/*
 * Makes a first contact with an NFC smart card off the UI thread and hands the outcome to a
 * listener. doInBackground builds a session from the IsoDep tag in the launching intent, connects
 * if needed, resets the card and reads its serial number and historical bytes into a new Node.
 * Progress texts and the final AsyncTaskResult reach the listener through AsyncTask's UI-thread
 * callbacks.
 */
package rpl.android.smartcard.api.async;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;

public class InitCardTask extends AsyncTask<InitCardTaskParams, TaskProgress, AsyncTaskResult<InitCardTaskResult>> {

	/**
	 * Receives both the progress and the result callbacks, so it must be non-null by the time the
	 * task runs.
	 */
	private IInitCardTaskEvents listener = null;
	
	public InitCardTask(IInitCardTaskEvents listener){
		this.listener = listener;
	}
	
	/**
	 * Only the first params entry is used. Any exception, including one from connect or reset, is
	 * wrapped in a CardException and returned inside the result rather than thrown, so the
	 * listener gets either card data or an error.
	 */
	protected AsyncTaskResult<InitCardTaskResult> readCard(InitCardTaskParams... params) {
		InitCardTaskResult result = new InitCardTaskResult();
		Intent cardIntent = params[0].intent;
		Tag androidCard = cardIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep cardObj = IsoDep.get(androidCard);
		SmartCardSession session = new SmartCardSession(cardObj);
		try{
			if(!session.checkConnected()){
				// Connecting is skipped when the session already reports a connection.
				publishProgress(new TaskProgress("Connecting.\n\nPlease wait..."));
				session.connect();
			}
			publishProgress(new TaskProgress("Resetting.\n\nPlease wait..."));
			session.resetCard();
			publishProgress(new TaskProgress("Reading card serial.\n\nPlease wait..."));
			session.readCardInfo();
			Node card = new Node();
			card.serialNumber = session.getSerialNumber();
			card.historicalBytes = session.getHistoricalBytes();
			result.CardData = card;
			AsyncTaskResult<InitCardTaskResult> asyncResult = new AsyncTaskResult<InitCardTaskResult>(result);
			return asyncResult;
		}
		catch(Exception e){
			CardException ce = new CardException(e);
			AsyncTaskResult<InitCardTaskResult> asyncResult = new AsyncTaskResult<InitCardTaskResult>(ce);
			return asyncResult;
		}
	}
	
	protected void deliverResult(AsyncTaskResult<InitCardTaskResult> result){
		listener.onPostExecute(result);
	}
	
	protected void deliverProgress(TaskProgress... progress){
		listener.onProgressUpdate(progress);
	}
	
	@Override
	protected AsyncTaskResult<InitCardTaskResult> doInBackground(InitCardTaskParams... params) {
		return this.readCard(params);
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<InitCardTaskResult> result) {
		deliverResult(result);
	}
	
	@Override
	protected void onProgressUpdate(TaskProgress... progress) {
		deliverProgress(progress);
	    
	}
	
	public interface IInitCardTaskEvents {
		void onPostExecute(AsyncTaskResult<InitCardTaskResult> result);
		void onProgressUpdate(TaskProgress... progress);
	}

}
