/*
 * Shows a VP swipe for an operator to confirm or deny, or, in award mode, to award a competence
 * with optional photo evidence. In onCreate, four checks from the base class pick the screen. When
 * all pass, the confirm, deny, award, evidence and back buttons are wired, and a swipe out is
 * confirmed at once. When any fails, only an OK button remains, and it denies the swipe with the
 * first failed check as the reason. Each decision is written to the local database before
 * uploadSwipe sends the swipe and the screen closes.
 */
package rpl.torlezo.coreui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.torlezo.fragments.DenyReasonDialogFragment;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.DenyReason;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MediaUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.SerializableStatusCallback;
import rpl.torlezo.web.async.UploadSwipeTask;

public class SwipeVPDisplayActivity extends DisplayVPBaseActivity implements SerializableStatusCallback, MessageListener
{
	/**
	 * Set while the deny-reason dialog is open; showStatus reads the chosen reason from it and
	 * then clears this reference.
	 */
	protected DenyReasonDialogFragment denyReasonsFragment;
	
	private Button confirmButton;
	private Button denyButton;
	/**
	 * Each in-progress flag is set together with disabling its button, so a repeated tap starts no
	 * second confirm, award or deny; none is reset on this screen.
	 */
	private boolean confirmInProgress = false;
	private boolean denyInProgress;	
	private UploadSwipeTask uploadTask;
	private TextView siteLabel;
	/**
	 * Read from the launching intent's awardCompetence extra, false when absent. It selects the
	 * award buttons and the award-denied swipe type.
	 */
	private Boolean awardCompetence;
	private Button awardButton;
	private Button addCertificateButton;
	private Button backButton;
	private TextView certificateMessage;
	private ImageView evidenceImage;
	/**
	 * Display copy of the evidence photo, turned 90 degrees and kept so onResume can show it again
	 * after the activity is recreated.
	 */
	private Bitmap rotatedCertificate;
	
	/**
	 * Where the camera writes the evidence photo. It is saved and restored with the instance state
	 * because onActivityResult reads it after the camera returns.
	 */
	private String picturePath = "";
	
	/**
	 * Captured from the base class's checks in onCreate and read by the OK button to choose the
	 * deny reason.
	 */
	private Boolean notCancelled;
	private Boolean notSuspended;
	private Boolean dateValid;
	private Boolean validForSite;
	private boolean awardInProgress = false;
	private LinearLayout standardButtons;
	private LinearLayout awardButtons;
	/**
	 * Taken from AppSession.database in onCreate; every local write on this screen goes through
	 * it.
	 */
	private NetworkRailDatabaseAdapter database2;
	
	/**
	 * Used when the operator picks a reason in the deny dialog. The local record is updated before
	 * uploading, so the outcome is kept even when no network is available and the upload is
	 * skipped.
	 */
	private void denyManually(String reasonId, String reasonText)
	{			
		//Manual
		if(awardCompetence)
			swipeEvent.SwipeType = "Visitor Award Competence Denied";
		else
			swipeEvent.SwipeType = "Visitor Access Denied - Manual";
		
		swipeEvent.SwipeConfirmed = false;
		swipeEvent.SwipeResult = reasonText;
		swipeEvent.DenyReasonID = reasonId;
	
		database2.UpdateSwipeConfirmation(swipeEvent.SwipeID, swipeEvent.SwipeConfirmed, reasonId, reasonText, swipeEvent.SwipeType);
		
		uploadSwipe();
	}
	
	/**
	 * Same steps as denyManually, differing only in the swipe type recorded outside award mode; in
	 * award mode both record the same type.
	 */
	private void denyBySystem(String reasonId, String reasonText)
	{		
		if(awardCompetence)
			swipeEvent.SwipeType = "Visitor Award Competence Denied";
		else
			swipeEvent.SwipeType = "Visitor Access Denied - System";
		
		swipeEvent.SwipeConfirmed = false;
		swipeEvent.SwipeResult = reasonText;
		swipeEvent.DenyReasonID = reasonId;
	
		database2.UpdateSwipeConfirmation(swipeEvent.SwipeID, swipeEvent.SwipeConfirmed, reasonId, reasonText, swipeEvent.SwipeType);

		uploadSwipe();
	}
	
	private void confirmSwipe()
	{
		swipeEvent.SwipeConfirmed = true;
		
		// The confirmation is stored before the swipe-in or swipe-out bookkeeping below and before
		// the upload.
		database2.UpdateSwipeConfirmation(swipeEvent.SwipeID, swipeEvent.SwipeConfirmed, null, null, null);
		
		// Only the exact types "Visitor Swipe In" and "Visitor Swipe Out" update the pass and the
		// session's list of swipe events; any other type is just confirmed and uploaded.
		if(swipeEvent.VP != null && swipeEvent.SwipeType.equals("Visitor Swipe In")){
			database2.SwipeIn_VP(swipeEvent.VP.VisitorPassID);
			((AppSession)getApplicationContext()).addOrUpdateSwipeEvent(swipeEvent);
		}
		else if(swipeEvent.VP != null && swipeEvent.SwipeType.equals("Visitor Swipe Out")){
			database2.SwipeOut_VP(swipeEvent.VP.VisitorPassID);
			((AppSession)getApplicationContext()).removeSwipeEvent(swipeEvent);
		}
		
		uploadSwipe();
	}
	
	private void uploadSwipe()
	{		
		// With no network the activity closes at once; every caller has already written the
		// outcome locally.
		if(((AppSession)getApplicationContext()).isNetworkAvailable()){
			showProgressDialog(true, "Uploading Swipe", 0);
			ArrayList<SwipeEvent> swipes = new ArrayList<SwipeEvent>();
			swipes.add(swipeEvent);
			// The upload gets a one-item list, and onMessage with the id UploadSwipeTask hides the
			// progress dialog and finishes.
			uploadTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipes, AppSession.database, AppPreferences.getReaderId(this));
			uploadTask.execute("");
		}
		else 
			finish();				
	}
	
	private void addEvidence() {
		capturePhoto();
	}
	
    private void capturePhoto()
    {    	
        try
        {
        	if(hasCamera()){	        		
        		// The yyyyMMdd_HHmmss timestamp gives each capture its own file name in the public
        		// DCIM folder, so a retry does not reuse the previous photo's path.
        		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        		String imageFileName = "Evidence_" + timeStampFormat.format(new Date()) + ".jpg";
        		picturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + imageFileName; 
        		File file = new File(picturePath);
        		// A file:// Uri may not leave the app from API 24; the camera writes through the FileProvider.
        		Uri outputFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);        
        		// Request code 3 is the one onActivityResult handles.
        		startActivityForResult(cameraIntent, 3);
        	}
        	else
        		Toast.makeText(SwipeVPDisplayActivity.this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();  
        
        }
        catch (Exception e)
        {	
        	// Any failure while preparing the capture is shown as a toast, and no camera is
        	// launched.
        	Toast.makeText(SwipeVPDisplayActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();          
        }        
    }
	
	private void openEvidencePreview() {
		Intent intent = new Intent(this, EvidencePreviewActivity.class);
		// Passes the camera file's path under the key evidencePath, not the compressed bytes
		// stored on the swipe.
		intent.putExtra("evidencePath", picturePath);
		startActivity(intent);
	}	
	
	// SerializableStatusCallback Members
	@Override
	public void showStatus(String status) {
		//Manual deny with the reason picked in the dialog, if any
		if(denyReasonsFragment.selectedReason != null)
			denyManually(denyReasonsFragment.selectedReason.ReasonID, denyReasonsFragment.selectedReason.ReasonDescription);
		
        // The dialog is dismissed whether or not a reason was chosen, so closing it without a
        // reason leaves the swipe undecided and the confirm and deny buttons usable.
        denyReasonsFragment.dismiss();
        denyReasonsFragment = null;
	} 
	
	// MessageListener Members
	@Override
	public void onMessage(String messageId) 
	{
		// Messages with any other id are ignored.
		if (messageId.equals("UploadSwipeTask"))
		{
			showProgressDialog(false, "Uploading Swipe", 0);
			finish();
		}
	}
	
	/**
	 * The dialog reports to this activity's showStatus.
	 */
	protected void showDenyReasons()
	{				
		// Reasons come from the local database and are passed to the dialog as a serializable
		// argument, together with the standard colour.
		ArrayList<DenyReason> reasons = database2.List_DenyReasons();
		
        final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        denyReasonsFragment = new DenyReasonDialogFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("reasons", reasons);
        extras.putString("colour", AppPreferences.getStandardColour(SwipeVPDisplayActivity.this));
        denyReasonsFragment.setArguments(extras);
        // Not cancelable, so touching outside the dialog or pressing back does not close it.
        denyReasonsFragment.setCancelable(false);
        denyReasonsFragment.show(fm, "reasonsdialog");
	}
	
    public boolean hasCamera()
    {        	
        boolean hasFeature;
        
        try
        {
        	// FEATURE_CAMERA refers to a rear-facing camera, which matches the toast shown when it
        	// is missing.
        	hasFeature = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        catch (Exception e)
        {
        	hasFeature = false;
        	Toast.makeText(SwipeVPDisplayActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();  
        }
        
        return hasFeature;               
    }	
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
 	   switch(requestCode) 
 	   { 
           case 3:
           
            // A cancelled capture changes nothing, so evidence from an earlier capture stays in
            // place.
            if(resultCode == Activity.RESULT_OK)
            { 
            	final File file = new File(picturePath);
            	   
	            if (file.exists())
	            {
	            	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	            	            	
	            	// Width is fixed at 2000, and height keeps the photo's aspect ratio in integer
	            	// arithmetic: a 4000 x 3000 photo gives (2000 * 3000) / 4000 = 1500.
	            	int targetWidth = 2000;
	        		int sourceWidth = bitmap.getWidth();
	                int sourceHeight = bitmap.getHeight();
	                int targetHeight = (targetWidth * sourceHeight) / sourceWidth;
	            	
	        		byte[] compressedBitmap;
	        		compressedBitmap = MediaUtils.compressBitmap(bitmap, targetWidth, targetHeight, 70);
	        		
	            	// The compressed bytes, not the original file, are stored on the swipe and in
	            	// the database.
	            	swipeEvent.Certificate = compressedBitmap;
	            	database2.UpdateSwipeCertificate(swipeEvent.SwipeID, compressedBitmap);	
	            	certificateMessage.setText("Evidence added.");
	            	certificateMessage.setVisibility(View.VISIBLE);
	            	addCertificateButton.setText("Retry Add Evidence");
	            	
	            	//Scale the photo and rotate it by 90 degrees for display
	    			Matrix matrix = new Matrix();
	    			matrix.postRotate(90);
	    			
	    			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);	    			
	    			// Only the displayed copy is rotated. The stored bytes come from the unrotated
	    			// bitmap, which is why onRestoreInstanceState applies the same 90-degree turn.
	    			Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

	            	// Kept so that onResume can show the preview again.
	            	rotatedCertificate = rotatedBitmap;
	            	evidenceImage.setImageBitmap(rotatedBitmap);
	        		evidenceImage.setVisibility(View.VISIBLE);
                }					           
              }
        	  break;     
           }    	   
	}	
	
	@Override
	public void onBackPressed()
    {
		//Back button is ignored on this screen
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{		
		// The layout is set before super.onCreate, so it is already in place while the base
		// class's onCreate runs.
		setContentView(R.layout.activity_swipe_tvpdisplay);
		
		super.onCreate(savedInstanceState);
		
		database2 = AppSession.database;
		
		standardButtons = (LinearLayout)findViewById(R.id.standardButtons);
		awardButtons  = (LinearLayout)findViewById(R.id.awardCompetenceButtons);
		siteLabel = (TextView)findViewById(R.id.vSiteLabel);
		siteLabel.setText(AppPreferences.getSiteLevelName(SwipeVPDisplayActivity.this));
		notCancelled = super.isNotCancelled();
		notSuspended = super.isNotSuspended();
		dateValid = super.isWithinValidPeriod();
		validForSite = super.isValidForSite();
		awardButton = (Button)findViewById(R.id.btnAward);
		addCertificateButton = (Button)findViewById(R.id.btnAddCertificate);
		backButton = (Button)findViewById(R.id.btnBack);
		certificateMessage = (TextView)findViewById(R.id.txtViewCertificateMessage);
		evidenceImage = (ImageView)findViewById(R.id.imageViewEvidence);
		evidenceImage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						openEvidencePreview();
					}
				}			        			
		);				
		
		Intent pIntent = getIntent();
		awardCompetence = pIntent.getBooleanExtra("awardCompetence", false);
		
		// All four checks must pass for the confirm path; for example, a pass valid for the site
		// but outside its period goes to the OK-only branch.
		Boolean valid = super.isNotCancelled() && super.isNotSuspended() && super.isWithinValidPeriod() && super.isValidForSite();
		
		if(valid)
		{		
			// Award mode swaps the standard button row for the award row; the confirm and deny
			// listeners below are wired either way.
			if(awardCompetence){
				standardButtons.setVisibility(View.GONE);
				awardButtons.setVisibility(View.VISIBLE);
			}
			
			awardButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if(!awardInProgress){
								awardButton.setEnabled(false);
								awardInProgress = true;				
								// Awarding runs the same confirmSwipe path as the confirm button.
								confirmSwipe();
							}
						}
					}			        			
			);
			
			addCertificateButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							addEvidence();
						}
					}			        			
			);
			
			backButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Leaving through this button deletes the swipe from the local database
						// instead of recording an outcome.
						database2.DeleteVPSwipe(swipeEvent.SwipeID, swipeEvent.VP.VisitorPassID);
						finish();
					}
				}			        			
		);
		
			confirmButton = (Button)findViewById(R.id.btnConfirmSwipe);
			confirmButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if(!confirmInProgress){
								confirmButton.setEnabled(false);
								confirmInProgress = true;				
								confirmSwipe();
							}
						}
					}			        			
			);

			denyButton = (Button)findViewById(R.id.btnDenySwipe);				
			denyButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {						
							showDenyReasons();
						}
					}			        			
						);
			
			// A swipe out needs no decision: the buttons are hidden and the swipe is confirmed and
			// uploaded straight away. The screen closes when the upload reports back, or at once
			// without a network.
			if(swipeEvent.SwipeType.equals("Visitor Swipe Out")){
				confirmButton.setVisibility(View.GONE);
				denyButton.setVisibility(View.GONE);
				confirmSwipe();
			}
		}
		else
		{
			confirmButton = (Button)findViewById(R.id.btnConfirmSwipe);
			confirmButton.setVisibility(View.GONE);
	
			denyButton = (Button)findViewById(R.id.btnDenySwipe);				
			// In the failing branch, the deny button becomes an OK button that records a system
			// denial, and there is no way to confirm.
			denyButton.setText(getResources().getString(R.string.swipe_button_ok_label));
			
			final String siteLevelName = AppPreferences.getSiteLevelName(SwipeVPDisplayActivity.this);
			
			denyButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {						
							if(!denyInProgress)
							{
								denyButton.setEnabled(false);
								denyInProgress = true;	
																
								//Deny with the first failed check as the reason
								if(!notSuspended){
									// Order matters: a pass that is both suspended and cancelled
									// is recorded as suspended.
									denyBySystem("1A5C268F-05CF-4322-A3F8-4AA9CF79B398", "Visitor Suspended");
								}
								else if(!notCancelled){
									denyBySystem("522BE7D0-F28E-4A09-BB3B-2597093297FE", "Visitor Pass Cancelled");
								}
								else if(!dateValid) {
									denyBySystem("EF6B355A-56B3-47B4-A6FA-132C580AEBC8", "Visitor Pass Invalid Date");
								}
								else if(!validForSite){
									denyBySystem("BE163E5B-96DB-4145-95AD-25E9FFDD0A57", "Visitor Pass Invalid " + siteLevelName);
								}								
								else
									denyBySystem(null, "Visitor Pass Not Valid");														
							}
						}
					}			        			
						);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the path, so a capture that returns after recreation still finds its file.
		picturePath = savedInstanceState.getString("pictureImagePath");
		if(swipeEvent.Certificate != null){
			// The display bitmap is rebuilt from the stored compressed bytes and turned 90
			// degrees, like the one made after capture.
			Bitmap certificate = BitmapFactory.decodeByteArray(swipeEvent.Certificate, 0, swipeEvent.Certificate.length);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			rotatedCertificate = Bitmap.createBitmap(certificate, 0, 0, certificate.getWidth(), certificate.getHeight(), matrix, true);
		}
	}	
	
	@Override
	protected void onResume() {
		
		// In the lifecycle this runs after onRestoreInstanceState, so a recreated screen shows the
		// rebuilt evidence bitmap again.
		if(swipeEvent.Certificate != null){
			certificateMessage.setText("Evidence added.");
            certificateMessage.setVisibility(View.VISIBLE);
            addCertificateButton.setText("Retry Add Evidence");
			evidenceImage.setImageBitmap(rotatedCertificate);
    		evidenceImage.setVisibility(View.VISIBLE);		
		}
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved because the camera app can stay in front long enough for this activity to be
		// destroyed, and onActivityResult then still needs the path.
		savedInstanceState.putString("pictureImagePath", picturePath);

		super.onSaveInstanceState(savedInstanceState);	
	}	
}
