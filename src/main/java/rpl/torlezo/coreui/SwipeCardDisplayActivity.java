package rpl.torlezo.coreui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import app.torlezo.fragments.DenyReasonDialogFragment;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.web.async.UploadSwipeTask;

/**
 * Screen shown after a card swipe in a team batch; the operator confirms or denies it (a swipe
 * with "errorinfo" can only be denied, with "autodenyreasonid"), and the result is stored locally
 * then uploaded. The card counterpart of SwipeVPDisplayActivity.
 */
public class SwipeCardDisplayActivity extends SentinelCardActivity
{
	protected DenyReasonDialogFragment denyReasonsFragment;

	private Button confirmButton;
	private Button denyButton;
	private Button backButton;
	private boolean confirmInProgress = false;
	private boolean denyInProgress = false;
	private Boolean awardCompetence;
	private UploadSwipeTask uploadTask;

	/**
	 * Marks the swipe as denied, by the operator or because a check failed, saves it, then uploads.
	 */
	private void deny(String reasonId, String reasonText, boolean bySystem)
	{
		if (awardCompetence)
			swipeEvent.SwipeType = "Award Competence Denied";
		else
			swipeEvent.SwipeType = bySystem ? "Access Denied - System" : "Access Denied - Manual";

		swipeEvent.SwipeConfirmed = false;
		swipeEvent.SwipeResult = reasonText;
		swipeEvent.DenyReasonID = reasonId;

		database.UpdateSwipeConfirmation(swipeEvent.SwipeID, false, reasonId, reasonText, swipeEvent.SwipeType);

		uploadSwipe();
	}

	/**
	 * Confirms the swipe; a swipe in adds the card to the current team, a swipe out removes it.
	 */
	private void confirmSwipe()
	{
		swipeEvent.SwipeConfirmed = true;

		database.UpdateSwipeConfirmation(swipeEvent.SwipeID, true, null, null, null);

		if (swipeEvent.SwipeType.endsWith("Swipe In"))
			((AppSession)getApplicationContext()).addOrUpdateSwipeEvent(swipeEvent);
		else if (swipeEvent.SwipeType.endsWith("Swipe Out"))
			((AppSession)getApplicationContext()).removeSwipeEvent(swipeEvent);

		uploadSwipe();
	}

	/**
	 * With a network the screen closes once the upload reports back; without one it closes at once
	 * and the swipe stays in the local database.
	 */
	private void uploadSwipe()
	{
		if (((AppSession)getApplicationContext()).isNetworkAvailable()) {
			showProgressDialog(true, "Uploading Swipe", 0);
			ArrayList<SwipeEvent> swipes = new ArrayList<SwipeEvent>();
			swipes.add(swipeEvent);
			uploadTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipes, AppSession.database, AppPreferences.getReaderId(this));
			uploadTask.execute("");
		}
		else
			finish();
	}

	protected void showDenyReasons()
	{
		denyReasonsFragment = new DenyReasonDialogFragment();
		Bundle extras = new Bundle();
		extras.putSerializable("reasons", database.List_DenyReasons());
		extras.putString("colour", AppPreferences.getStandardColour(this));
		denyReasonsFragment.setArguments(extras);
		denyReasonsFragment.setCancelable(false);
		denyReasonsFragment.show(getSupportFragmentManager(), "reasonsdialog");
	}

	// Deny reason dialog: "Selected" after a reason was picked, null for No
	@Override
	public void showStatus(String status)
	{
		if (status != null && denyReasonsFragment.selectedReason != null)
			deny(denyReasonsFragment.selectedReason.ReasonID, denyReasonsFragment.selectedReason.ReasonDescription, false);

		denyReasonsFragment.dismiss();
		denyReasonsFragment = null;
	}

	@Override
	public void onMessage(String messageId)
	{
		super.onMessage(messageId);

		if (messageId.equals("UploadSwipeTask")) {
			showProgressDialog(false, "Uploading Swipe", 0);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Only the screen's buttons leave it
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate, which looks up the ViewPager in it.
		setContentView(R.layout.activity_swipe_card_display);

		super.onCreate(savedInstanceState);

		awardCompetence = getIntent().getBooleanExtra("awardCompetence", false);
		final String errorInfo = getIntent().getStringExtra("errorinfo");
		final String autoDenyReasonId = getIntent().getStringExtra("autodenyreasonid");

		// The denial reason, the connectivity warning and the scheduled competences, one per line
		String message = "";
		for (String extra : new String[] { errorInfo, getIntent().getStringExtra("messageinfo"), getIntent().getStringExtra("scheduledCompsMessage") })
			if (extra != null && !extra.equals(""))
				message += (message.equals("") ? "" : "\n") + extra;
		((TextView)findViewById(R.id.txtSwipeMessage)).setText(message);

		confirmButton = (Button)findViewById(R.id.btnConfirmSwipe);
		denyButton = (Button)findViewById(R.id.btnDenySwipe);
		backButton = (Button)findViewById(R.id.btnBack);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going back deletes the pending swipe, so it is never recorded.
				database.DeleteSwipe(swipeEvent.SwipeID, swipeEvent.Card.CardID);
				finish();
			}
		});

		if (errorInfo == null) {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!confirmInProgress) {
						confirmButton.setEnabled(false);
						confirmInProgress = true;
						confirmSwipe();
					}
				}
			});

			denyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDenyReasons();
				}
			});

			// Swipe out needs no decision: it is confirmed straight away.
			if (swipeEvent.SwipeType.endsWith("Swipe Out")) {
				confirmButton.setVisibility(View.GONE);
				denyButton.setVisibility(View.GONE);
				confirmSwipe();
			}
		}
		else {
			confirmButton.setVisibility(View.GONE);
			denyButton.setText(getResources().getString(R.string.swipe_button_ok_label));

			denyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!denyInProgress) {
						denyButton.setEnabled(false);
						denyInProgress = true;
						deny(autoDenyReasonId, errorInfo, true);
					}
				}
			});
		}
	}
}
