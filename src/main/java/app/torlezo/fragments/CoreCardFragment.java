/*
 * Shows one card's status screen. onCreateView reads the card, missing site, zone and project
 * competences, names, colour and flags from the fragment arguments, binds the views, and calls
 * updateCard. updateCard either hides every competence, restriction and fatigue section when the
 * card is blocked or awardCompetence is set, or fills those tables. Fatigue data arrives later
 * through showFatigueInformation and showFatigueQuestions, or through the preloaded methods, which
 * only store it; onResume replays whatever was stored. Travel times picked in a time picker are
 * written into fatigueQuestions, which getFatigueQuestions exposes, and into savedQuestions, which
 * takes precedence whenever the questions are shown again.
 */
package app.torlezo.fragments;

import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import rpl.torlezo.model.FatigueQuestions;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.WorkRestriction;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.web.FatigueInformation;
import rpl.torlezo.web.FatigueInformationPreviousLocation;

public class CoreCardFragment extends Fragment
{
	private TextView timeSinceSwipeOutView;
	private TableLayout previousLocationsTable;
	private TextView travelTimeFromView;
	private TextView travelTimeToView;
	private Button travelTimeFromButton;
	private Button travelTimeToButton;
	private TextView operationalView;
	private TextView messageView;
	private TextView zoneMessageView;
	private TextView projectMessageView;
	
	private LinearLayout fatigueInformationLayout;
	private LinearLayout fatigueQuestionsLayout;
	private LinearLayout timeSinceSwipeOutLayout;
	
	/**
	 * Shown as the time since swipe-out when showFatigueInformation receives null fatigue data.
	 */
	private String unknownStatus = "Unknown (No Connection)";
	/**
	 * Shown in place of a swipe-out time when no swipe-out time exists and the worker is reported
	 * as swiped in.
	 */
	private String stillSwipedIn = "Still Swiped In"; //TODO: String literal.
	private String colour;
	
	
	//==================================================
	//Site	
	private TextView thirdLabelSuspended;
	private TextView thirdLabel;
	//==================================================
	//Zone
	private TextView fifthLabelSuspended;
	private TextView fifthLabel;
	//==================================================
	//Project
	private TextView seventhLabelSuspended;
	private TextView seventhLabel;
	//==================================================
	private TextView lastUpdatedView;
	private TextView lastUpdatedLabel;
	private TextView currentlySwipeIntoView;
	private TextView currentlySwipeIntoLabel;
	
	private TextView firstLabel;
	private TextView firstValue;
	private TextView secondValue; 
	private TextView secondLabel;
	
	private ImageView cardImage;
	
	private SentinelCard sentinelCard;
	private String currentlySwipedInto;
	/**
	 * Starts at -1 but is always overwritten in onCreateView; Bundle.getInt yields 0 when the key
	 * is absent. It is compared in minutes against the time since the last swipe-out.
	 */
	private Integer minRestPeriodHours = -1;
	
	
	private String productName;
	private String siteLevelName;
	private String zoneLevelName;
	private String projectLevelName;
	
	//==================================================
	//table layout for the sentinel view.
	private TableLayout coreTable; 
	private TableLayout coreSuspendedTable;
	
	private TableLayout zoneCoreTable;
	private TableLayout zoneCoreSuspendedTable;
	
	private TableLayout projectCoreTable;
	private TableLayout projectCoreSuspendedTable;
	
	private TableLayout workRestrictionsTable;
	//==================================================
	
	private FatigueQuestions fatigueQuestions = new FatigueQuestions();
	
	/**
	 * Set by the show and preloaded methods. onResume reads them to decide which fatigue sections
	 * to redraw, so data that arrives before the view is resumed is still shown.
	 */
	private Boolean informationLoaded = false;
	private Boolean questionsLoaded = false;
	/**
	 * Shared by the information and questions paths, so the most recent caller of any of the four
	 * receiving methods decides what both sections show on replay.
	 */
	private FatigueInformation fatigueInformation = null;
	
	
	/**
	 * Read in onCreateView from the arguments. Each list must be non-null, because the add methods
	 * call size() on it and iterate over it.
	 */
	private ArrayList<SiteCompetence> missingSiteCompetences;
	private Boolean siteCompetencesValid;
	private ArrayList<ZoneCompetence> missingZoneCompetences;
	private Boolean zoneCompetencesValid;
	private ArrayList<ProjectCompetence> missingProjectCompetences;
	private Boolean projectCompetencesValid;
	
	private String currentSiteName;
	private String currentZoneName;
	private String currentProjectName;
	
	/**
	 * When true, updateCard and both fatigue methods hide their sections exactly as they do for a
	 * blocked card.
	 */
	private Boolean awardCompetence;
	private Boolean isOnline;
	
	/**
	 * Adds one single-label row per work restriction. A restriction with a non-empty until date is
	 * marked as temporary; any other restriction shows its name alone.
	 */
	private void addWorkRestrictions()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
	    
	    for(WorkRestriction workRestriction: sentinelCard.WorkRestrictions)
	    {
	    	TableRow row = new TableRow(getActivity());
			
	    	TextView label = new TextView(getActivity());
	    	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			// A width of 0 combined with a weight makes the TableRow share out the width by weight
			// instead of by the text's own size.
			layoutParams.weight = 2;
			layoutParams.leftMargin = 15;
			layoutParams.width = 0;
	    	
			// A null until date and an empty one are both treated as having no end date.
			if (workRestriction.getUntilDate() != null && !workRestriction.getUntilDate().equals("")) //TODO: String literal.
			{
				label.setText(workRestriction.Name + " (Temp)"); //TODO: String literal.
				label.setLayoutParams(layoutParams);
			}
			else
			{
				label.setText(workRestriction.Name);
				label.setLayoutParams(layoutParams);
			}
			label.setTextColor(Color.BLACK);
			
			TableRow.LayoutParams spaceLayout = new TableRow.LayoutParams();
			spaceLayout.width = 0;
			spaceLayout.weight = 1;
			spaceLayout.gravity = Gravity.LEFT;
			
			TextView space = new TextView(getActivity());
			space.setLayoutParams(spaceLayout);
			
			row.addView(label);					
			workRestrictionsTable.addView(row);			
	    }	
	} 
	
	/**
	 * When the site competences are invalid, shows a message built from the competences_invalid
	 * resource, the site level name and the current site name, and hides both fatigue layouts. It
	 * then lists each missing site competence in the suspended colour.
	 */
	private void addSiteCompetences()
	{
		if(siteCompetencesValid)
		{
			messageView.setVisibility(View.GONE);
		}
		else
		{
			messageView.setText(getActivity().getResources().getString(R.string.competences_invalid) + " " + siteLevelName + " " + currentSiteName); //TODO: String literal.
			messageView.setVisibility(View.VISIBLE);
			
			fatigueInformationLayout.setVisibility(View.GONE);
			fatigueQuestionsLayout.setVisibility(View.GONE);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
	    
		// The table stays hidden when nothing is missing, so an empty section never appears.
		if (missingSiteCompetences.size() == 0)
			coreTable.setVisibility(View.GONE);
		else
			coreTable.setVisibility(View.VISIBLE);
		
		for(SiteCompetence siteCompetance: missingSiteCompetences)
	    {
	    	TableRow row = new TableRow(getActivity());
	    	TableRow.LayoutParams tablelayoutparams = new TableRow.LayoutParams();
			tablelayoutparams.leftMargin = 15;
			row.setLayoutParams(tablelayoutparams);
			
			TextView label = new TextView(getActivity());
			
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			layoutParams.weight = 9;
			layoutParams.width = 0;
			layoutParams.gravity = Gravity.LEFT;
			
			TableRow.LayoutParams rightParams = new TableRow.LayoutParams();
			rightParams.weight = 5;
			rightParams.width = 0;
			rightParams.leftMargin = 0;
			rightParams.gravity = Gravity.LEFT;
			
			layoutParams.leftMargin = 15;
			
			// Only one suffix is added, and site-specific wins over company-specific. For example,
			// a site-specific "Induction" at site "North" is shown as "Induction (North)".
			String name = siteCompetance.Name;
			if(siteCompetance.SiteSpecific)
			{
				name += " (" + siteCompetance.SiteName + ")";
			}
			else
			{
				if(siteCompetance.CompanySpecific)
				{
					name += " (" + siteCompetance.CompanyName + ")";
				}
			}
			
			label.setText(name);
			layoutParams.rightMargin = 0;
			label.setTypeface(null, 0);
			
			label.setTextColor(getResources().getColor(R.color.SuspendedCompetenceColour));
			
			label.setLayoutParams(layoutParams);
			
			row.addView(label);
			
			coreTable.addView(row);						
		}
		
		// The suspended variant of the site table is always hidden once this method has run.
		coreSuspendedTable.setVisibility(View.GONE);
	}
	
	/**
	 * Zone version of addSiteCompetences. It uses the zone message view, the zone level name and
	 * the current zone name.
	 */
	private void addZoneCompetences()
	{
		if(zoneCompetencesValid)
		{
			zoneMessageView.setVisibility(View.GONE);
		}
		else
		{
			zoneMessageView.setText(getActivity().getResources().getString(R.string.competences_invalid) + " " + zoneLevelName + " " + currentZoneName); //TODO: String literal.
			zoneMessageView.setVisibility(View.VISIBLE);
			
			fatigueInformationLayout.setVisibility(View.GONE);
			fatigueQuestionsLayout.setVisibility(View.GONE);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
	    
		if (missingZoneCompetences.size() == 0)
			zoneCoreTable.setVisibility(View.GONE);
		else
			zoneCoreTable.setVisibility(View.VISIBLE);
		
		for(ZoneCompetence zoneCompetance: missingZoneCompetences)
	    {
	    	TableRow row = new TableRow(getActivity());
	    	TableRow.LayoutParams tablelayoutparams = new TableRow.LayoutParams();
			tablelayoutparams.leftMargin = 15;
			row.setLayoutParams(tablelayoutparams);
			
			TextView label = new TextView(getActivity());
			
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			layoutParams.weight = 9;
			layoutParams.width = 0;
			layoutParams.gravity = Gravity.LEFT;
			
			TableRow.LayoutParams rightParams = new TableRow.LayoutParams();
			rightParams.weight = 5;
			rightParams.width = 0;
			rightParams.leftMargin = 0;
			rightParams.gravity = Gravity.LEFT;
			
			layoutParams.leftMargin = 15;
			
			// The suffix precedence is site, then zone, then company. Site and zone suffixes use
			// the current site and zone names passed in the arguments, not names carried on the
			// competence.
			String name = zoneCompetance.Name;
			if(zoneCompetance.SiteSpecific)
			{
				name += " (" + currentSiteName + ")";
			}
			else
			{
				if(zoneCompetance.ZoneSpecific)
				{
					name += " (" + currentZoneName + ")";
				}
				else
				{
					if(zoneCompetance.CompanySpecific)
					{
						name += " (" + zoneCompetance.CompanyName + ")";
					}
				}
			}
			
			label.setText(name);
			layoutParams.rightMargin = 0;
			label.setTypeface(null, 0);
			
			label.setTextColor(getResources().getColor(R.color.SuspendedCompetenceColour));
			
			label.setLayoutParams(layoutParams);
			
			row.addView(label);
			
			zoneCoreTable.addView(row);						
		}
		
		zoneCoreSuspendedTable.setVisibility(View.GONE);
	}
	
	/**
	 * Project version of addSiteCompetences. It uses the project message view, the project level
	 * name and the current project name.
	 */
	private void addProjectCompetences()
	{
		if(projectCompetencesValid)
		{
			projectMessageView.setVisibility(View.GONE);
		}
		else
		{
			projectMessageView.setText(getActivity().getResources().getString(R.string.competences_invalid) + " " + projectLevelName + " " + currentProjectName); //TODO: String literal.
			projectMessageView.setVisibility(View.VISIBLE);
		
			fatigueInformationLayout.setVisibility(View.GONE);
			fatigueQuestionsLayout.setVisibility(View.GONE);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
	    
		if (missingProjectCompetences.size() == 0)
			projectCoreTable.setVisibility(View.GONE);
		else
			projectCoreTable.setVisibility(View.VISIBLE);
		
		for(ProjectCompetence projectCompetance: missingProjectCompetences)
	    {
	    	TableRow row = new TableRow(getActivity());
	    	TableRow.LayoutParams tablelayoutparams = new TableRow.LayoutParams();
			tablelayoutparams.leftMargin = 15;
			row.setLayoutParams(tablelayoutparams);
			
			
			TextView label = new TextView(getActivity());
			
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			layoutParams.weight = 9;
			layoutParams.width = 0;
			layoutParams.gravity = Gravity.LEFT;
			
			TableRow.LayoutParams rightParams = new TableRow.LayoutParams();
			rightParams.weight = 5;
			rightParams.width = 0;
			rightParams.leftMargin = 0;
			rightParams.gravity = Gravity.LEFT;
			
			layoutParams.leftMargin = 15;
			
			// Project-specific takes precedence over company-specific. Unlike the zone case, the
			// project suffix comes from the competence's own ProjectName.
			String name = projectCompetance.Name;
			if(projectCompetance.ProjectSpecific)
			{		
				name += " (" + projectCompetance.ProjectName + ")";
			}
			else
			{
				if(projectCompetance.CompanySpecific)
				{	
					name += " (" + projectCompetance.CompanyName + ")";
				}
			}
			
			label.setText(name);
			layoutParams.rightMargin = 0;
			label.setTypeface(null, 0);
			
			label.setTextColor(getResources().getColor(R.color.SuspendedCompetenceColour));
			
			label.setLayoutParams(layoutParams);
			
			row.addView(label);
			
			projectCoreTable.addView(row);						
		}
		
		projectCoreSuspendedTable.setVisibility(View.GONE);
	}
	
	/**
	 * Opens a picker preset to the stored travel time for timeType, with -1 mapped to 0. Both
	 * known types set the twelve-hour limit. An unrecognised timeType opens at 0:00 without that
	 * limit, and the result is then ignored by onTravelTimeSet. The timeType strings here must
	 * match those passed by the button handlers and those tested in onTravelTimeSet exactly.
	 */
	private void showTimePicker(int minuteInterval, final String timeType)
	{
		int hours = 0;
		int minutes = 0;
		boolean limitToTwelveHours = false;
		
		if (timeType.equals("Travel Time From Place Of Rest")) //TODO: String literal.
		{
			hours = (fatigueQuestions.TravelTimeFromPlaceOfRestHours == -1) ? 0 : fatigueQuestions.TravelTimeFromPlaceOfRestHours;
        	minutes = (fatigueQuestions.TravelTimeFromPlaceOfRestMinutes == -1) ? 0 : fatigueQuestions.TravelTimeFromPlaceOfRestMinutes;
        	limitToTwelveHours = true;
		}
		
		if (timeType.equals("Travel Time To Place Of Rest")) //TODO: String literal.
		{
			hours = (fatigueQuestions.TravelTimeToPlaceOfRestHours == -1) ? 0 : fatigueQuestions.TravelTimeToPlaceOfRestHours;
        	minutes = (fatigueQuestions.TravelTimeToPlaceOfRestMinutes == -1) ? 0 : fatigueQuestions.TravelTimeToPlaceOfRestMinutes;
        	limitToTwelveHours = true;
		}
		
		MinuteIntervalTimePickerDialog timePickerDialog = new MinuteIntervalTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				// The final timeType captured here is how the result gets routed back to the
				// matching field.
				onTravelTimeSet(timeType, hourOfDay, minute);
			}
		}, hours, minutes, true, minuteInterval, timeType, limitToTwelveHours);
		timePickerDialog.show();
	}
	
	/**
	 * Holds only the values the user picked. showFatigueQuestions prefers any non-negative value
	 * here over server data, so a pick survives a later replay from onResume or a new
	 * showFatigueQuestions call.
	 */
	FatigueQuestions savedQuestions = new FatigueQuestions();
	
	/**
	 * Writes the picked time into the exported answers, the visible text and savedQuestions.
	 * Keeping all three in step is what lets a later showFatigueQuestions show the same value.
	 */
	private void onTravelTimeSet(String timeType, int hour, int minute)
	{		
		if (timeType.equals("Travel Time From Place Of Rest")) //TODO: String literal.
		{
			fatigueQuestions.TravelTimeFromPlaceOfRestHours = hour;
			fatigueQuestions.TravelTimeFromPlaceOfRestMinutes = minute;
			
			travelTimeFromView.setText(formatDuration(hour, minute));
			
			savedQuestions.TravelTimeFromPlaceOfRestHours = hour;
			savedQuestions.TravelTimeFromPlaceOfRestMinutes = minute;
		}
				
		if (timeType.equals("Travel Time To Place Of Rest")) //TODO: String literal.
		{
			fatigueQuestions.TravelTimeToPlaceOfRestHours = hour;
			fatigueQuestions.TravelTimeToPlaceOfRestMinutes = minute;
			
			travelTimeToView.setText(formatDuration(hour, minute));
			
			savedQuestions.TravelTimeToPlaceOfRestHours = hour;
			savedQuestions.TravelTimeToPlaceOfRestMinutes = minute;
		}
	}
	
	/**
	 * First of the five rows that showFatigueInformation appends for each previous location. It
	 * pairs a "Previous <site level>:" label with the location's last known site name.
	 */
	private void addPreviousLocationRow(FatigueInformationPreviousLocation fatigueInformationPreviousLocation)
	{
		TableRow row = new TableRow(getActivity());
		
		// Width 0 and weight 1 let the label column take the remaining space, while the value
		// column wraps its content.
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = 5;
		
		TextView firstLabel = new TextView(getActivity());
		firstLabel.setText("Previous " + siteLevelName + ":"); //TODO: String literal.
		firstLabel.setLayoutParams(layoutParams);
		firstLabel.setTextColor(Color.BLACK);
		
		TableRow.LayoutParams secondLayoutParams = new TableRow.LayoutParams();
		secondLayoutParams.leftMargin = 5;
		
		TextView secondLabel = new TextView(getActivity());
		secondLabel.setText(fatigueInformationPreviousLocation.LastKnownSiteName);
		secondLabel.setLayoutParams(secondLayoutParams);
		secondLabel.setTextColor(Color.BLACK);
		
		row.addView(firstLabel);
		row.addView(secondLabel);	
		
		previousLocationsTable.addView(row);		
	}
	
	
	/**
	 * Appends the swipe-out row. With no swipe-out time it shows "Still Swiped In" when
	 * isCurrentLocation is true, and blank text otherwise.
	 */
	private void addTimeSwipedOutRow(FatigueInformationPreviousLocation fatigueInformationPreviousLocation, Boolean isCurrentLocation)
	{
		TableRow row = new TableRow(getActivity());
		
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = 5;
		
		TextView firstLabel = new TextView(getActivity());
		firstLabel.setText("Time Swiped Out:");
		firstLabel.setLayoutParams(layoutParams);
		firstLabel.setTextColor(Color.BLACK);
		
		TableRow.LayoutParams secondLayoutParams = new TableRow.LayoutParams();
		secondLayoutParams.leftMargin = 5;
		
		TextView secondLabel = new TextView(getActivity());
		
		if(fatigueInformationPreviousLocation.getLastKnownSwipeOutTime() == null)
		{
			if(!isCurrentLocation)
			{
				// The caller passes fatigueInformation.SwipedIn for every location, so while the
				// worker is swiped in, every location without a swipe-out time shows the
				// still-swiped-in text.
				secondLabel.setText(null);
			}
			else
			{		
				secondLabel.setText(stillSwipedIn);
			}
		}
		else
		{
			secondLabel.setText((String) DateFormat.format("dd/MM/yyyy kk:mm:ss", fatigueInformationPreviousLocation.getLastKnownSwipeOutTime()));
		}
		
		secondLabel.setLayoutParams(secondLayoutParams);
		secondLabel.setTextColor(Color.BLACK);
		
		row.addView(firstLabel);
		row.addView(secondLabel);	
		
		previousLocationsTable.addView(row);		
	}
	
	/**
	 * Appends a row of two empty cells, used as a spacer after each location's group of rows.
	 */
	private void addEmptyRow()
	{
		TableRow row = new TableRow(getActivity());
		
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = 5;
		
		TextView firstLabel = new TextView(getActivity());
		firstLabel.setText("");
		firstLabel.setLayoutParams(layoutParams);
		firstLabel.setTextColor(Color.BLACK);
		
		TableRow.LayoutParams secondLayoutParams = new TableRow.LayoutParams();
		secondLayoutParams.leftMargin = 5;
		
		TextView secondLabel = new TextView(getActivity());
		secondLabel.setText("");
		secondLabel.setLayoutParams(secondLayoutParams);
		secondLabel.setTextColor(Color.BLACK);
		
		row.addView(firstLabel);
		row.addView(secondLabel);	
		
		previousLocationsTable.addView(row);		
	}
	
	/**
	 * Appends the swipe-in row, leaving the value blank when no swipe-in time is known.
	 */
	private void addTimeSwipedInRow(FatigueInformationPreviousLocation fatigueInformationPreviousLocation)
	{
		TableRow row = new TableRow(getActivity());
		
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = 5;
		
		TextView firstLabel = new TextView(getActivity());
		firstLabel.setText("Time Swiped In:");
		firstLabel.setLayoutParams(layoutParams);
		firstLabel.setTextColor(Color.BLACK);
		
		TableRow.LayoutParams secondLayoutParams = new TableRow.LayoutParams();
		secondLayoutParams.leftMargin = 5;
		
		TextView secondLabel = new TextView(getActivity());
		
		if(fatigueInformationPreviousLocation.getLastKnownSwipeInTime() == null)
		{
			secondLabel.setText(null);		
		}
		else
		{
			secondLabel.setText((String) DateFormat.format("dd/MM/yyyy kk:mm:ss", fatigueInformationPreviousLocation.getLastKnownSwipeInTime()));
		}
		
		secondLabel.setLayoutParams(secondLayoutParams);
		secondLabel.setTextColor(Color.BLACK);
		
		row.addView(firstLabel);
		row.addView(secondLabel);	
		
		previousLocationsTable.addView(row);		
	}
	
	/**
	 * Appends the last shift duration row. A null duration leaves the value blank; otherwise the
	 * minutes are rendered by DateUtils.formatMinutes.
	 */
	private void addLastShiftDurationRow(FatigueInformationPreviousLocation fatigueInformationPreviousLocation)
	{
		TableRow row = new TableRow(getActivity());
		
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = 5;
		
		TextView firstLabel = new TextView(getActivity());
		firstLabel.setText("Last Shift Duration:");
		firstLabel.setLayoutParams(layoutParams);
		firstLabel.setTextColor(Color.BLACK);
		
		TableRow.LayoutParams secondLayoutParams = new TableRow.LayoutParams();
		secondLayoutParams.leftMargin = 5;
		
		TextView secondLabel = new TextView(getActivity());
		
		if(fatigueInformationPreviousLocation.LastKnownShiftDurationInMin == null)
		{
			secondLabel.setText(null);		
		}
		else
		{
			secondLabel.setText(DateUtils.formatMinutes(fatigueInformationPreviousLocation.LastKnownShiftDurationInMin));
		}
		
		secondLabel.setLayoutParams(secondLayoutParams);
		secondLabel.setTextColor(Color.BLACK);
		
		row.addView(firstLabel);
		row.addView(secondLabel);	
		
		previousLocationsTable.addView(row);		
	}
	
	/**
	 * Applies the card state to the view. A non-empty display message is shown and hides both
	 * fatigue layouts. A blocked card or awardCompetence hides every competence, restriction and
	 * fatigue section; otherwise the three competence tables and the restrictions are filled. The
	 * display message must be non-null, because equals is called on it.
	 */
	private void updateCard()
	{
		String displayMessage = sentinelCard.getDisplayMessage();
		
		if(!displayMessage.equals(""))
		{
			messageView.setText(displayMessage);
			messageView.setVisibility(View.VISIBLE);
			
			fatigueInformationLayout.setVisibility(View.GONE);
			fatigueQuestionsLayout.setVisibility(View.GONE);
		}
		else
		{
			messageView.setVisibility(View.GONE);
		}
		
		// The card is treated as blocked when it is suspended, cancelled, expired or CSCS-expired,
		// or when it has no primary sponsor. The same test, negated, guards both fatigue methods.
		if((sentinelCard.getIsSuspended() || sentinelCard.getIsCancelled() || sentinelCard.getIsExpired() || sentinelCard.getIsCSCSExpired() || !sentinelCard.hasPrimarySponsor()) || awardCompetence)
		{
  			coreTable.setVisibility(View.GONE);
  			coreSuspendedTable.setVisibility(View.GONE);
  		
  			zoneMessageView.setVisibility(View.GONE);
  			zoneCoreTable.setVisibility(View.GONE);
  			zoneCoreSuspendedTable.setVisibility(View.GONE);
  			
  			projectMessageView.setVisibility(View.GONE);
  			projectCoreTable.setVisibility(View.GONE);
 			projectCoreSuspendedTable.setVisibility(View.GONE);

 			workRestrictionsTable.setVisibility(View.GONE);

 			fatigueInformationLayout.setVisibility(View.GONE);
			fatigueQuestionsLayout.setVisibility(View.GONE);
  		}
		else
		{
			addSiteCompetences(); 
  			addZoneCompetences();
  			addProjectCompetences();
  			addWorkRestrictions();
		}
		
		// This runs in both branches, so a card with no restrictions never shows the restrictions
		// table.
		if(sentinelCard.WorkRestrictions.size() == 0)
		{
	 		workRestrictionsTable.setVisibility(View.GONE);  			
	 	}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View rootView = inflater.inflate(R.layout.coretabfragment, container, false);
		
		// The creator must supply the "card" argument. Every later method dereferences
		// sentinelCard, and a missing argument would fail at the first getDisplayMessage call.
		sentinelCard = (SentinelCard) getArguments().getSerializable("card");
		currentlySwipedInto = getArguments().getString("currentlyswipedinto");
		minRestPeriodHours = getArguments().getInt("fatigueManagementMinRestPeriodInHours");
		
		missingSiteCompetences = (ArrayList<SiteCompetence>)getArguments().getSerializable("missingsitecompetences");
		siteCompetencesValid = getArguments().getBoolean("sitecompetencesvalid");
		missingZoneCompetences = (ArrayList<ZoneCompetence>)getArguments().getSerializable("missingzonecompetences");
		zoneCompetencesValid = getArguments().getBoolean("zonecompetencesvalid");
		missingProjectCompetences = (ArrayList<ProjectCompetence>)getArguments().getSerializable("missingprojectcompetences");
		projectCompetencesValid = getArguments().getBoolean("projectcompetencesvalid");
		currentSiteName = getArguments().getString("currentsitename");
		currentZoneName = getArguments().getString("currentzonename");
		currentProjectName = getArguments().getString("currentprojectname");
		
		colour = getArguments().getString("colour");
		
		productName = getArguments().getString("productName");
		
		siteLevelName = getArguments().getString("siteLevelName");
		zoneLevelName = getArguments().getString("zoneLevelName");
		projectLevelName = getArguments().getString("projectLevelName");
		
		// Both flags default to false when the argument is absent.
		awardCompetence = getArguments().getBoolean("awardCompetence", false);
		isOnline = (Boolean) getArguments().getBoolean("isOnline", false);

		
		cardImage = (ImageView) rootView.findViewById(R.id.imgCardRender);
		
		coreTable = (TableLayout) rootView.findViewById(R.id.tblCore);		
		coreSuspendedTable = (TableLayout)rootView.findViewById(R.id.tblCoreSuspended);
		zoneCoreTable = (TableLayout)rootView.findViewById(R.id.tblZoneCore);
		zoneCoreSuspendedTable = (TableLayout)rootView.findViewById(R.id.tblZoneCoreSuspended);
		projectCoreTable = (TableLayout)rootView.findViewById(R.id.tblProjectCore);
		projectCoreSuspendedTable = (TableLayout)rootView.findViewById(R.id.tblProjectCoreSuspended);
		workRestrictionsTable = (TableLayout)rootView.findViewById(R.id.tblWorkRestrictions);
			
		lastUpdatedView = (TextView)rootView.findViewById(R.id.tvLastUpdated);
		lastUpdatedLabel = (TextView)rootView.findViewById(R.id.tvLastUpdatedLabel);
		currentlySwipeIntoView = (TextView)rootView.findViewById(R.id.tvCurrentlySwipeInto);
		currentlySwipeIntoLabel = (TextView)rootView.findViewById(R.id.tvCurrentlySwipeIntoLabel);
		
		fatigueInformationLayout = (LinearLayout) rootView.findViewById(R.id.layoutFatigueInformation);
		timeSinceSwipeOutView = (TextView) rootView.findViewById(R.id.tvTimeSinceLastSwipeOut);
		previousLocationsTable = (TableLayout) rootView.findViewById(R.id.tblPreviousLocations);
		
		fatigueQuestionsLayout = (LinearLayout) rootView.findViewById(R.id.layoutFatigueQuestions);
		travelTimeFromView = (TextView) rootView.findViewById(R.id.tvTravelTimeFromPlaceOfRest);
		travelTimeToView = (TextView) rootView.findViewById(R.id.tvTravelTimeToPlaceOfRest);
		travelTimeFromButton = (Button) rootView.findViewById(R.id.btnTravelTimeFromPlaceOfRest);
		travelTimeFromButton.setTextColor(Color.parseColor(colour));
		
		travelTimeToButton = (Button) rootView.findViewById(R.id.btnTravelTimeToPlaceOfRest);
		travelTimeToButton.setTextColor(Color.parseColor(colour));
		
		travelTimeFromButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				showTimePicker(15, "Travel Time From Place Of Rest"); //TODO: String literal.
			}
		});
		
		travelTimeToButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				showTimePicker(15, "Travel Time To Place Of Rest"); //TODO: String literal.
			}
		});
		
		messageView = (TextView)rootView.findViewById(R.id.txtMessage);
		zoneMessageView = (TextView)rootView.findViewById(R.id.txtZoneMessage);
		projectMessageView = (TextView)rootView.findViewById(R.id.txtProjectMessage);
			
		// The card's last-updated ticks are used as epoch milliseconds and shown in the device's
		// default time zone.
		Calendar calendarUpdated = Calendar.getInstance(TimeZone.getDefault());
         
        calendarUpdated.setTimeInMillis(sentinelCard.getLastUpdatedDateTicks());
        lastUpdatedView.setText((String) DateFormat.format("dd/MM/yyyy kk:mm", calendarUpdated));
        
        // Online, the label names the product database the card was checked against; offline, it
        // reads "Last updated".
        if(isOnline)
        {
        	lastUpdatedLabel.setText("Checked with " + productName + " Database : ");
        }
        else
        {
        	lastUpdatedLabel.setText("Last updated : ");
        }
        
        // A null or empty value hides both the label and the value, rather than showing an empty
        // field.
        if(currentlySwipedInto != null && !currentlySwipedInto.equals(""))
        {
        	currentlySwipeIntoView.setText(currentlySwipedInto);
        }
        else
        {
        	currentlySwipeIntoLabel.setVisibility(View.GONE);
			currentlySwipeIntoView.setVisibility(View.GONE);
        }
	        
        operationalView = (TextView)rootView.findViewById(R.id.tvOperational);
        
        if (colour != null)
    	{
        	lastUpdatedLabel.setTextColor(Color.parseColor(colour));
        	lastUpdatedView.setTextColor(Color.parseColor(colour));
        	currentlySwipeIntoLabel.setTextColor(Color.parseColor(colour));
        	currentlySwipeIntoView.setTextColor(Color.parseColor(colour));
    	}
        
        firstLabel = (TextView)rootView.findViewById(R.id.textView1);
        firstLabel.setTextColor(Color.parseColor(colour));
        
  
	    firstValue = (TextView) rootView.findViewById(R.id.textViewf1);
	    firstValue.setTextColor(Color.parseColor(colour));
	    
	    secondValue = (TextView) rootView.findViewById(R.id.textViewf2);
	    
	    secondLabel = (TextView) rootView.findViewById(R.id.textView2);
	    secondLabel.setTextColor(Color.parseColor(colour));
	    
	    thirdLabel = (TextView)rootView.findViewById(R.id.textView3);
	    thirdLabel.setTextColor(Color.parseColor(colour));
	    
	    thirdLabelSuspended = (TextView)rootView.findViewById(R.id.textView3Suspended);
	    thirdLabelSuspended.setTextColor(Color.parseColor(colour));
	    
	    fifthLabel = (TextView)rootView.findViewById(R.id.textView5);
	    fifthLabel.setTextColor(Color.parseColor(colour));

	    fifthLabelSuspended = (TextView)rootView.findViewById(R.id.textView5Suspended);
	    fifthLabelSuspended.setTextColor(Color.parseColor(colour));
	    
	    seventhLabel = (TextView)rootView.findViewById(R.id.textView7);
	    seventhLabel.setTextColor(Color.parseColor(colour));

	    seventhLabelSuspended = (TextView)rootView.findViewById(R.id.textView7Suspended);
	    seventhLabelSuspended.setTextColor(Color.parseColor(colour));
	    
	    timeSinceSwipeOutLayout = (LinearLayout)rootView.findViewById(R.id.layoutTimeSinceLastSwipeOut);
	    
	    // Must run last, because updateCard and the add methods use the view fields assigned
	    // above.
	    updateCard();   
      
        return rootView;
	}
	
	/**
	 * Returns an empty string when either part is -1; otherwise it returns, for example, (1, 30)
	 * as "1 h 30 m" and (0, 0) as "0 h 0 m".
	 */
	public String formatDuration(int hour, int minute)
    {
		if (hour != -1 && minute != -1)
			return hour + " h " + minute + " m";
		else
			return "";
	}
		
	/**
	 * Returns the same instance that the picker and showFatigueQuestions keep updating, so the
	 * caller sees later changes.
	 */
	public FatigueQuestions getFatigueQuestions()
	{
		return this.fatigueQuestions;
	}
	
	/**
	 * A null bitmap is ignored and the current image is kept. The method needs onCreateView to
	 * have assigned cardImage first.
	 */
	public void setCardImage(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			cardImage.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Stores the data, marks it loaded, and draws the fatigue information when the card is not
	 * blocked, awardCompetence is false and there is no display message; otherwise it hides the
	 * layout. Null data shows the unknown status text instead of the table.
	 */
	public void showFatigueInformation(FatigueInformation fatigueInformation)
	{
		this.fatigueInformation = fatigueInformation;
		
		informationLoaded = true;
		
		String displayMessage = sentinelCard.getDisplayMessage();
		
		if ((!sentinelCard.getIsSuspended() && !sentinelCard.getIsCancelled() && !sentinelCard.getIsExpired() && !sentinelCard.getIsCSCSExpired() && sentinelCard.hasPrimarySponsor() && !awardCompetence) && displayMessage.equals(""))
        {
			if (fatigueInformation == null)
			{
				timeSinceSwipeOutView.setText(unknownStatus);
			}
			else
			{
				// The table is cleared before rows are added because onResume calls this again,
				// and each call would otherwise append duplicate rows.
				previousLocationsTable.removeAllViews();
				
				if (fatigueInformation.PreviousLocations != null)
				{
					for (FatigueInformationPreviousLocation fatigueInformationPreviousLocation : fatigueInformation.PreviousLocations)
					{
						addPreviousLocationRow(fatigueInformationPreviousLocation);
						addTimeSwipedInRow(fatigueInformationPreviousLocation);
						addTimeSwipedOutRow(fatigueInformationPreviousLocation, fatigueInformation.SwipedIn);
						addLastShiftDurationRow(fatigueInformationPreviousLocation);
						addEmptyRow();
					}
				}
				
				// With no time since swipe-out, the field is blank unless the worker is still
				// swiped in.
				if (fatigueInformation.TimeSinceLastSwipeOutInMin == null)
				{
					if(!fatigueInformation.SwipedIn)
					{
						timeSinceSwipeOutView.setText(null);
					}
					else
					{
						timeSinceSwipeOutView.setText(stillSwipedIn);
					}
				}
				else
				{
					timeSinceSwipeOutView.setText(DateUtils.formatMinutes(fatigueInformation.TimeSinceLastSwipeOutInMin));
					
					// The rest period is converted to minutes for the comparison. For example,
					// with a minimum of 10 hours the limit is 600, so 480 minutes since the last
					// swipe-out is shown in red.
					if (fatigueInformation.TimeSinceLastSwipeOutInMin < (minRestPeriodHours * 60))
						timeSinceSwipeOutView.setTextColor(Color.RED);
				}			
			}
			
			fatigueInformationLayout.setVisibility(View.VISIBLE);
			firstValue.setVisibility(View.VISIBLE);
		    secondValue.setVisibility(View.VISIBLE);
		    
		    timeSinceSwipeOutLayout.setVisibility(View.VISIBLE);
        }
		else
		{
			fatigueInformationLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the data, marks it loaded, and fills both travel times when the card passes the same
	 * checks as showFatigueInformation. It then shows both fatigue layouts; otherwise it hides
	 * only the questions layout.
	 */
	public void showFatigueQuestions(FatigueInformation fatigueInformation)
	{	
		this.fatigueInformation = fatigueInformation;
		
		questionsLoaded = true;
		
		String displayMessage = sentinelCard.getDisplayMessage();
		
		if((!sentinelCard.getIsSuspended() && !sentinelCard.getIsCancelled() && !sentinelCard.getIsExpired() && !sentinelCard.getIsCSCSExpired() && sentinelCard.hasPrimarySponsor() && !awardCompetence) && displayMessage.equals(""))
		{
			// With no server data, a travel time the user picked is kept, and any other defaults
			// to 0 h 0 m rather than the unset -1, so formatDuration shows a value instead of an
			// empty string.
			if (fatigueInformation == null)
			{
				fatigueQuestions.TravelTimeFromPlaceOfRestHours = savedQuestions.TravelTimeFromPlaceOfRestHours >= 0 ? savedQuestions.TravelTimeFromPlaceOfRestHours : 0;
				fatigueQuestions.TravelTimeFromPlaceOfRestMinutes = savedQuestions.TravelTimeFromPlaceOfRestMinutes >= 0 ? savedQuestions.TravelTimeFromPlaceOfRestMinutes : 0;
				fatigueQuestions.TravelTimeToPlaceOfRestHours = savedQuestions.TravelTimeToPlaceOfRestHours >= 0 ? savedQuestions.TravelTimeToPlaceOfRestHours : 0;
				fatigueQuestions.TravelTimeToPlaceOfRestMinutes = savedQuestions.TravelTimeToPlaceOfRestMinutes >= 0 ? savedQuestions.TravelTimeToPlaceOfRestMinutes : 0;
			}
			else
			{
				// Each field is chosen on its own: a non-negative user pick first, then the
				// server's last swipe-in value, then 0. For example, if the user picked 1 h 30 m
				// for the outbound trip and the server sent 0 h 45 m for the return, those two
				// values are used; a null server value gives 0.
				fatigueQuestions.TravelTimeFromPlaceOfRestHours = savedQuestions.TravelTimeFromPlaceOfRestHours >= 0 ? savedQuestions.TravelTimeFromPlaceOfRestHours : (fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestHours == null ? 0 : fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestHours);
				fatigueQuestions.TravelTimeFromPlaceOfRestMinutes = savedQuestions.TravelTimeFromPlaceOfRestMinutes >= 0 ? savedQuestions.TravelTimeFromPlaceOfRestMinutes : (fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestMinutes == null ? 0 : fatigueInformation.LastSwipeInTravelTimeFromPlaceOfRestMinutes);
				fatigueQuestions.TravelTimeToPlaceOfRestHours = savedQuestions.TravelTimeToPlaceOfRestHours >= 0 ? savedQuestions.TravelTimeToPlaceOfRestHours : (fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestHours == null ? 0 : fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestHours);
				fatigueQuestions.TravelTimeToPlaceOfRestMinutes = savedQuestions.TravelTimeToPlaceOfRestMinutes >= 0 ? savedQuestions.TravelTimeToPlaceOfRestMinutes : (fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestMinutes == null ? 0 : fatigueInformation.LastSwipeInTravelTimeToPlaceOfRestMinutes);
			}
			
			// All four values are non-negative here, so both views always show "h m" text rather
			// than an empty string.
			travelTimeFromView.setText(formatDuration(fatigueQuestions.TravelTimeFromPlaceOfRestHours, fatigueQuestions.TravelTimeFromPlaceOfRestMinutes));
			travelTimeToView.setText(formatDuration(fatigueQuestions.TravelTimeToPlaceOfRestHours, fatigueQuestions.TravelTimeToPlaceOfRestMinutes));
			
			fatigueInformationLayout.setVisibility(View.VISIBLE);
			fatigueQuestionsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			fatigueQuestionsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * This stores the data and marks it loaded without touching any views. It is shown later by
	 * the replay in onResume().
	 */
	public void onFatigueInformationPreloaded(FatigueInformation fatigueInformation)
	{
		this.fatigueInformation = fatigueInformation;
		
		informationLoaded = true;
	}
	
	/**
	 * Counterpart of onFatigueInformationPreloaded for the questions section; it touches no views.
	 */
	public void onFatigueQuestionsPreloaded(FatigueInformation fatigueInformation)
	{
		this.fatigueInformation = fatigueInformation;
		
		questionsLoaded = true;
	}
	
	@Override
    public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Replays stored data into the views. Both calls pass the single shared fatigueInformation,
	 * and information is drawn before questions.
	 */
	@Override
    public void onResume()
	{
		super.onResume();
		
		if (informationLoaded)
			showFatigueInformation(fatigueInformation);
		
		if (questionsLoaded)
			showFatigueQuestions(fatigueInformation);
	}
	
	/**
	 * Clears the image view's bitmap and drops the fragment's reference to the view before the
	 * fragment is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		cardImage.setImageBitmap(null);
		cardImage = null;
		
		super.onDestroy();
	}	
}
