/*
 * Lets the user find a card by surname, initial and either its number or a date of birth, and
 * returns the chosen number to the calling activity. Find runs validateInputs, turns the date into
 * yyyy-MM-dd, and then takes one of two paths. Online, it starts a ManualLookupTask, and the
 * task's completion message reaches onMessage, which passes the task's Result to showResults.
 * Offline, it searches the cached cards directly and shows them at once. Tapping a result sends
 * its number back with setResult and closes the screen.
 */
package rpl.torlezo.coreui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.torlezo.fragments.TitledDatePickerDialog;
import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.util.FileLogger;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.ManualLookupTask;

public class ManualLookupActivity extends BaseDialogActivity implements MessageListener {

	private Button backButton, findButton, clearDobButton;
	/**
	 * Read from the swipein extra in onCreate. When true, results whose getCanSwipe is false
	 * cannot be picked; the value is also handed to the list adapter.
	 */
	private Boolean swipeIn;
	private ListView resultsList;
	private EditText dobInput, initialInput, surnameInput, sentinelInput;
	private TextView dobError, initialError, surnameError, sentinelError, warningText, initialLabel, surnameLabel, sentinelLabel, dobLabel;
	private LinearLayout dobLine;
	private ArrayList<ManualLookupResult> results;
	/**
	 * Number of the tapped result; returnSentinel sends this field under the sentinelNo extra.
	 */
	private String selectedSentinelNo = "";
	
	/**
	 * Holds the running network lookup so onMessage can read its Result or Exception; it is set to
	 * null only after a successful lookup.
	 */
	private ManualLookupTask lookupTask;

	/**
	 * Returns RESULT_OK with the sentinelNo extra and finishes, so the caller receives the number
	 * in its activity-result callback.
	 */
	private void returnSentinel(String cardUId){
		Intent intent = new Intent();
		intent.putExtra("sentinelNo", selectedSentinelNo);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void clearDob(){
		dobInput.setText("");
	}

	
	private void findCards(){

		// Old results are cleared first so that a failed or empty search does not leave earlier
		// rows on screen.
		resultsList.setAdapter(null);

		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dobInput.getWindowToken(), 0);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(initialInput.getWindowToken(), 0);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(surnameInput.getWindowToken(), 0);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sentinelInput.getWindowToken(), 0);
		
		// Hides any earlier warning; validateInputs or showResults shows it again if it is needed.
		warningText.setVisibility(View.GONE);

		if (validateInputs()){
			// dob stays empty when no date was entered or it fails to parse, so the lookup then
			// receives an empty date.
			String dob = "";
			try{
				String date = dobInput.getEditableText().toString();
				if (date != null)
				{
					date = date.trim();
					// Digits typed without slashes become two-digit day, two-digit month and then
					// year, e.g. 010285 becomes 01/02/85.
					if (date.indexOf("/") == -1 && date.length() >= 6)
						date = date.substring(0, 2) + '/' + date.substring(2,4) + '/' + date.substring(4);
				}
				DateFormat format1 = new SimpleDateFormat("dd/MM/yy");
				DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
				// A yy pattern reads a four-digit year literally, so 01/02/1985 becomes
				// 1985-02-01.
				dob = format2.format(format1.parse(date));
			} catch (ParseException e){
				
			}
			// Blocks repeat searches. The online path re-enables the button in onMessage, and the
			// offline path re-enables it straight away.
			findButton.setEnabled(false);
			if (((AppSession)this.getApplicationContext()).isNetworkAvailable())
			{												
				// Dashes are stripped from the number, just as validateSentinelNo does. onMessage
				// acts only when the message is ManualLookupTask.
				lookupTask = new ManualLookupTask(ManualLookupActivity.this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this),
						initialInput.getEditableText().toString(), surnameInput.getEditableText().toString(),null,
						sentinelInput.getEditableText().toString().replace("-", ""), dob);
				lookupTask.execute(0);
			}
			else{
				// The offline search runs synchronously on the UI thread, with arguments in the
				// order surname, initial, dob, number.
				results = AppSession.database.ManualLookupCachedCards(surnameInput.getEditableText().toString(), initialInput.getEditableText().toString(),
						dob, sentinelInput.getEditableText().toString().replace("-", ""));
				showResults();
				findButton.setEnabled(true);
			}
		}
	}
	
	
	private void closeScreen(){
		finish();
	}

	/**
	 * All four checks run without short-circuiting, so every field error shows at once. The input
	 * passes only if surname and initial are present and at least one of number or date is valid.
	 */
	private boolean validateInputs(){
		
		dobError.setVisibility(View.GONE);
		initialError.setVisibility(View.GONE);
		sentinelError.setVisibility(View.GONE);
		surnameError.setVisibility(View.GONE);
		
		boolean surnameValid = validateSurname();
		boolean initialValid = validateInitial();
		boolean sentinelNoValid = validateSentinelNo();
		boolean dobValid = validateDob();
		
		// The offline text asks only for the number because onCreate hides the date row when there
		// is no network.
		if (!sentinelNoValid && !dobValid){
			if (((AppSession)this.getApplicationContext()).isNetworkAvailable())
			{
				warningText.setText("One field from " + AppPreferences.getProductNumberName(ManualLookupActivity.this) + " or DOB required");
			}
			else
			{
				warningText.setText(AppPreferences.getProductNumberName(ManualLookupActivity.this) +  " required");	
			}
			warningText.setVisibility(View.VISIBLE);
		}
		
		return (surnameValid  && initialValid  && (sentinelNoValid || dobValid));
	}

	/**
	 * An empty date is invalid but shows no error, since the number can be used instead. Any other
	 * text gets the same slash insertion as findCards and must then parse strictly.
	 */
	private boolean validateDob(){
		boolean dobValid = true;
		String date = dobInput.getEditableText().toString();
		if (date == null || date.trim().equals("")){
			dobValid = false;
		}
		else{
			try {
				date = date.trim();
				if (date.indexOf("/") == -1 && date.length() >= 6)
					date = date.substring(0, 2) + '/' + date.substring(2,4) + '/' + date.substring(4);
				// Lengths outside 6 to 10 fail even when the parse succeeds, e.g. 1/2/3 has five
				// characters.
				if (date.length() < 6 || date.length() > 10 )
					dobValid = false;
				DateFormat format1 = new SimpleDateFormat("dd/MM/yy");
				// Non-lenient parsing rejects dates such as 31/02/85 instead of rolling them into
				// March.
				format1.setLenient(false);
				DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
				format2.format(format1.parse(date));
			} catch (Exception ex) {
				dobValid = false;
			}
			if (dobValid == false){
				dobError.setText("Not a valid date");
				dobError.setVisibility(View.VISIBLE);
			}
		}
		return dobValid;
	}
	
	private boolean validateSurname(){
		boolean surnameValid = false;
		// Only an exactly empty string fails here; spaces count as a value.
		if (surnameInput.getEditableText().toString().equals("")){
			surnameError.setText("Required Field");
			surnameError.setVisibility(View.VISIBLE);
		} else {
			surnameValid = true;
		}
		return surnameValid;
	}
	
private boolean validateInitial(){
		boolean initialValid = false;
		if (initialInput.getEditableText().toString().equals("")){
			initialError.setText("Required Field");
			initialError.setVisibility(View.VISIBLE);
		} else {
			initialValid = true;
		}
		return initialValid;
	}
	
	/**
	 * Blank input is invalid with no error label. Otherwise dashes are removed and the rest must
	 * parse as a long: 123-456 passes, while letters or spaces show Not a valid number.
	 */
	private boolean validateSentinelNo(){
		boolean sentinelNoValid = true;
		if (sentinelInput.getEditableText().toString().replace("-", "").equals("")){
			sentinelNoValid = false;
		} else {
			try{
				Long.parseLong(sentinelInput.getEditableText().toString().replace("-", ""));
			} catch (Exception e){
				sentinelError.setText("Not a valid number");
				sentinelError.setVisibility(View.VISIBLE);
				sentinelNoValid = false;
			}
		}
		return sentinelNoValid;
	}
	
	@Override
	public void onMessage(String message) {
		if (message.equals("ManualLookupTask")){
			
			FileLogger.log(AppSession.logTag,"Entering ML Complete","", FileLogger.LogLevel.INFORMATION);
		
			// On success the task's Result replaces the list and the task reference is dropped. On
			// failure, an expired token gets a dialog and any other error shows Lookup failed.
			if (lookupTask.Exception == null)
			{
				FileLogger.log(AppSession.logTag,"Entering No Error","", FileLogger.LogLevel.INFORMATION);
				
				results = lookupTask.Result;
				FileLogger.log(AppSession.logTag,"Got Result","", FileLogger.LogLevel.INFORMATION);
				lookupTask = null;
				showResults();
			}
			else
				if ("Token Expired".equals(lookupTask.Exception.getMessage()))
				{
					showMessageDialog("Security Token Expired", "Return to the Main Menu, then select Exit Card Swiper");
				}
				else
				{
					warningText.setText("Lookup failed");
					warningText.setVisibility(View.VISIBLE);
				}
			// Re-enabled after every outcome so that the user can search again.
			findButton.setEnabled(true);
		}
		
	}
	
	public void showResults(){
		// A null list and an empty list both show No results found.
		if (results != null && results.size() > 0){
			ManualLookupAdapter adapter = new ManualLookupAdapter(ManualLookupActivity.this, R.layout.list_item_manual_lookup_result, results, swipeIn, AppPreferences.getStandardColour(ManualLookupActivity.this));
			resultsList.setAdapter(adapter);
		} else {
			warningText.setText("No results found");
			warningText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_manual_lookup);
		
		Intent intent = getIntent();        
		// With no swipein extra this defaults to false, and then every result can be chosen.
		swipeIn = intent.getBooleanExtra("swipein", false);           
		
		backButton = (Button)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeScreen();
			}			
		});
        
        findButton = (Button)findViewById(R.id.btnFind);
        findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findCards();
			}			
		});
        
        clearDobButton = (Button)findViewById(R.id.btnClearDOB);
        clearDobButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearDob();
			}			
		});
        
        
        resultsList = (ListView)findViewById(R.id.lstManualLookupResults);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                final ManualLookupResult item = results.get(position);
                // In swipe-in mode, taps on results that cannot swipe are ignored and the screen
                // stays open.
                if (!item.getCanSwipe() && swipeIn) return;
                selectedSentinelNo = item.SentinelNumber;
                returnSentinel(selectedSentinelNo);
        }
});
        
        dobInput = (EditText)findViewById(R.id.editDob);
        
    	// Not focusable, so a tap opens the picker instead of the keyboard; the text changes only
    	// through the picker or clearDob.
    	dobInput.setFocusable(false);
    	dobInput.setClickable(true);
    	dobInput.setOnClickListener(new View.OnClickListener() { 
	    	// These start at today and are kept between clicks, so after clearDob the picker
	    	// reopens at the last parsed date.
	    	final Calendar c = Calendar.getInstance();
	        int mYear = c.get(Calendar.YEAR);
	        int mMonth = c.get(Calendar.MONTH);
	        int mDay = c.get(Calendar.DAY_OF_MONTH);

	        @Override
        	public void onClick(View v) {
	        	// An existing dd/MM/yyyy value sets the picker's start date; if it fails to parse,
	        	// the previous values are kept.
	        	if(!dobInput.getEditableText().toString().equals("")) {
		        	DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		        	try {
						Date d = format.parse(dobInput.getEditableText().toString());
						Calendar temp = Calendar.getInstance();
						temp.setTime(d);
						mDay = temp.get(Calendar.DAY_OF_MONTH);
						mMonth = temp.get(Calendar.MONTH);
						mYear = temp.get(Calendar.YEAR);
					} catch (ParseException e) {
						e.printStackTrace();
					}
	        	}
            	new TitledDatePickerDialog(ManualLookupActivity.this, new DatePickerDialog.OnDateSetListener() {
    	        	@Override
    				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    					// The picker's month is zero-based, so one is added, and day and month are
    					// zero-padded: 5 March 1985 arrives as 1985, 2, 5 and becomes 05/03/1985.
    					monthOfYear = monthOfYear + 1;
    					String month = "" + monthOfYear;
    					String day = "" + dayOfMonth;
    					if (monthOfYear < 10)
    						month = "0" + monthOfYear;
    					if (dayOfMonth < 10)
    						day = "0" + dayOfMonth;
    					dobInput.setText(day + "/" + month + "/" + year);
    				}
    		    }, mDay, mMonth, mYear, "Select Date of Birth").show();
            }
        });  
    	
        initialInput = (EditText)findViewById(R.id.editInitial);        
        surnameInput = (EditText)findViewById(R.id.editSurname);   
        sentinelInput = (EditText)findViewById(R.id.editSentinelNo);
        sentinelInput.setHint("Enter a " + AppPreferences.getProductNumberName(ManualLookupActivity.this));
        dobError = (TextView)findViewById(R.id.valDOB);
        initialError = (TextView)findViewById(R.id.valInitial);
        surnameError = (TextView)findViewById(R.id.valSurname);
        sentinelError = (TextView)findViewById(R.id.valSentinelNo);
        
        initialLabel = (TextView)findViewById(R.id.textView1); 
        surnameLabel = (TextView)findViewById(R.id.textView2); 
        sentinelLabel = (TextView)findViewById(R.id.textView3); 
        sentinelLabel.setText(AppPreferences.getProductNumberName(ManualLookupActivity.this));
        dobLabel = (TextView)findViewById(R.id.textView4); 
        warningText = (TextView)findViewById(R.id.tvWarning);
        warningText.setVisibility(View.GONE);
        
        // Labels are tinted only when a colour is configured; Color.parseColor throws
        // IllegalArgumentException for an unrecognised colour string.
        if (AppPreferences.getStandardColour(this) != null)
		{
        	initialLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        	surnameLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        	sentinelLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			dobLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		} 
      
        dobLine = (LinearLayout) findViewById(R.id.dobLine);
        // Network state is read once here. Offline, the date row stays hidden for the whole visit.
        if (!((AppSession)this.getApplicationContext()).isNetworkAvailable())
        {		
        	dobLine.setVisibility(View.GONE);
        }
        
	}

	

}
