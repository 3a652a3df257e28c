/*
 * Runs the spot-check screen, where a worker's identity is checked by NFC card tap, QR scan or
 * manual lookup. The base activity runs the lookup tasks and reports each one finished through
 * onMessage with the task's name. That handler reads the matching task field and builds
 * currentSwipe through the base helpers, tagging it with the serial number of the card held in
 * AppSession's current swipe event plus the session's project, site and zone. It then opens a
 * display activity with the swipe ID. Token expiry and lookup failures end in dialogs instead.
 */
package rpl.torlezo.nfcclientv4;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.UUID;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.CardCheckDisplayActivity;
import rpl.torlezo.coreui.VPCheckDisplayActivity;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.VisitorPass;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.SerializableStatusCallback;

/**
 * Also acts as the status callback and message listener that the base class's tasks report back
 * through.
 */
public class CheckCardActivity extends NFCBaseActivity implements SerializableStatusCallback, MessageListener {

	private Button btnBack;
	
	private Button btnQRCode;
	
	private Button btnForgottenCard;
	
	private TextView txtPresentCard;
	
	// Guards against starting a second QR scan before this screen is resumed again
	private boolean qrScanStarted = false;

	private void closeScreen() {
		finish();
	}
	
	/**
	 * Runs updateSwipeSponsors first, but whatever it returns, CardCheckDisplayActivity is opened
	 * with the current swipe's ID under the "swipeid" extra.
	 */
	private void openCardCheckDisplay() {
		if (super.updateSwipeSponsors()) {
			Intent intent = new Intent(this, CardCheckDisplayActivity.class);
			intent.putExtra("swipeid", super.currentSwipe.SwipeID);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(this, CardCheckDisplayActivity.class);
			intent.putExtra("swipeid", super.currentSwipe.SwipeID);
			startActivity(intent);
		}
	}

	/**
	 * Status text sent through this callback is not shown on this screen.
	 */
	@Override
	public void showStatus(String info) {
		
	}
	
	@Override
	public void onMessage(String message) {
		// The base class gets each message before this class matches it against the task names
		// below. Each name is paired with one task field.
		super.onMessage(message);
		if (message.equals("VisitorPassLookupTask")) {
			showProgressDialog(false, "", 0);
			// A null Exception means the lookup ran; a null Result then means no visitor pass
			// matched the scanned code.
			if (visitorPassTask.Exception == null) {
				VisitorPass visitorPass = visitorPassTask.Result;
				// The task field is cleared only on this success path; after a failure it keeps
				// the finished task.
				visitorPassTask = null;
				if (visitorPass != null) {
					// Create a new swipe event based on the visitor pass
					super.currentSwipe = super.createVisitorSwipeEvent(visitorPass, "QR", "Visitor Spot Check", Boolean.valueOf(true), "", 
							null, AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), null, null, null);

					// A visitor swipe goes to the visitor-pass display, not the card-check
					// display.
					openVisitorPassCheckDisplay();
				}
				else {
					showMessageDialog(getResources().getString(R.string.tvp_code_error_title), getResources().getString(R.string.tvp_code_error_message));
				}
			}
			else {
				// Only the exact message "Token Expired" gets the exit instruction; any other
				// exception is reported as a connectivity error.
				if ("Token Expired".equals(visitorPassTask.Exception.getMessage())) {
					showMessageDialog("Security Token Expired", "Select Exit Card Swiper from sub-menu.");
					return;
				}
				else {
					showMessageDialog(getResources().getString(R.string.tvp_code_error_title), getResources().getString(R.string.tvp_code_error_message_connectivity));
				}
			}
		}
		if (message.equals("LoadCardFromCache")) {
			showProgressDialog(false, "", 0);
			// A null Result with no exception means the card was not in the cache.
			if (cardFromCacheTask.Exception == null) {
				SentinelCard sentinelCard = cardFromCacheTask.Result;
				cardFromCacheTask = null;
				if (sentinelCard != null) {
					super.currentSwipe = super.createSwipeEvent(
							sentinelCard, 
							"QR",
							"Spot Check", 
							null, AppSession.getCurrentSwipeEvent().Card.SerialNumber, 
							AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(),
							null, null, true, null);
					// With autoShowCachedCard off, currentSwipe is still replaced, but the screen
					// stays where it is.
					if (AppPreferences.autoShowCachedCard)
						openCardCheckDisplay();
				}
				else {
					showMessageDialog(getResources().getString(R.string.cache_error_title), getResources().getString(R.string.cache_error_message));
				}
			}
			else {
				// Token expiry gets the exit dialog; any other failure shows the cache error.
				if ("Token Expired".equals(cardFromCacheTask.Exception.getMessage()))
					showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction"); 
				else
					showMessageDialog(getResources().getString(R.string.cache_error_title), getResources().getString(R.string.cache_error_message));
			}
			// Stops here so none of the later task names are compared.
			return;
		}
		if (message.equals("GetCardDataByQR")) {
			showProgressDialog(false, "Processing QR Code", 0);
			if (cardByQRTask.Exception == null) {
				if (cardByQRTask.Result != null) {
					// Manual lookups are recorded as "Cardless Spot Check"; scanned codes keep
					// "Spot Check".
					String cType = "Spot Check";
					if (cardByQRTask.FromManualLookup)
						cType = "Cardless Spot Check";
					
					// The QR path stores the scanned QRCode and the current time as the read time.
					// The card built from the same data is passed alongside its raw fields.
					super.currentSwipe = super.createSwipeEventWithCard(
							super.createSentinelCard(cardByQRTask.SerialNumber, cardByQRTask.XMLData, null, cardByQRTask.PhotoData, cardByQRTask.CompetenceData, null),cardByQRTask.SerialNumber, cardByQRTask.XMLData,
							null, cardByQRTask.PhotoData, cardByQRTask.CompetenceData, null, 
							"QR",cardByQRTask.QRCode,
							cType, null, 
							AppPreferences.getCurrentTimeMillis(), 
							AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(),
							AppSession.getSiteId(), AppSession.getZoneId(),
							null, null, true, null);

					// Cleared after the swipe is built because the builder reads the task's
					// fields.
					cardByQRTask = null;				
					openCardCheckDisplay();
				}
				else {
					showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message));
				}
			}
			else {
				// Unlike the visitor-pass branch, expiry here raises the broadcast dialog carrying
				// "TokenExpiredAction".
				if ("Token Expired".equals(cardByQRTask.Exception.getMessage()))
					showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction"); 
				else {
					showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message_connectivity));
				}
			}
			return;
		}
		if (message.equals("GetLatestCardDataByCardNumber")) {
			showProgressDialog(false, "Processing Card Number", 0);
			if (cardByNumberTask.Exception == null) {
				if (cardByNumberTask.Result != null) {
					String cType = "Spot Check";
					if (cardByNumberTask.FromManualLookup)
						cType = "Cardless Spot Check";
					
					// The XML slots depend on the card type. If CardType begins with "CSCS",
					// CSCSXMLData fills the first slot and XMLData the second. Otherwise XMLData
					// is first and the second is null. No QR code is recorded in either case.
					if (cardByNumberTask.CardType.startsWith("CSCS")) {
						super.currentSwipe = super.createSwipeEventWithCard(
								super.createSentinelCard(cardByNumberTask.SerialNumber, cardByNumberTask.CSCSXMLData, cardByNumberTask.XMLData, cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null),cardByNumberTask.SerialNumber, cardByNumberTask.CSCSXMLData,
								cardByNumberTask.XMLData, cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null, 
								"QR", null,
								cType, null, 
								AppPreferences.getCurrentTimeMillis(), 
								AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(),
								AppSession.getSiteId(), AppSession.getZoneId(),
								null, null, true, null);
					}
					else {
						super.currentSwipe = super.createSwipeEventWithCard(
								super.createSentinelCard(cardByNumberTask.SerialNumber, cardByNumberTask.XMLData, null, cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null),cardByNumberTask.SerialNumber, cardByNumberTask.XMLData,
								null, cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null, 
								"QR", null,
								cType, null, 
								AppPreferences.getCurrentTimeMillis(), 
								AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(),
								AppSession.getSiteId(), AppSession.getZoneId(),
								null, null, true, null);
					}
					cardByNumberTask = null;				
					openCardCheckDisplay();
				}
			}
			else {
				// Here expiry is shown as a plain message under the QR error title, not as the
				// broadcast dialog.
				if ("Token Expired".equals(cardByNumberTask.Exception.getMessage()))
					showMessageDialog(getResources().getString(R.string.qr_code_error_title), "Security Token Expired. Select Exit Card Swiper from sub-menu."); 
				else {
					showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message_connectivity));
				}
			}
		}
		if (message.equals("ReadSmartCardTask")) {
			showProgressDialog(false, "Reading Smartcard", 0);
			if (readSmartcardTask.Exception == null) {
				// Stays null unless the card was read live while a network was available. A cached
				// read never sets it.
				Long readTime = null;
				// A null CardFromCache means the data came from the card itself. This includes the
				// CSCS XML and competence data passed to the card and swipe builders.
				if (readSmartcardTask.CardFromCache == null) {
					if (session.isNetworkAvailable())
						readTime = AppPreferences.getCurrentTimeMillis();
					super.currentSwipe = super.createSwipeEventWithCard(
							super.createSentinelCard(readSmartcardTask.SerialNumber, readSmartcardTask.XMLData, readSmartcardTask.CSCSXmlData, readSmartcardTask.PhotoData, readSmartcardTask.CompetenceData, readSmartcardTask.CSCSCompetenceData),readSmartcardTask.SerialNumber, readSmartcardTask.XMLData,
							readSmartcardTask.CSCSXmlData, readSmartcardTask.PhotoData, readSmartcardTask.CompetenceData, readSmartcardTask.CSCSCompetenceData, 
							"NFC",null,
							"Spot Check", null, 
							readTime, 
							AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(),
							AppSession.getSiteId(), AppSession.getZoneId(),
							null, null, true, null);
				} else {
					// The cached card is given a new random CardID before it is wrapped in a swipe
					// event.
					readSmartcardTask.CardFromCache.CardID = UUID.randomUUID().toString(); 
					super.currentSwipe = super.createSwipeEvent(
							readSmartcardTask.CardFromCache, 
							"NFC",
							"Spot Check", 
							null, 
							AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(),
							AppSession.getSiteId(), AppSession.getZoneId(),
							null, null, true, null);
				}
				// Cleared only after the swipe is built, since the builder reads the task's
				// fields.
				readSmartcardTask = null;
				
				openCardCheckDisplay();
			}
			else {
				// Failures are sorted by exact message text, and most of the texts include the
				// product name. With a product name P, "Unable to Select P Applet" gives the "card
				// not found" dialog, while "Unable to Authenticate with CSCS Applet" gives "not
				// known by this service". Any unmatched message gives the retry dialog.
				if ("Token Expired".equals(readSmartcardTask.Exception.getMessage()))
					showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction"); 
				else if (("Unable to Select " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) 
						|| ("Unable to Authenticate with " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage())
						|| ("Unable to Select " + AppPreferences.getProductName(this) + " or CSCS Applet").equals(readSmartcardTask.Exception.getMessage())) {
					showMessageDialog("Smartcard", "Card not found, it may be part of another scheme (check first two digits of card number match those for your version).");
					// Every branch except token expiry clears the task field.
					readSmartcardTask = null;
				} else if (("Unable to get status for " + AppPreferences.getProductName(this) + " CSCS Datastore 0").equals(readSmartcardTask.Exception.getMessage())
						|| "Unable to Authenticate with CSCS Applet".equals(readSmartcardTask.Exception.getMessage())
						|| ("Unable to Select CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage())
						|| ("Unable to Authenticate with CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()))
				{
					showMessageDialog("Smartcard", "Smartcard is not known by this service");
					readSmartcardTask = null;
				} else {
					showMessageDialog("Smartcard", "There was a problem reading the smartcard - please try again");
					readSmartcardTask = null;
				}
			}
		}
	}

	/**
	 * Passes the swipe ID under the same "swipeid" extra as the card-check display.
	 */
	public void openVisitorPassCheckDisplay() {
		Intent intent = new Intent(this, VPCheckDisplayActivity.class);
		intent.putExtra("swipeid", super.currentSwipe.SwipeID);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById below, which would otherwise return null.
        super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_check_card);
    	
    	btnBack = (Button) findViewById(R.id.btnBack);
	    btnBack.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		closeScreen();
	    	}
	    });

	    btnQRCode = (Button) findViewById(R.id.btnQRCode);
	    btnQRCode.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The flag is set before startScan, so taps that arrive before the screen resumes
	    		// do nothing.
	    		if (!qrScanStarted) {
	    			qrScanStarted = true;
	    			startScan();
	    		}
	    	}
	    });
	    
	    btnForgottenCard = (Button) findViewById(R.id.btnForgottenCard);
	    btnForgottenCard.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		openManualLookup();
	    	}
	    });
	    // The network is checked only once, at creation, so the forgotten-card button stays
	    // disabled even if the connection returns while the screen is open.
	    if (!((AppSession) getApplicationContext()).isNetworkAvailable())
			btnForgottenCard.setEnabled(false);
	    
	    txtPresentCard = (TextView) findViewById(R.id.txtPresentCard);

	    // The stored colour string goes to Color.parseColor, which throws on an unparseable value.
	    // The same colour is applied to all three buttons.
	    if (AppPreferences.getStandardColour(this) != null) {
	  	  	btnBack.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
	  	  	btnForgottenCard.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
	  	  	btnQRCode.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
	    }
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // Runs when returning from the scanner, so the QR button works again.
        qrScanStarted = false;
	}
}
