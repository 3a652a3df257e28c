/*
 * Reads a card's serial, historical bytes and last-updated value over NFC, then works out its card
 * type and, when it can, the status of the primary applet's datastores. The work runs in
 * doInBackground through readCard, which reuses a session from the params or opens one from the
 * intent's tag. The card type comes from the given metadata or, if none is given, from the first
 * configured type whose primary applet can be selected. Progress messages and the final
 * AsyncTaskResult go to the listener on the UI thread.
 */
package rpl.android.smartcard.api.async;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.util.List;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.QuickReadTaskParams;
import rpl.android.smartcard.api.obj.QuickReadTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class QuickReadTask extends AsyncTask<QuickReadTaskParams, ITaskProgress, AsyncTaskResult<QuickReadTaskResult>> {

	private IQuickReadCardTaskEvents listener;
	
	public QuickReadTask(IQuickReadCardTaskEvents listener){
		this.listener = listener;
	}
	
	/**
	 * Only the first params entry is read. Card-model failures come back as a CardException inside
	 * the result; other exceptions are not caught here.
	 */
	protected AsyncTaskResult<QuickReadTaskResult> readCard(QuickReadTaskParams... params) {
		Intent cardIntent = params[0].intent;
		IMetadata metadata = params[0].metadata;
		List<IMetadata> metadataCollection = params[0].metadataCollection;
		QuickReadTaskResult result = new QuickReadTaskResult();
		
		SmartCardSession session = params[0].session;
		
		// When the params carry no session, one is built from the NFC tag in the intent, so the
		// intent must then hold an IsoDep-capable tag.
		if(session == null){
			Tag androidCard = cardIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			IsoDep cardObj = IsoDep.get(androidCard);
			session = new SmartCardSession(cardObj);
		}		
	
		try{
			if(!session.checkConnected()){				
				publishProgress(new TaskProgress("Connecting..."));	
				session.connect();
			}
			publishProgress(new TaskProgress("Resetting..."));
			boolean resetOK = session.resetCard();
			publishProgress(new TaskProgress("Reading card serial..."));		
			session.readCardInfo();
			result.Serial = session.getSerialNumber();
			result.ATR = session.getHistoricalBytes();
			result.LastUpdated = session.getLastUpdated();
			// If the reset fails, the task still succeeds, but the result carries only the serial,
			// ATR and last-updated values, with no metadata or datastores.
			if(resetOK){
				
				/* identify the card type */
				
				if( metadata == null) {
					/* none has been sent in so try to select the primary applet of each configured card type */
					if(metadataCollection != null){
						// Types without a primary applet are skipped. The first type whose applet
						// selects wins, so the list order decides when more than one would match.
						for(IMetadata md: metadataCollection){
							if(md.PrimaryAppletMetadata() == null) continue;
							if(session.selectApplet(md.PrimaryAppletMetadata())){
								metadata = md;
								break;
							}
						}
					}
					else{
						throw new CardException("No card types configured");
					}
					if(metadata == null){
						/* the applet was not selected so must not be a known card type*/
						throw new CardException("Unrecognised card type");
					}
				}
				
				result.Metadata = metadata;
				
				/* the card type is known, it needs primary metadata configured to read the card */
				
				if(metadata.PrimaryAppletMetadata() == null){
					throw new CardException("No primary applet specified");
				}
				/* this is set so select it */
				publishProgress(new TaskProgress("Selecting primary applet..."));							
				// This runs for both a passed-in type and a detected one, so a detected type has
				// its applet selected a second time.
				if(!session.selectApplet(metadata.PrimaryAppletMetadata())){
					throw new CardException("Unrecognised card type");
				}
				/* now authenticate the applet; the datastores are only read when it succeeds */
				publishProgress(new TaskProgress("Authenticating primary applet..."));
				if(session.authenticate(metadata.PrimaryAppletMetadata())){
					publishProgress(new TaskProgress("Reading primary applet datastores..."));
					// A failed authentication is not an error; DataStores then keeps the result
					// object's default.
					result.DataStores = session.readDataStoreStatus(metadata.PrimaryAppletMetadata());
				}
			}
						
			AsyncTaskResult<QuickReadTaskResult> asyncResult = new AsyncTaskResult<QuickReadTaskResult>(result);
			return asyncResult;
		}
		catch(CardException ce){
			AsyncTaskResult<QuickReadTaskResult> asyncResult = new AsyncTaskResult<QuickReadTaskResult>(ce);
			return asyncResult;
		}
	}
	
	protected void deliverResult(AsyncTaskResult<QuickReadTaskResult> result){
		listener.onPostExecute(result);
	}
	
	protected void deliverProgress(ITaskProgress... progress){
		listener.onProgressUpdate(progress);
	}
	
	@Override
	protected AsyncTaskResult<QuickReadTaskResult> doInBackground(QuickReadTaskParams... params) {
		return this.readCard(params);
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<QuickReadTaskResult> result) {
		deliverResult(result);
	}
	
	@Override
	protected void onProgressUpdate(ITaskProgress... progress) {
		deliverProgress(progress);
	    
	}
	
	public interface IQuickReadCardTaskEvents {
		void onPostExecute(AsyncTaskResult<QuickReadTaskResult> result);
		void onProgressUpdate(ITaskProgress... progress);
	}

}
