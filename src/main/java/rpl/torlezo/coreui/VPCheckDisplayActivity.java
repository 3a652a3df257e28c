/*
 * Uploads the current swipe as soon as the screen is created and keeps the back button disabled
 * until the upload reports back through onMessage; after that, back closes the screen. Without a
 * network the activity finishes at once and nothing is uploaded.
 */
package rpl.torlezo.coreui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.UploadSwipeTask;

public class VPCheckDisplayActivity extends DisplayVPBaseActivity implements MessageListener
{
	private UploadSwipeTask uploadTask;
	private Button backButton;
	
	private void uploadSwipe()
	{
		if(((AppSession)getApplicationContext()).isNetworkAvailable()){
			showProgressDialog(true, "Uploading Swipe", 0);
			
			ArrayList<SwipeEvent> swipes = new ArrayList<SwipeEvent>();
			swipes.add(swipeEvent);
			uploadTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipes, AppSession.database, AppPreferences.getReaderId(this));
			uploadTask.execute("");
		}
		else {
			finish();
		}
	}
	
	private void closeScreen()
	{
		finish();			
	}
	
	// MessageListener Members
	@Override
	public void onMessage(String messageId) 
	{
		// Other ids are ignored and leave the back button disabled.
		if (messageId.equals("UploadSwipeTask"))
		{
			showProgressDialog(false, "Uploading Swipe", 0);
			backButton.setEnabled(true);
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_tvpcheck_display);
		
		super.onCreate(savedInstanceState);

		backButton = (Button)findViewById(R.id.btnBack);			
		// Disabled until onMessage receives the UploadSwipeTask id, so the screen cannot be left
		// mid-upload.
		backButton.setEnabled(false);
		backButton.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								closeScreen();
							}
						}			        			
					);

		uploadSwipe();		
	}
}
