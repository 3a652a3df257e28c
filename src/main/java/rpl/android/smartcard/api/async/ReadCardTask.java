package rpl.android.smartcard.api.async;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.FileInfo;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Reads an NFC smart card in the background and reports the outcome through the listener. The
 * result holds either a ReadCardTaskResult or the CardException that stopped the read.
 */
public class ReadCardTask extends AsyncTask<ReadCardTaskParams, ITaskProgress, AsyncTaskResult<ReadCardTaskResult>>
{
	public interface IReadCardTaskEvents
	{
		void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result);
		void onProgressUpdate(ITaskProgress... progress);
	}
	
	private IReadCardTaskEvents listener = null;
	
	public ReadCardTask(IReadCardTaskEvents listener)
	{
		this.listener = listener;
	}
	
	
	@Override
	protected AsyncTaskResult<ReadCardTaskResult> doInBackground(ReadCardTaskParams... params)
	{
		// unpack params
		Intent intent = params[0].intent;
		IMetadata metadata = params[0].metadata;
		List<IMetadata> metadatalist = params[0].metadataCollection;
		
		// setup result
		ReadCardTaskResult result = new ReadCardTaskResult();
		
		// setup return
		AsyncTaskResult<ReadCardTaskResult> retVal = null;
		
		// A session passed in the params is reused as is. Otherwise one is built from the IsoDep
		// of the tag carried in the intent, so the intent must hold NfcAdapter.EXTRA_TAG whenever
		// no session is given.
		SmartCardSession session = params[0].session;
		// setup session
		
		if (session == null)
		{
			IsoDep isoDep = IsoDep.get((Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));	
			session = new SmartCardSession(isoDep);
		}
		
		try
		{
			// connect to the card
			if (!session.checkConnected())
			{
				this.publishProgress(new TaskProgress("Connecting..."));
				session.connect();
			}
			
			// reset the card
			this.publishProgress(new TaskProgress("Resetting..."));
			// The reset result decides whether any applet is read. An invalid card still yields a
			// success result, with serial data gathered but CardData left null.
			boolean isValidCard = session.resetCard();
					
			// read the card serial number
			this.publishProgress(new TaskProgress("Reading card serial..."));
			session.readCardInfo();

			
			// read serial, historical request and last updated into a node
			rpl.android.smartcard.cardmodel.Node node = new rpl.android.smartcard.cardmodel.Node();
			node.serialNumber = session.getSerialNumber();
			node.historicalBytes = session.getHistoricalBytes();
			node.lastUpdated = session.getLastUpdated();
			
			

			
			// if the card is valid try to read it
			if (isValidCard)
			{
				// lets find the card type
				
				if (metadata == null)
				{
					// When no metadata is fixed in advance, a list of candidates is required. An
					// empty list does not throw here; it falls through to "Unrecognised card
					// type".
					if(metadatalist == null)
					{
						throw new CardException("No card types configured");
					}
				
					// set the temp metadata to the first match
					IMetadata tempMetadata = null;
					
					// loop all the provided metadata objects to test if 
					// the primary applet can be selected (successfully)
					for (IMetadata md : metadatalist)
					{
						// The candidates are tried in list order, and the first whose primary
						// applet selects wins. List order therefore sets priority when more than
						// one card type could match.
						if(md.PrimaryAppletMetadata() != null)
						{
							if(session.selectApplet(md.PrimaryAppletMetadata()))
							{
								tempMetadata = md;
								break;
							}
						}
					}
					
					metadata = tempMetadata;
					
				}

				
				// check found
				if (metadata == null)
				{
					// Reached both when no candidate matched and when the list held no candidates
					// at all.
					throw new CardException("Unrecognised card type");
				}
				
				// add to return object
				result.Metadata = metadata;
				
				// make sure at least we have a metadata object and primary req
				if (metadata.PrimaryAppletMetadata() == null)
				{
					// Only reachable with caller-supplied metadata, since a matched candidate
					// always has a primary applet.
					throw new CardException("No primary applet specified");
				}
				
				
				// we have to select the primary applet
				
				this.publishProgress(new TaskProgress("Selecting primary applet..."));
				
				// select the primary applet
				if (!session.selectApplet(metadata.PrimaryAppletMetadata()))
				{
					// The primary applet is selected again even after detection matched it.
					// Detection may have selected other candidates first, and caller-supplied
					// metadata skips detection entirely.
					throw new CardException("Unrecognised card type");
				}
				
				// run garbage collection on the card
				this.publishProgress(new TaskProgress("Running garbage collection..."));
				session.collectGarbage();
				
				// authenticate with primary applet
				this.publishProgress(new TaskProgress("Authenticating primary applet..."));
				// A failed authentication is not an error here; node.primaryApplet simply stays unset
				// and the read continues with the other applets.
				if (session.authenticate(metadata.PrimaryAppletMetadata())) 
				{
					// read primary applet
					this.publishProgress(new TaskProgress("Reading primary applet..."));
					FileInfo fileInfo = session.readCardData(metadata.PrimaryAppletMetadata());
					// The key is stamped on the FileInfo so the caller can tell which applet the
					// data came from.
					fileInfo.aid = metadata.PrimaryAppletMetadata().aid;
					node.primaryApplet = fileInfo;
				}

				// if the metadata doesnt define secondary applets then do nothing
				if (metadata.SecondaryAppletMetadata() != null)
				{
					// init return array for secondary data
					node.secondaryApplets = new ArrayList<FileInfo>();
					
					// select each secondary applet in turn
					for(Section section : metadata.SecondaryAppletMetadata())
					{
						this.publishProgress(new TaskProgress("Selecting " + section.title + " applet..."));
						
						// A secondary applet that fails to select or authenticate is skipped
						// silently. The list holds only the sections actually read, so its
						// positions need not match the metadata order.
						if (session.selectApplet(section))
						{		            	
			            	// authenticate and read
			            	this.publishProgress(new TaskProgress("Authenticating " + section.title + " applet..."));
			            	if (session.authenticate(section))
			            	{
			            		this.publishProgress(new TaskProgress("Reading " + section.title + " applet..."));
			            		FileInfo fileInfo = session.readCardData(section);
			            		fileInfo.aid = section.aid;
			            		node.secondaryApplets.add(fileInfo);
			            	}
						}
						
					}
				}

				
				// if there is any third party data to read
				if (metadata.ThirdPartyAppletMetadata() != null)
	            {
					// init return array for third party data
					node.thirdPartyApplets = new ArrayList<FileInfo>();
					
					// we need to keep reading third party section until there are none left
					boolean hasNextThirdPartyManufacturer;
					
					// checking for the next third party section...
					this.publishProgress(new TaskProgress("Selecting third party applet..."));
					// Each call to select3rdPartyApplet moves on to the next manufacturer section,
					// and it returns false once none are left. The loop stops on that false, not
					// on a count.
					hasNextThirdPartyManufacturer = session.select3rdPartyApplet(metadata.ThirdPartyAppletMetadata());
						
					// start looping
					while (hasNextThirdPartyManufacturer)
	            	{
						// if we have selected a manufacturer section
						
						// authenticate and read
						this.publishProgress(new TaskProgress("Authenticating third party applet..."));
		            	if (session.authenticate(metadata.ThirdPartyAppletMetadata()))
		            	{
		            		this.publishProgress(new TaskProgress("Reading third party applet..."));
		            		FileInfo fileInfo = session.readCardData(metadata.ThirdPartyAppletMetadata());
		            		// Unlike the other applets, this sets manufacturerKey rather
		            		// than aid. Every third-party entry gets the same key from the shared
		            		// metadata.
		            		fileInfo.manufacturerKey = metadata.ThirdPartyAppletMetadata().aid;
		            		node.thirdPartyApplets.add(fileInfo);
		            	}
		            	
		            	// preemptively check for a further section before looping
		            	// to keep logic correct
		            	this.publishProgress(new TaskProgress("Selecting next third party applet..."));
		            	hasNextThirdPartyManufacturer = session.select3rdPartyApplet(metadata.ThirdPartyAppletMetadata());
					
	            	}
					// select will eventually fail here but because we have preemptively
					// handled it - its good
	            }
				
				
				
				

	            // we have finished reading the card so save node data to the return object
				result.CardData = node;
			}
			
			
			// build success response
			retVal = new AsyncTaskResult<ReadCardTaskResult>(result);
			
		}
		catch (CardException ce)
		{	
			// Only CardException is caught. Any other runtime exception from the session escapes
			// doInBackground.
			retVal =  new AsyncTaskResult<ReadCardTaskResult>(ce);
		}

		return retVal;
	}
	
	@Override
    protected void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result) 
    {
		// This runs on the UI thread. The listener must not be null, or the callback throws.
		this.listener.onPostExecute(result);
    }
	
	 @Override
     protected void onProgressUpdate(ITaskProgress... progress) 
	 	{
		       this.listener.onProgressUpdate(progress);
	 	}
	
}
