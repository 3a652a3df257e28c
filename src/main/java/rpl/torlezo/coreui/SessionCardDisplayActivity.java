/*
 * Shows one card's session screen and lets the operator swipe that card out of its zone or its
 * whole site. onCreate reads the intent flags, wires the buttons, then hands over to the base
 * class; after that it looks up the card's current zone among the session's swipe events and
 * offers fatigue questions if they apply. A swipe out builds a new SwipeEvent from the displayed
 * one and stores it in the database. It then starts an upload task, updates the in-memory session
 * list and closes the screen. The back button saves any travel times entered in the card fragment
 * before closing.
 */
package rpl.torlezo.coreui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.torlezo.fragments.CoreCardFragment;
import rpl.torlezo.model.FatigueQuestions;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.web.FatigueInformation;
import rpl.torlezo.web.async.UploadSwipeTask;

public class SessionCardDisplayActivity extends SentinelCardActivity {
	private Button backButton, zoneSwipeOutButton,siteSwipeOutButton;
	private String zoneCode=null;
	private LinearLayout zoneLayout;
	private Boolean allowTeamMemberSwipeOut,noFatigueQuestions,showOwnCard;
	private UploadSwipeTask swipeUploadTask;
	private boolean zoneSwipeOutPending,siteSwipeOutPending;

	@Override
	public void showStatus(String status) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Each missing extra reads as false, so a plain launch hides the swipe-out buttons, allows
		// fatigue questions and disables the competence check.
		allowTeamMemberSwipeOut=getIntent().getBooleanExtra("allowTeamMemberSwipeOut",false);
		noFatigueQuestions=getIntent().getBooleanExtra("noFatigueQuestions",false);
		showOwnCard=getIntent().getBooleanExtra("showowncard",false);

		// The competence check runs only when the card owner is viewing their own card; the flag
		// is set before super.onCreate runs.
		if (showOwnCard) {
			competenceCheckDisabled=false;
		} else {
			competenceCheckDisabled=true;
		}

		setContentView(R.layout.activity_session_card_display);
		
		backButton = (Button) super.findViewById(R.id.btnBack);   
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTravelTimesAndClose();
			}
		});
		
		zoneSwipeOutButton = (Button) super.findViewById(R.id.btnZoneSwipeOut);
		siteSwipeOutButton = (Button) super.findViewById(R.id.btnSiteSwipeOut);
		
		zoneSwipeOutButton.setText("Swipe Out of "+AppPreferences.getZoneLevelName(this));
		siteSwipeOutButton.setText("Swipe Out of "+AppPreferences.getSiteLevelName(this));
		
		zoneLayout= (LinearLayout) super.findViewById(R.id.layoutZoneSwipeOut);
		
		// When team swipe-out is not allowed, visibility is left exactly as the layout declares
		// it.
		if (allowTeamMemberSwipeOut){
			zoneSwipeOutButton.setVisibility(View.VISIBLE);
			siteSwipeOutButton.setVisibility(View.VISIBLE);
		}
			

		zoneSwipeOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending flag and the disabled button stop a second tap from recording a
				// duplicate swipe while the first is handled; swipeOut ends with finish(), so the
				// flag is not reset.
				if (!zoneSwipeOutPending){
					zoneSwipeOutButton.setEnabled(false);
					zoneSwipeOutPending=true;
					swipeOut(true);
				}
			}
		});
		
		siteSwipeOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!siteSwipeOutPending){
					siteSwipeOutButton.setEnabled(false);
					siteSwipeOutPending=true;
					swipeOut(false);
				}
				
			}
		});

		// Color.parseColor throws IllegalArgumentException on an unparseable string, so the stored
		// colour must be a valid colour string.
		if (AppPreferences.getStandardColour(this)!=null){
			backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			zoneSwipeOutButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			siteSwipeOutButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		}

		// The zone lookup and fatigue checks below read swipeEvent, so they follow this call.
		super.onCreate(savedInstanceState);
		
		// The first session event whose card has the same SentinelNumber supplies the zone. For
		// example, events for cards 11 (zone "Z1") and 42 (zone "Z7") with card 42 shown give
		// "Z7". Events without a card are skipped.
		for (SwipeEvent s : ((AppSession)getApplicationContext()).getSwipeEvents()) {
			if (s.Card!=null){
			if (s.Card.SentinelNumber.equals(swipeEvent.Card.SentinelNumber)) {
				zoneCode=s.ZoneCode;
				break;
			}
			}
		}
		
		// With no known zone there is nothing to leave below site level, so the whole zone
		// swipe-out row is hidden.
		if ((zoneCode==null) || (zoneCode.equals(""))){
			zoneLayout.setVisibility(View.GONE);
		}

		if (AppPreferences.getFatigueManagementActive(this)){
			if (!noFatigueQuestions) offerFatigueQuestions();
		}
	}
	
	private void offerFatigueQuestions(){
		
		CoreCardFragment cardFragment = (CoreCardFragment) super.getSupportFragmentManager().findFragmentByTag(cardFragmentTag);
		
		// Questions are offered only for these five swipe types; any other type shows no
		// questions.
		if (swipeEvent.SwipeType.equals("Swipe In") || swipeEvent.SwipeType.equals("Cardless Swipe In")
				|| swipeEvent.SwipeType.equals("Self Swipe In") || swipeEvent.SwipeType.equals("Team Swipe Out")
				|| swipeEvent.SwipeType.equals("Self Swipe Out")) {
			FatigueQuestions questions = ((AppSession) getApplicationContext()).getFatigueQuestions(swipeEvent.Card.SerialNumber);

			FatigueInformation fatigueInformation=new FatigueInformation();
			// A value already answered in the session takes precedence over the swipe event's own
			// value. For example, a null session hours answer with 2 on the swipe event gives 2.
			// The questions object is dereferenced here, so the session must return one for this
			// serial number.
			fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestHours=questions.TravelTimeFromPlaceOfRestHours==null ? swipeEvent.TravelTimeFromPlaceOfRestHours : questions.TravelTimeFromPlaceOfRestHours;
			fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestMinutes=questions.TravelTimeFromPlaceOfRestMinutes==null ? swipeEvent.TravelTimeFromPlaceOfRestMinutes : questions.TravelTimeFromPlaceOfRestMinutes;
			fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestHours=questions.TravelTimeToPlaceOfRestHours==null ? swipeEvent.TravelTimeToPlaceOfRestHours : questions.TravelTimeToPlaceOfRestHours;
			fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestMinutes=questions.TravelTimeToPlaceOfRestMinutes==null ? swipeEvent.TravelTimeToPlaceOfRestMinutes : questions.TravelTimeToPlaceOfRestMinutes;

			// If the card fragment is not attached yet, the base class holds the information until
			// it can be shown.
			if (cardFragment != null) {
				cardFragment.showFatigueQuestions(fatigueInformation);
			}else{
				super.deferFatigueQuestions(fatigueInformation);
			}
		}
	}

	/**
	 * Stores the fragment's current travel-time answers in the session against the card's serial
	 * number, so a later visit can prefill them; without a fragment it just closes.
	 */
	private void saveTravelTimesAndClose(){
		
		CoreCardFragment cardFragment = (CoreCardFragment) super.getSupportFragmentManager().findFragmentByTag(cardFragmentTag);
		if (cardFragment!=null) {
			FatigueQuestions fq=cardFragment.getFatigueQuestions();
			((AppSession) getApplicationContext()).updateTravelTimes(swipeEvent.Card.SerialNumber,
					fq.TravelTimeFromPlaceOfRestHours,fq.TravelTimeFromPlaceOfRestMinutes,
					fq.TravelTimeToPlaceOfRestHours,fq.TravelTimeToPlaceOfRestMinutes);
		}
			
		finish();
	}
	
	/**
	 * zone=true leaves the zone only, and false leaves the site. The new event copies location,
	 * card, batch, sponsor and project details from the displayed event, but gets a fresh GMT
	 * timestamp and is marked confirmed and not yet uploaded.
	 */
	private void swipeOut(boolean zone) {
		
		SwipeEvent s = new SwipeEvent();
		CoreCardFragment cardFragment = (CoreCardFragment) super.getSupportFragmentManager().findFragmentByTag(cardFragmentTag);
		if (cardFragment!=null) {
			FatigueQuestions fq=cardFragment.getFatigueQuestions();
			s.TravelTimeFromPlaceOfRestHours=fq.TravelTimeFromPlaceOfRestHours;
			s.TravelTimeFromPlaceOfRestMinutes=fq.TravelTimeFromPlaceOfRestMinutes;
			s.TravelTimeToPlaceOfRestHours=fq.TravelTimeToPlaceOfRestHours;
			s.TravelTimeToPlaceOfRestMinutes=fq.TravelTimeToPlaceOfRestMinutes;
		}

		s.SwipeTime = DateUtils.getGmtTimestamp();
		s.Latitude = swipeEvent.Latitude;
		s.Longitude = swipeEvent.Longitude;
		s.IsDeleted = false;
		s.LoadedFromCache = swipeEvent.LoadedFromCache;

        // The swipe type follows the session's current swipe event, not the card being displayed.
        if (AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
            s.SwipeType = "Self Swipe Out";
        else
            s.SwipeType = "Team Swipe Out";

		s.SwipeMethod = swipeEvent.SwipeMethod;
		s.UpLoadedToServer = false;
		// s.Card is the same object as swipeEvent.Card, so clearing CardID below also clears it on
		// the displayed event's card.
		s.Card = swipeEvent.Card;
		s.VP = swipeEvent.VP;
		s.SwipeConfirmed = true;
		s.BatchID = swipeEvent.BatchID;
		s.SponsorID = swipeEvent.SponsorID;
		s.SponsorName = swipeEvent.SponsorName;
		
		s.ControllerSerialNo= this.swipeEvent.ControllerSerialNo;
		
		s.Card.CardID=null;
		s.Card.QRCode = swipeEvent.Card.QRCode;
		
		s.ProjectID = swipeEvent.ProjectID;
		s.SiteCode = swipeEvent.SiteCode;
		// Only a zone swipe out carries the zone code.
		if (zone) s.ZoneCode=swipeEvent.ZoneCode;
		

		// The event is saved locally before the upload task starts, so it is already recorded when
		// the upload runs.
		database.InsertSwipeEvent(s);
		ArrayList<SwipeEvent> eventList = new ArrayList<SwipeEvent>();
		eventList.add(s);

		swipeUploadTask = new UploadSwipeTask(this,
				AppSession.getApiToken(),
				AppPreferences.getCurrentUrl(this),
				eventList,
				AppSession.database,
				AppPreferences.getReaderId(this));

		swipeUploadTask.execute("");
		
		SwipeEvent s1=s.Clone();
		
		// A zone swipe out keeps the card in the session with no zone, so it still counts as on
		// site; a site swipe out removes it from the session entirely.
		if (zone) {
			s1.ZoneCode=null;
			((AppSession)getApplicationContext()).addOrUpdateSwipeEvent(s1);
		} else {
			((AppSession)getApplicationContext()).removeSwipeEvent(s1);
		}

		// Only a self-swiping card leaving the site asks the caller, through the result, to show
		// the swipe history.
		if (AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe && !zone) {
			//Send a response to the calling activity so that it can display the swipe history
			Intent resultIntent=new Intent();
		    resultIntent.putExtra("ShowHistory",true);
			setResult(Activity.RESULT_OK,resultIntent);
		}

		finish();
	}

}
