/*
 * Reads a card through the handler passed to execute, taking the native applet path when it can be
 * selected and otherwise the CSCS applet followed by the combined CSCS applet, then notifies the
 * hosting context. connectAndRead connects, resets, reads the CPLC and tries to select the native
 * applet. When caching is enabled it loads a cached card, then hands off to readTorleZoCard or
 * readCscsCard. Both readers leave the card fields unset when a cached card was found. Errors go
 * into Exception, and the handler is closed before onPostExecute sends TASKNAME.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SmartCardException;
import rpl.torlezo.util.MessageListener;

public class ReadSmartcardTask extends AsyncTask<NRSmartCardHandler,String,String>{
	
	private MessageListener listener;
	private Context context;
	private boolean useCache;
	private NetworkRailDatabaseAdapter database;
	private String cardNumber;
	private long cardId;
	private String qrCode;
	private String appletName;
	
	public static final String TASKNAME = "ReadSmartCardTask";
	
	public SentinelCard CardFromCache;
	public SmartCardException Exception = null;
	public String XMLData=null;
	public String CSCSXmlData = null;
	public byte[] PhotoData;
	public String CompetenceData;
	public String CSCSCompetenceData;
	public String SerialNumber;
	public Bitmap Thumbnail;
	public long LastUpdatedDate;
	public String QRCodeID;
		
	
	/**
	 * Same "</>"-terminated tag lookup used to pick fields out of the card XML; an absent tag
	 * gives an empty string.
	 */
	private String extractTag(String xml, String tag) {

		String result = "";

		int i = xml.indexOf(tag);

		if (i > -1) {
			result = xml.substring(i + tag.length(), xml.indexOf("</>",i));
		}

		return result;
	}
	
	
	public ReadSmartcardTask(Context context, String qrCode, String cardNumber, NetworkRailDatabaseAdapter database, boolean useCache, long cardId,
			 String appletName)
	{
		listener = (MessageListener)context;
		this.context = context;
		this.useCache = useCache;
		this.database = database;
		this.cardNumber = cardNumber;
		this.cardId = cardId;
		this.qrCode = qrCode;
		this.appletName = appletName;
	}
	
	/**
	 * Relies on connectAndRead having already selected the native applet. It reads the
	 * last-updated date before authenticating, then copies the native XML, photo and competences
	 * and clears the CSCS-only fields.
	 */
	private void readTorleZoCard(NRSmartCardHandler smc, Boolean torleZoSelected) throws SmartCardException
	{
		
		if (CardFromCache == null) {
			if (torleZoSelected) // don't try to select again if already done above..
			{
				smc.ReadLastUpdatedDate();
				this.LastUpdatedDate = smc.getLastUpdated();
				
				if (!smc.AuthenticateTorleZo())
				{
					throw new SmartCardException("Unable to Authenticate with " + this.appletName + " Applet");
				}
				smc.ReadTorleZoData(); // read native { torlezo } card
			}
			else{
				throw new SmartCardException("Unable to Select " + this.appletName + " Applet");
			};
			
			this.SerialNumber = smc.getSerialNo();
			this.XMLData = smc.getXML();
			this.CSCSXmlData = null;
			this.PhotoData = smc.getPhotoData();
			this.CompetenceData = smc.getCompetences();
			this.CSCSCompetenceData = null;
		}
	}
	
	private void readCscsCard(NRSmartCardHandler smc, Boolean torleZoSelected) throws SmartCardException
	{
		Boolean cscsSelected = smc.SelectCSCSApplet();
			
		if (CardFromCache == null) {
			// didn't find native {torlezo} applet - so look for CSCS
			if (cscsSelected) {
				// authenticate with CSCS
				if (!smc.AuthenticateCSCS()) {
					throw new SmartCardException("Unable to Authenticate with CSCS Applet");
				};

				smc.ReadCSCSData();

				SerialNumber = smc.getSerialNo();
				String cscsXML = smc.getXML();
				PhotoData = smc.getPhotoData();
				String regNo = extractTag(cscsXML, "<RegNo>");
					
				String colour = "<Colour>";
				
				
				// Builds a small XML fragment from the CSCS fields in the same "</>"-closed style,
				// renaming Initial to Firstname and ExpiryDate to CSCSExpiryDate.
				CSCSXmlData = "<Firstname>" + extractTag(cscsXML, "<Initial>")  +
										"</><Surname>" + extractTag(cscsXML, "<Surname>")               +
										"</><Colour>"  + extractTag(cscsXML, colour) +
										"</><Title>"   + extractTag(cscsXML, "<Title>") +
										"</><Top>"     + extractTag(cscsXML, "<Top>") +
										"</><Bottom>"   + extractTag(cscsXML, "<Bottom>") +
										"</><Foil>"    + extractTag(cscsXML, "<Foil>") +
										"</><CSCSExpiryDate>"    + extractTag(cscsXML, "<ExpiryDate>") + "</>";

				// Resets the card before the combined applet is selected; the SerialNumber,
				// PhotoData and CSCSXmlData from the CSCS read are kept.
				smc.ResetCard();

				if (!smc.SelectTorleZoCSCSApplet())
				{
					throw new SmartCardException("Unable to Select CSCS " + this.appletName + " Applet");
				}

				if (!smc.AuthenticateTorleZoCSCS()){
					
					throw new SmartCardException("Unable to Authenticate with CSCS " + this.appletName + " Applet");
				
				};
				
				smc.ReadTorleZoCSCSData();
				
				// XMLData now comes from the combined applet while the photo and serial stay from
				// the CSCS read, and CompetenceData is cleared on this path.
				XMLData = smc.getXML();
				this.CompetenceData = null;

			}
			else {
				throw new SmartCardException("Unable to Select " + this.appletName + " or CSCS Applet");
			}
		}
	}
	
	private void connectAndRead(NRSmartCardHandler smc)
	{
		try{
			if (!smc.IsConnected())
			{
				smc.Connect();
			}
			
			smc.ResetCard();
			
			smc.ReadCPLC();
			Boolean torleZoSelected = smc.SelectTorleZoApplet();
			
			// The cache is consulted only when enabled and cardId is positive, and the lookup
			// passes both the id and the serial from the CPLC read.
			if (this.useCache && this.cardId > 0)
			{	
				this.CardFromCache = this.database.LoadCard(this.cardId, smc.getSerialNo());
			}
			
			if (torleZoSelected)
			{
				this.readTorleZoCard(smc,torleZoSelected);
			} else
			{
				this.readCscsCard(smc,torleZoSelected);
			}
		
		}catch (SmartCardException ex) {

			this.Exception = ex;
		} finally {
		    // A failure to close is caught and dropped, so Exception keeps any read error stored
		    // earlier.
		    try {
				smc.Close();
			} catch (SmartCardException e) {
			}
		}
	}

    protected String readInBackground(NRSmartCardHandler... smcs) {
    		
    		// Only the first handler is used, and the same string is returned whatever happened.
    		this.connectAndRead(smcs[0]);
    		return "Finished";

	}
    
    protected void onTaskFinished(String result)
    {
    	listener.onMessage(TASKNAME);
    }

	@Override
    protected String doInBackground(NRSmartCardHandler... args) {
		
		return readInBackground(args);
	}
	
    protected void onPostExecute(String result) {

        onTaskFinished(result);
    }

}
