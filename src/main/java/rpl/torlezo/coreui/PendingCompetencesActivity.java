/*
 * Shows the current supervisor's pending competences from the local database and lets the user
 * either mark one complete or begin awarding it. The adapter keeps the selected row, and
 * PendingCompClickListener gets the adapter, database and expiry views whenever the list is built.
 * Marking complete updates the database and reloads the list. Awarding stores the competence, site
 * and expiry date in AppSession, launches the activity named by the lib and class extras, and
 * closes this screen. Each action button is disabled and flagged while it runs so repeat taps are
 * ignored.
 */
package rpl.torlezo.coreui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import app.torlezo.fragments.TitledDatePickerDialog;
import rpl.torlezo.model.PendingComp;
import rpl.torlezo.util.DateUtils;

public class PendingCompetencesActivity extends BaseDialogActivity{
	
	private Button backButton, deleteButton, awardButton;
	private ListView pendingList;	
	private ArrayList<PendingComp> pendingComps, visibleComps;
	private NetworkRailDatabaseAdapter database;
	private PendingCompAdapter adapter;
	private TextView titleText, expiryLabel;
	private EditText expiryInput;
	/**
	 * Random UUID made once each time the screen opens and sent as the batchid extra with an
	 * award.
	 */
	private String batchId;
	/**
	 * onCreate replaces both defaults with the lib and class extras, which are null when the
	 * caller leaves them out.
	 */
	private String targetPackage = "rpl.torlezo.nfcclientv4";
	private String targetClass = "rpl.torlezo.nfcclientv4.MainMenuActivity";
	
	/**
	 * Set by the button handlers. markComplete and the failure branches of awardCompetence clear
	 * them; a successful award finishes the activity instead.
	 */
	private boolean awardInProgress, deleteInProgress;

	/**
	 * visibleComps is rebuilt as a fresh copy of the database result, and a null result gives an
	 * empty list.
	 */
	private void loadPendingCompetences(){
		visibleComps = new ArrayList<PendingComp>();
		pendingComps = database.GetSoonestPendingComps(AppSession.getSupervisorId());
		SimpleDateFormat sdfDateConverter = new SimpleDateFormat("dd/MM/yyyy");	
		Calendar calOverDue = Calendar.getInstance();
		
		//Copy all the pending comps into the visible list
		if (pendingComps != null){
		
			for(PendingComp pendingComp : pendingComps){
				visibleComps.add(pendingComp);
			}
		}
		
		showPendingCompetences();
		
	}
	
	/**
	 * A new adapter and click listener are made on each reload, so the selection held by the old
	 * adapter no longer applies.
	 */
	private void showPendingCompetences(){
		
        adapter = new PendingCompAdapter(PendingCompetencesActivity.this, 
        		R.layout.pending_comp_list_row, 
        		R.id.textViewCompetenceName,
        		R.id.textViewSiteName,
        		R.id.textViewDueDate,
        		visibleComps, 
        		AppPreferences.getStandardColour(PendingCompetencesActivity.this));
        pendingList.setAdapter(adapter);
        pendingList.setOnItemClickListener(new PendingCompClickListener(adapter, database, expiryLabel, expiryInput)); 
        
	}
	
	private void closeScreen(){
		finish();
	}
	
	private void markComplete(){
		
		PendingComp pendingComp = adapter.getSelectedItem();
		
		// With no selection only a dialog appears. In both cases the delete button and its flag
		// are reset at the end.
		if ( pendingComp != null){
			database.MarkPendingCompAsComplete(AppSession.getSupervisorId(), pendingComp.ScheduledCompetenceID );
			loadPendingCompetences();
		} else {
			showMessageDialog("Cannot proceed", "No Pending Competence selected.");
		}
		deleteButton.setEnabled(true);
		deleteInProgress = false;
	}
	
	private void awardCompetence(){
		
		PendingComp pendingComp = adapter.getSelectedItem();
		
		if ( pendingComp == null){
			showMessageDialog("Cannot proceed", "No Pending Competence selected.");
			awardButton.setEnabled(true);
			awardInProgress = false;
		} else if (expiryInput.getVisibility() == View.VISIBLE && !DateUtils.isValidDate(expiryInput.getEditableText().toString())) {
			showMessageDialog("Cannot proceed", "Expiry Date is invalid.");
			awardButton.setEnabled(true);
			awardInProgress = false;
		} else {
			// Competence, site and expiry travel through AppSession; the intent carries only
			// batchid and the awardCompetence flag.
			AppSession.setCompetenceId(pendingComp.ScheduledComp.CompetenceID);
			AppSession.setSiteId(pendingComp.ScheduledComp.SiteCode);
			AppSession.setCompetenceExpiryDate(expiryInput.getEditableText().toString());
			Intent intent = new Intent();
			intent.setClassName(targetPackage, targetClass);
			intent.putExtra("batchid", batchId);
			intent.putExtra("awardCompetence", true);
			startActivity(intent);	
			// Finishing here means that going back from the launched screen does not return to
			// this list.
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		batchId = UUID.randomUUID().toString();
		
		Intent intent = getIntent();   
		targetPackage = intent.getStringExtra("lib");
		targetClass = intent.getStringExtra("class");

		setContentView(R.layout.activity_pending_competences);
		pendingList = new ListView(this);
		visibleComps = new ArrayList<PendingComp>();
		database = AppSession.database;
		pendingList = (ListView)findViewById(R.id.pendingCompsList);
	
		backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeScreen();
			}			
		});
		
		deleteButton = (Button)findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!deleteInProgress){
					deleteButton.setEnabled(false);
					deleteInProgress = true;
					markComplete();
				}
			}			
		});
		
		awardButton = (Button)findViewById(R.id.btnAward);
		awardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!awardInProgress){
					awardButton.setEnabled(false);
					awardInProgress = true;
					awardCompetence();
				}
			}			
		});
		
		titleText = (TextView)findViewById(R.id.pendingCompsTextView);
		titleText.setText("Pending " + AppPreferences.getSiteLevelName(this) + "-Based Competences");
		
		expiryLabel = (TextView)findViewById(R.id.textView3);
		
		if (AppPreferences.getStandardColour(this) != null)
		{
			backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			awardButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			deleteButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		}
		
		expiryInput = (EditText)findViewById(R.id.editExpiryDate); 
        expiryInput.setFocusable(false);
        expiryInput.setClickable(true);
        expiryInput.setOnClickListener(new View.OnClickListener() { 
    	final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        	@Override
        	public void onClick(View v) {
        		if(!expiryInput.getEditableText().toString().equals("")) {
                	DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                	try {
        				Date d = format.parse(expiryInput.getEditableText().toString());
        				Calendar temp = Calendar.getInstance();
        				temp.setTime(d);
        				mDay = temp.get(Calendar.DAY_OF_MONTH);
        				mMonth = temp.get(Calendar.MONTH);
        				mYear = temp.get(Calendar.YEAR);
        			} catch (ParseException e) {
        				e.printStackTrace();
        			}
                }
        		new TitledDatePickerDialog(PendingCompetencesActivity.this, new DatePickerDialog.OnDateSetListener() {
        	        	@Override
        				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        					// The month is zero-based, so one is added, and both parts are
        					// zero-padded to dd/MM/yyyy, the format the parse above expects.
        					monthOfYear = monthOfYear + 1;
        					String month = "" + monthOfYear;
        					String day = "" + dayOfMonth;
        					if (monthOfYear < 10)
        						month = "0" + monthOfYear;
        					if (dayOfMonth < 10)
        						day = "0" + dayOfMonth;
        					expiryInput.setText(day + "/" + month + "/" + year);
        				}
        			}, mDay, mMonth, mYear, "Select Expiry Date").show();
                }
            });   
		
		// Runs last because showing the list needs pendingList, database, expiryLabel and
		// expiryInput, all set above.
		loadPendingCompetences();
	}
}
