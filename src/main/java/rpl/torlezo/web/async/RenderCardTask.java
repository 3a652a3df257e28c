/*
 * Builds a field map for a SkillGuard or CSCS card and asks SmartCardAPI to render it.
 * doInBackground only sets up the request: renderCard picks the scheme from cardType, fills the
 * map, adds the photo as a hex string, and calls RenderCard with the matching RenderPack. The
 * rendered image or error comes back later through the anonymous events object, which sets the
 * public fields and then messages the listener. Because this class does not override
 * onPostExecute, that events callback is the only place the listener gets notified.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.torlezo.util.MessageListener;

/**
 * Sends card fields to SmartCardAPI to render an image. Result or Exception is set, then the
 * listener is told when the render callback reports back.
 */
public class RenderCardTask extends AsyncTask<String,String,String> {

	private String firstName;
	private String surname;
	private String jobRole;
	private String torleZoNo;
	private int issueNumber;
	private Bitmap photoBitmap;
	private byte[] photoBytes;
	private String clientName;
	private String sponsor;
	private String cardType;
	private String productName;
	private String expiryDate; 
	private String title;
	private String topText; 
	private String foil; 
	private String bottomText;
	
	private Context context;
	private MessageListener callback;
	/**
	 * Only one of the two packs is used per task: the SkillGuard pack for an exact "SkillGuard
	 * Card" type, the CSCS pack for any other type.
	 */
	private RenderPack skillGuardRenderPack;
	private RenderPack cscsRenderPack;
	
	/**
	 * These three fields are written inside the render callback before the listener is messaged,
	 * so the listener can read them when TASKNAME arrives.
	 */
	public Exception Exception;
	public Bitmap Result;
	public boolean Success;
	
	public final static String TASKNAME = "RenderSmartCard";

	/**
	 * Upper-case digits, so bytesToHex output uses "A"–"F".
	 */
	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The context is used both as the listener, so it must implement MessageListener or the cast
	 * throws, and to build each SmartCardAPI.
	 */
	public RenderCardTask(
			Context context, 
			String firstName,
			String surname,
			String jobRole,
			String torleZoNo,
			String sponsor,
			Bitmap photoBitmap,
			byte[] photoBytes,
			int issueNum,
			String cardType,
			String title,
			String topText,
			String bottomText,
			String foil,				
			String expiryDate,
			String clientName,
			RenderPack skillGuardRenderPack,
			RenderPack cscsRenderPack,
			String productName)
	{
		callback = (MessageListener) context;
        this.context = context;
        this.firstName = firstName;
        this.surname = surname;
        this.jobRole = jobRole;
        this.torleZoNo = torleZoNo;
        this.sponsor = sponsor;
        this.photoBitmap = photoBitmap;
        this.photoBytes = photoBytes;
        this.issueNumber = issueNum;
        this.cardType = cardType;
        this.clientName = clientName;
        this.title = title;
        this.topText = topText;
        this.bottomText = bottomText;
        this.foil = foil;
        this.expiryDate = expiryDate;
        this.skillGuardRenderPack= skillGuardRenderPack;
        this.cscsRenderPack= cscsRenderPack;
        this.productName = productName;
	}
	
	/**
	 * Each byte becomes two characters, high nibble first, and the output is twice the input
	 * length. Masking with 0xFF stops negative bytes from sign-extending. For example, byte -91
	 * becomes v = 165 = 0xA5, which gives "A5". A null array throws NullPointerException.
	 */
	public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

	protected String renderCard(String... params) {
		
		// Only this exact string picks the SkillGuard layout; every other card type, including
		// unexpected ones, falls through to the CSCS branch.
		if (cardType.equals("SkillGuard Card"))
		{
			HashMap<String, String> hm = new HashMap<String, String>();

			hm.put("scheme","SkillGuard");
	        hm.put("firstname",firstName);
	        hm.put("surname", surname);
	        hm.put("jobrole", jobRole);
	        
	        String temp = torleZoNo;
	        // Numbers of 10 or more characters get a dash after the first two: "1234567890"
	        // becomes "12-34567890". Shorter numbers are sent as they are.
	        if (torleZoNo.length() >= 10)
	        	temp = torleZoNo.substring(0, 2) + "-" +torleZoNo.substring(2);
	        
	        hm.put("skillsafeno",temp);
	        hm.put("issuenumber",issueNumber+"");
	        hm.put("clientname", clientName);
	        
	        // A null or empty photo leaves the "photo" key out of the map entirely.
	        if((photoBytes != null) && (photoBytes.length > 0))
	        {
	        	String res = bytesToHex(photoBytes);
	        	hm.put("photo",res);	    
	        }
	        	        
	        hm.put("expires",expiryDate);
			

	        SmartCardAPI api = new SmartCardAPI(context);

	    	// RenderCard returns without waiting; the result arrives later in onPostExecute below,
	    	// after renderCard has already returned.
	    	api.RenderCard( new rpl.android.smartcard.api.async.RenderCardTask.IRenderCardTaskEvents(){
	    		@Override
	    		public void onPostExecute(
	    				AsyncTaskResult<RenderCardTaskResult> atr) {
	    			if (atr.getError() == null) {
	    					RenderCardTaskResult res = atr.getResult();

	    					Result = res.CardFront;
	    					Success = true;
	    					callback.onMessage(TASKNAME);
	    				} else {
	    					Exception = atr.getError();
	    					Success = false;
	    					callback.onMessage(TASKNAME);
	    				}
	    		}

	    		// Progress messages from the renderer are ignored.
	    		@Override
	    		public void onProgressUpdate(ITaskProgress... progressMsg) {
	    			
	    		}
	    	}, new RenderCardTaskParams(hm, skillGuardRenderPack));	        	      
		}
		else
		{
			HashMap<String, String> hm = new HashMap<String, String>();
			
			hm.put("scheme","CSCS");
			hm.put("top",topText);
	        // The title, first name and surname are joined with single spaces, so a null part
	        // shows up as the text "null".
	        hm.put("fullname",title + " " + firstName + " " + surname);
	        hm.put("regno", torleZoNo);

	        // The colour is whatever follows "CSCS Card" plus one separator character. For "CSCS
	        // Card Gold", indexOf gives 0, so temp is 10 and the colour is "Gold".
	        int temp = cardType.indexOf("CSCS Card") + 10;
	        String colour = cardType.substring(temp);
	        hm.put("colour", colour);
	        hm.put("bottom", bottomText);

	        hm.put("expirydatemonthyear",expiryDate);

	        if((photoBytes != null) && (photoBytes.length > 0))
	        {
	        	String res = bytesToHex(photoBytes);
	        	hm.put("photo",res);	    
	        }
	        
	        SmartCardAPI api = new SmartCardAPI(context);
	        
	    	api.RenderCard( new rpl.android.smartcard.api.async.RenderCardTask.IRenderCardTaskEvents(){
	    		@Override
	    		public void onPostExecute(
	    				AsyncTaskResult<RenderCardTaskResult> atr) {
	    			if (atr.getError() == null) {
	    					RenderCardTaskResult res = atr.getResult();

	    					Result = res.CardFront;
	    					Success = true;
	    					callback.onMessage(TASKNAME);
	    				} else {
	    					Exception = atr.getError();
	    					Success = false;
	    					callback.onMessage(TASKNAME);
	    				}
	    		}

	    		@Override
	    		public void onProgressUpdate(ITaskProgress... progressMsg) {
	    			
	    		}
	    	}, new RenderCardTaskParams(hm, cscsRenderPack));
		}
				
        // The null return carries no meaning; results come only through the fields set in the
        // render callback.
        return null;
	}

	@Override
	protected String doInBackground(String... params) {
		return renderCard(params);
	}
}
