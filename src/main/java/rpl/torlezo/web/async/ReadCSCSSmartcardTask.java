/*
 * Reads a CSCS card through the handler passed to execute and, when the card's data shows it is
 * cancelled or past expiry, reports it to the web service as cancelled. connectAndRead connects if
 * needed, resets the card and reads the CPLC. readCscsApplet then selects and authenticates the
 * CSCS applet and copies the serial, XML and photo into public fields. A SmartCardException or
 * WebServiceException is stored in Exception rather than thrown, and onPostExecute notifies the
 * listener with TASKNAME.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SmartCardException;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CancelCardInfo;
import rpl.torlezo.web.JSONServices;

public class ReadCSCSSmartcardTask extends AsyncTask<NRSmartCardHandler,String,String>{
	
	private MessageListener listener;
	private Context context;
	private String webServiceUrl;
	private String apiToken;
	public  Exception Exception = null;
	private String torleZoAppletName;
	
	public static final String TASKNAME = "ReadCSCSSmartCardTask";
	
	public SentinelCard CardFromCache;
	public String XMLData=null;
	public byte[] PhotoData;
	public CancelCardInfo Result;
	public String SerialNumber;
	public Bitmap Thumbnail;
	public long LastUpdatedDate;
	
	/**
	 * Returns the text between the first occurrence of tag and the next "</>" after it, or an
	 * empty string when tag is absent; for example, tag "<ExpiryDate>" in "<ExpiryDate>Mar
	 * 2021</>" gives "Mar 2021".
	 */
	private String extractTag(String xml, String tag) {

		String result = "";

		int i = xml.indexOf(tag);

		if (i > -1) {
			result = xml.substring(i + tag.length(), xml.indexOf("</>",i));
		}

		return result;
	}
	
	
	public ReadCSCSSmartcardTask(Context context, String apiToken, String webServiceUrl, String torleZoAppletName)
	{
		listener = (MessageListener)context;
		this.context = context;				
		this.webServiceUrl = webServiceUrl;
		this.apiToken = apiToken;
		this.torleZoAppletName = torleZoAppletName;

	}
	
	private void readCscsApplet(NRSmartCardHandler smc) throws SmartCardException
	{
		
		if (!smc.SelectCSCSApplet()){
				throw new SmartCardException("Unable to Select " + this.torleZoAppletName + " or CSCS Applet");
			};

			if (!smc.AuthenticateCSCS()) {
				throw new SmartCardException("Unable to Authenticate with CSCS Applet");
			};

			smc.ReadCSCSData();
			
			SerialNumber = smc.getSerialNo();
			XMLData = smc.getXML();
			PhotoData = smc.getPhotoData();
			
			// An empty string means the tag is absent or blank, and any other value counts as
			// cancelled.
			String cancelledDate = extractTag(XMLData,"<CancelledDate>");
			String expiryDate = extractTag(XMLData,"<ExpiryDate>");
			
			if (!cancelledDate.equals("") || isExpired(expiryDate)){
				
				// card is no longer valid - cancel it
				
				try{

					// Result stays null when the card is still valid or this call fails, so
					// together with Exception it shows which of those happened.
					Result = JSONServices.CancelCard(this.context, this.apiToken, this.webServiceUrl, SerialNumber, XMLData, PhotoData	);
				} catch(WebServiceException e)
				{
					this.Exception = e;
				}
			}

	}
	
	private void connectAndRead(NRSmartCardHandler smc) {

		try {
			if (!smc.IsConnected()) {
				smc.Connect();
			}

			smc.ResetCard();
			// The CPLC read gives the serial that a cancel request carries.
			smc.ReadCPLC();
			this.readCscsApplet(smc);

		} catch (SmartCardException ex) {

			this.Exception = ex;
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
	
	/**
	 * Reads expiryDate as an English month and year, because "01 " is prefixed for the "dd MMM
	 * yyyy" pattern, and reports expiry only once the current time passes the last millisecond of
	 * that month. Text that fails to parse counts as not expired.
	 */
	public boolean isExpired(String expiryDate){
		
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		  
		  
		    
		    
			try {
				
				Date d = dateFormat.parse("01 " + expiryDate);
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				// Moving to the next month, then to day 1 and back one millisecond, gives the end
				// of that month's last day, for example 1 Feb 2020 becomes 29 Feb 2020 23:59:59.999.
				c.add(Calendar.MONTH, 1);
				c.set(Calendar.DATE, 1);
				c.add(Calendar.MILLISECOND, -1);
				Date endOfMonth = c.getTime();
				Date now = new Date();
				if (now.after(endOfMonth)){
					return true;
				}
				
				return false;
				
			} catch (ParseException e) {
				return false;
			}
			    
		
		}
	
    protected void onPostExecute(String result) {

        onTaskFinished(result);
    }

}
