/*
 * Shows the details of the visitor pass linked to one swipe event and decides whether that pass is
 * valid here. onCreate reads a swipe id and a swipe-out flag from the launching intent. It loads
 * the swipe event through the session's database adapter and fills the views from the event's
 * pass. It also builds a status message from the pass flags and dates. Four protected checks
 * (cancelled, suspended, valid period and site) then choose between the valid and not-valid
 * banners. This onCreate sets no layout itself, so a layout holding these view ids must already be
 * in place when it runs.
 */
package rpl.torlezo.coreui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.VisitorPass;

/**
 * Fields are protected so that subclasses can reach the loaded swipe event, its pass and the views
 * after this onCreate has filled them.
 */
public class DisplayVPBaseActivity extends NfcActivity {

	protected NetworkRailDatabaseAdapter database;

	protected TextView cancelledText;
	protected ImageView passPhoto;
	protected TextView passNumberText;
	protected TextView validOnText;
	protected TextView validToText;
	protected TextView visitorText;
	protected TextView visitingText;
	protected TextView visitingContactText;
	protected TextView siteText;
	protected TextView notValidText;
	protected TextView validText;
	protected TextView vehicleText;
	protected TextView vehicleRegText;
	protected LinearLayout vehicleRow;
	protected LinearLayout vehicleRegRow;
	protected SwipeEvent swipeEvent;
	protected VisitorPass visitorPass;
	/**
	 * Set from the "swipeout" intent extra, which defaults to false; when true, the site check
	 * passes whatever the pass's site.
	 */
	protected Boolean swipedOutFlag;
	
	/**
	 * A swipe-out is accepted for any site. Otherwise the pass's SiteCode must exactly equal the
	 * session's site id; for example, SiteCode "S12" against a session site "S12" passes, and
	 * "S13" fails.
	 */
	protected boolean isValidForSite() {
		if (swipedOutFlag) {
			return true;
		}
		if (visitorPass.SiteCode.equals(AppSession.getSiteId()))
		{
			return true;	
		}
		return false; 
	}


	
	/**
	 * True unless the pass is flagged Cancelled; used only in the banner test at the end of
	 * onCreate.
	 */
	protected boolean isNotCancelled() {
		if (visitorPass.Cancelled)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * True unless the pass is flagged Suspended; also used only in the banner test.
	 */
	protected boolean isNotSuspended() {
		if (visitorPass.Suspended) {
			return false;
		}

		return true;
	}

	/**
	 * Both dates are parsed as "dd/MM/yyyy HH:mm" in the English locale. Validity is strictly
	 * between them: with a start at 08:00 and an end at 18:00 on the same day, 12:00 gives true,
	 * while exactly 08:00 or 18:00 gives false. A parse failure leaves allowed false, so an
	 * unreadable date counts as outside the period.
	 */
	protected boolean isWithinValidPeriod() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",
				Locale.ENGLISH);
		boolean allowed = false;

		try {
			Date startDate = formatter.parse(visitorPass.StartDate);
			Date endDate = formatter.parse(visitorPass.EndDate);

			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();

			if (startDate.before(now) && endDate.after(now)) {
				allowed = true;
			}
		} catch (ParseException e) {
		}

		return allowed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = AppSession.database;

		// load the pass details for display
		String swipeId = getIntent().getStringExtra("swipeid");
		// Read before the swipe event is loaded, because isValidForSite depends on it.
		swipedOutFlag = getIntent().getBooleanExtra("swipeout", false);
		// The pass shown on screen is the one held by the loaded swipe event, not a separate
		// lookup.
		swipeEvent = database.LoadSwipeEvent(swipeId);
		visitorPass = swipeEvent.VP;

		// page items
		passNumberText = (TextView) findViewById(R.id.vVisitorPassNumber);
		passNumberText.setText(Long.toString(visitorPass.VisitorPassNumber));
		validOnText = (TextView) findViewById(R.id.vValidOn);
		validOnText.setText(visitorPass.StartDate); 
		validToText = (TextView) findViewById(R.id.vValidTo);
		validToText.setText(visitorPass.EndDate); 
		visitorText = (TextView) findViewById(R.id.vVisitor);
		visitorText.setText(visitorPass.Firstname + " " + visitorPass.Surname);
		vehicleText = (TextView) findViewById(R.id.vVehicle);
		vehicleRegText = (TextView) findViewById(R.id.vVehicleReg);

		vehicleRow = (LinearLayout) findViewById(R.id.vVehicleRow);
		vehicleRegRow = (LinearLayout) findViewById(R.id.vVehicleRegRow);

		// hide vehicle row if no VR specified
		if (visitorPass.VehicleReg == null || visitorPass.VehicleReg.equals("")) {
			vehicleRow.setVisibility(View.GONE);
			vehicleRegRow.setVisibility(View.GONE);
		}
		else 
		{
			vehicleRow.setVisibility(View.VISIBLE);
			vehicleRegRow.setVisibility(View.VISIBLE);
			
			vehicleText.setText(visitorPass.Vehicle);
			vehicleRegText.setText(visitorPass.VehicleReg);
		}

		visitingText = (TextView) findViewById(R.id.vVisiting);
		visitingText.setText(visitorPass.HostFirstName + " " + visitorPass.HostSurname);
		visitingContactText = (TextView) findViewById(R.id.vVisitingContactNumber);
		visitingContactText.setText(visitorPass.PrincipalContactNumber);
		siteText = (TextView) findViewById(R.id.vSite);
		siteText.setText(visitorPass.SiteName);
		passPhoto = (ImageView) findViewById(R.id.vPassPhoto);
		passPhoto.setImageBitmap(visitorPass.getPhoto());
		cancelledText = (TextView) findViewById(R.id.vCancelled);

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		// work out the pass status message
		Date endDate = new Date();

		try {
			endDate = dateFormat.parse(visitorPass.EndDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date startDate = new Date();

		try {
			startDate = dateFormat.parse(visitorPass.StartDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		cancelledText.setTextColor(Color.BLACK);

		String swipedLocationMessage = "";

		// Only the first matching reason is shown, checked in this order: cancelled, expired,
		// suspended, not yet valid, wrong site. A pass that is both cancelled and expired shows
		// only the cancelled message. Each reason ends with ". " so the swipe-state text can
		// follow it.
		if (visitorPass.Cancelled) {
			cancelledText.setTextColor(Color.RED);
			swipedLocationMessage = getResources()
					.getString(R.string.tvp_pass_cancelled)
							+ ". ";
		} else if (new Date().after(endDate)) {
			cancelledText.setTextColor(Color.RED);
			swipedLocationMessage = getResources()
					.getString(R.string.tvp_pass_expired)
							+ ". ";
		} else if (visitorPass.Suspended) {
			cancelledText.setTextColor(Color.RED);
			swipedLocationMessage = getResources()
					.getString(R.string.tvp_visitor_suspended)
							+ ". ";
		} else if (new Date().before(startDate)) {
			cancelledText.setTextColor(Color.RED);
			swipedLocationMessage = getResources()
					.getString(R.string.tvp_pass_notyetvalid)
							+ ". ";
		} else if (!isValidForSite()) {
			cancelledText.setTextColor(Color.RED);
			swipedLocationMessage = "Invalid For This "
					+ AppPreferences.getSiteLevelName(this) + ". ";
		}

		// The swipe-state text is always appended. SwipedOut takes priority over SwipedIn, and a
		// pass with neither flag gets the generated text.
		if (visitorPass.SwipedOut) {
			swipedLocationMessage += getResources()
					.getString(R.string.tvp_pass_swipedout);
		} else if (visitorPass.SwipedIn) {
			swipedLocationMessage += getResources()
					.getString(R.string.tvp_pass_swipedin);

		} else {
			swipedLocationMessage += getResources()
					.getString(R.string.tvp_pass_generated);
		}

		cancelledText.setText(swipedLocationMessage);

		validText = (TextView) findViewById(R.id.tvValid);
		notValidText = (TextView) findViewById(R.id.tvNotValid);

		// The banner comes from the four check methods rather than from the message above; any
		// failing check shows the not-valid banner.
		if (!isNotCancelled() || !isNotSuspended() || !isWithinValidPeriod() || !isValidForSite()) {
			validText.setVisibility(View.GONE);
			notValidText.setVisibility(View.VISIBLE);
		} else {
			validText.setVisibility(View.VISIBLE);
			notValidText.setVisibility(View.GONE);
		}
		
		//Set the colors
		if(AppPreferences.getStandardColour(this) != null)
		{
			passNumberText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			validOnText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			validToText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			visitorText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			vehicleText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			vehicleRegText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			visitingText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			visitingContactText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			siteText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		}
	}
}
