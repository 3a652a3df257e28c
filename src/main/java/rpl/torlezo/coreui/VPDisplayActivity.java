/*
 * Shows a VP and, when the launching intent allows it, offers a team swipe out. That action builds
 * a new confirmed swipe of type "Visitor Team Swipe Out" from the displayed swipe, stores it
 * locally, removes it from the session's list and starts its upload. It then closes without
 * waiting for the upload's result. The back button only closes the screen.
 */
package rpl.torlezo.coreui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.UploadSwipeTask;

public class VPDisplayActivity extends DisplayVPBaseActivity implements MessageListener
{
	private Button backButton;
	private Button swipeOutButton;
	private Boolean allowTeamSwipeOut;
	private boolean swipeOutInProgress;
	private UploadSwipeTask uploadTask;
	
	private void closeScreen()
	{
		finish();			
	}
	
	private void recordTeamSwipeOut()
	{
		//Insert a team swipe out copied from the current swipe, upload it and close the activity
		SwipeEvent swipeEvent = new SwipeEvent();
		// The local swipeEvent shadows the field, so each this.swipeEvent on the right is the
		// displayed swipe and the plain name is the new one.
		swipeEvent.TravelTimeFromPlaceOfRestHours = this.swipeEvent.TravelTimeFromPlaceOfRestHours;
		swipeEvent.TravelTimeFromPlaceOfRestMinutes = this.swipeEvent.TravelTimeFromPlaceOfRestMinutes;
		swipeEvent.TravelTimeToPlaceOfRestHours = this.swipeEvent.TravelTimeToPlaceOfRestHours;
		swipeEvent.TravelTimeToPlaceOfRestMinutes = this.swipeEvent.TravelTimeToPlaceOfRestMinutes;
		// Only the time is fresh, taken as a GMT timestamp; travel times, location, card, sponsor
		// and site codes all come from the displayed swipe.
		swipeEvent.SwipeTime = DateUtils.getGmtTimestamp();
		swipeEvent.Latitude = this.swipeEvent.Latitude;
		swipeEvent.Longitude = this.swipeEvent.Longitude;
		swipeEvent.IsDeleted = false;
		swipeEvent.LoadedFromCache = this.swipeEvent.LoadedFromCache;
		swipeEvent.SwipeType = "Visitor Team Swipe Out";
		swipeEvent.SwipeMethod = this.swipeEvent.SwipeMethod;
		swipeEvent.UpLoadedToServer = false;
		swipeEvent.Card = this.swipeEvent.Card;
		// The VP object is shared with the displayed swipe by reference rather than duplicated.
		swipeEvent.VP = this.swipeEvent.VP;
		swipeEvent.SwipeConfirmed = true;
		swipeEvent.BatchID = this.swipeEvent.BatchID;
		swipeEvent.SponsorID = this.swipeEvent.SponsorID;
		swipeEvent.SponsorName = this.swipeEvent.SponsorName; 
		swipeEvent.ControllerSerialNo = this.swipeEvent.ControllerSerialNo;
		swipeEvent.VP.VisitorPassNumber = this.swipeEvent.VP.VisitorPassNumber;	
		swipeEvent.ProjectID = this.swipeEvent.ProjectID;
		swipeEvent.SiteCode = this.swipeEvent.SiteCode;
		swipeEvent.ZoneCode = this.swipeEvent.ZoneCode;
		
		database.InsertSwipeEvent(swipeEvent);
		
		((AppSession)getApplicationContext()).removeSwipeEvent(swipeEvent);

		ArrayList<SwipeEvent> swipes = new ArrayList<SwipeEvent>();
		swipes.add(swipeEvent);
		uploadTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipes, AppSession.database, AppPreferences.getReaderId(this));
		// The upload is started without a network check and the activity finishes right after,
		// which is why onMessage has nothing to do here.
		uploadTask.execute("");
		
		finish();
	}
	
	// MessageListener Members
	@Override
	public void onMessage(String messageId) 
	{
	
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent pIntent = getIntent();
		// Defaults to false when the extra is missing, and the swipe-out button is set visible
		// only when the caller passes true.
		allowTeamSwipeOut  = pIntent.getBooleanExtra("allowTeamMemberSwipeOut", false);
		
		setContentView(R.layout.activity_tvpcheck_display);
		
		super.onCreate(savedInstanceState);

		backButton = (Button)findViewById(R.id.btnBack);			
		backButton.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								closeScreen();
							}
						}			        			
					);
		
		swipeOutButton = (Button)findViewById(R.id.btnSwipeOut);
		if(allowTeamSwipeOut)
			swipeOutButton.setVisibility(View.VISIBLE);
		
		swipeOutButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The flag and the disabled button stop a second tap from recording a
						// second team swipe out.
						if(!swipeOutInProgress){
							swipeOutButton.setEnabled(false);
							swipeOutInProgress = true;				
							recordTeamSwipeOut();							
						}
					}
				}			        			
					);
	}
}
