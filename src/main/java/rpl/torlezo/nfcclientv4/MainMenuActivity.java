/*
 * Runs the main menu shown for the card in the current swipe event. onCreate picks a layout by
 * whether that card can self-swipe, binds the six icons and their labels to shared navigation
 * methods, applies images and colour from preferences, and shows the network status. It registers
 * with the application as a status listener under a per-instance key, so showStatus can later
 * update the online view, and it removes that listener in onDestroy. onStart relabels the swipe-in
 * entry from the session's swipe list. The exit receiver is live only between onResume and
 * onPause, so the exit dialog's confirmation acts only while this menu is in front.
 */
package rpl.torlezo.nfcclientv4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rpl.torlezo.coreui.AboutActivity;
import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.AwardCompetencesActivity;
import rpl.torlezo.coreui.CompetenceRequirementsActivity;
import rpl.torlezo.coreui.PendingCompetencesActivity;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.coreui.ShowSwipeHistoryActivity;
import rpl.torlezo.coreui.SwipeInActivity;
import rpl.torlezo.coreui.NfcActivity;
import rpl.torlezo.data.AndroidDatabaseManager;
import rpl.torlezo.model.PendingComp;
import rpl.torlezo.model.ScheduledComp;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.StatusCallback;
import rpl.torlezo.util.NetworkUtils;

/**
 * Expects AppSession.getCurrentSwipeEvent() and its Card to be non-null from creation on:
 * onCreate, onStart and the methods that pass a swipe id read them without a null check.
 */
public class MainMenuActivity extends NfcActivity implements StatusCallback {



	/**
	 * The views are bound once in onCreate. onStart looks up the swipe-in icon and label again
	 * before relabelling them.
	 */
	private ImageView checkCardIcon;
	private ImageView swipeInIcon;
	private ImageView swipeOutIcon;
	private ImageView selectProjectsIcon;
	private ImageView awardCompetencesIcon;
	private ImageView pendingCompetencesIcon;
	/**
	 * showStatus updates this icon and onlineLabel only once onlineLabel is non-null, that is,
	 * after onCreate has bound it.
	 */
	private ImageView onlineIcon;

	private TextView checkCardLabel;
	private TextView swipeInLabel;
	private TextView swipeOutLabel;
	private TextView selectProjectsLabel;
	private TextView awardCompetencesLabel;
	private TextView pendingCompetencesLabel;
	private TextView onlineLabel;

	private BroadcastReceiver exitReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// On confirmation this opens PresentCardActivity and finishes this activity, which
			// registered the receiver, so the menu is removed from the back stack.
			if ("ConfirmExitSupervisor".equals(intent.getAction())){
				Intent menuIntent = new Intent(context, PresentCardActivity.class);
				startActivity(menuIntent);
				finish();
			}
		}
	};

	/**
	 * A random key is made for each instance. The same value is passed to addListener in onCreate
	 * and to removeListener in onDestroy, so each menu instance is registered and removed on its
	 * own.
	 */
	private String instanceId = UUID.randomUUID().toString();


	/**
	 * Records each scheduled competence for the site whose due date is
	 * still in the future as a pending row, then lists the inserted ones in one dialog. Example: a
	 * DueDate of "05/03/2024" is read as 05/03/2024 23:59:59, so it still counts on the due day
	 * itself.
	 */
	private void recordScheduledCompetences(){
		ArrayList<ScheduledComp> scheduledComps = AppSession.database.GetScheduledComps(AppSession.getSiteId());
		String message = "The following " + AppPreferences.getSiteLevelName(this) + "-Based Competences are scheduled for " + AppSession.getSiteName() + ". Please ensure that you deliver them to the appropriate people, by the due dates specified.\n\n";
		boolean hasRelevant = false;

		// kk is the 1-24 hour field. A DueDate that does not parse in the dd/MM/yyyy form leaves d
		// null, and the competence is skipped with nothing reported.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
		if (scheduledComps != null){
			for (ScheduledComp c : scheduledComps){
				Date d = null;
				try {
					d = format.parse(c.DueDate + " 23:59:59");
				} catch (ParseException e) { }

				// Each item is compared with the time at that point in the loop, so a due date
				// already passed adds no row.
				if (d != null && d.after(new Date())){
					PendingComp p = new PendingComp();
					p.ScheduledCompetenceID = c.ScheduledCompetenceID;
					p.SupervisorID = AppSession.getSupervisorId();
					p.Complete = 0;

					try {
						// A competence is listed only when the insert returns something other than
						// -1. A -1 result or an exception drops it from the message, and the loop
						// moves on to the next item.
						if (AppSession.database.Insert_PendingComp(p) != -1){
							message += c.Name + "\nDue " + c.DueDate.toString() + "\n\n";
							hasRelevant = true;
						}
					} catch (Exception e){}
				}
			}
		}

		// When the list is null or empty, or no insert succeeded, no dialog appears.
		if (hasRelevant)
			showMessageDialog("Pending " + AppPreferences.getSiteLevelName(this) + "-Based Competences", message);

	}

	/**
	 * Hides the check-card, award, pending and swipe-out entries for a card that can self-swipe;
	 * it leaves them as they are otherwise.
	 */
	private void hideSelfSwiperEntries(){
		// If the swipe event or its card is missing, this does nothing, even though onCreate has
		// already read Card.CanSelfSwipe.
		if (AppSession.getCurrentSwipeEvent() != null && AppSession.getCurrentSwipeEvent().Card != null && AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe){
			checkCardIcon.setVisibility(ImageView.INVISIBLE);
			checkCardLabel.setVisibility(TextView.INVISIBLE);
			awardCompetencesIcon.setVisibility(ImageView.INVISIBLE);
			awardCompetencesLabel.setVisibility(TextView.INVISIBLE);
			pendingCompetencesIcon.setVisibility(ImageView.INVISIBLE);
			pendingCompetencesLabel.setVisibility(TextView.INVISIBLE);
			swipeOutIcon.setVisibility(ImageView.INVISIBLE);
			swipeOutLabel.setVisibility(TextView.INVISIBLE);
		}
	}

	/**
	 * Opens the swipe history screen from the options menu.
	 */
	private void openSwipeHistory(){
		Intent menuIntent = new Intent(this, ShowSwipeHistoryActivity.class);
		startActivity(menuIntent);
	}

	private void openCompetenceRequirements(){
		Intent menuIntent = new Intent(this, CompetenceRequirementsActivity.class);
		startActivity(menuIntent);
	}

	private void openSwipeInList(){
		// If the session already holds swipe events, this goes straight to SwipeListActivity to
		// show the current team. If not, it first goes through SwipeInActivity and passes this
		// package name and the SwipeListActivity class name as the lib and class extras.
		if (((AppSession) getApplication()).getSwipeEvents().size() > 0) {
			Intent intent = new Intent(this, SwipeListActivity.class);
			// Every tap on this path creates a new batch id.
			intent.putExtra("batchid", UUID.randomUUID().toString());
			intent.putExtra("swipeout", false);
			intent.putExtra("showCurrentTeam", true);

			startActivity(intent);
		} else {
			Intent menuIntent = new Intent(this, SwipeInActivity.class);
			menuIntent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
			menuIntent.putExtra("lib", getApplicationContext().getPackageName());
			menuIntent.putExtra("class", "rpl.torlezo.nfcclientv4.SwipeListActivity");
			menuIntent.putExtra("swipeout", false);
			startActivity(menuIntent);
		}
	}

	private void openSwipeOutList(){
		// Unlike swipe-in, this always goes through SwipeInActivity, with swipeout set to true,
		// whether or not the session holds swipe events.
		Intent menuIntent = new Intent(this, SwipeInActivity.class);
		menuIntent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
		menuIntent.putExtra("lib", getApplicationContext().getPackageName());
		menuIntent.putExtra("class", "rpl.torlezo.nfcclientv4.SwipeListActivity");
		menuIntent.putExtra("swipeout", true);
		startActivity(menuIntent);
	}

	private void openSelectSiteAndProject(){
		Intent menuIntent = new Intent(this, SelectSiteAndProjectActivity.class);
		startActivity(menuIntent);
	}

	/**
	 * Passes the current swipe id plus the same lib and class extras as the swipe paths.
	 */
	private void openAwardCompetences(){
		Intent menuIntent = new Intent(this, AwardCompetencesActivity.class);
		menuIntent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
		menuIntent.putExtra("lib", getApplicationContext().getPackageName());
		menuIntent.putExtra("class", "rpl.torlezo.nfcclientv4.SwipeListActivity");
		startActivity(menuIntent);
	}

	/**
	 * No swipe id is passed here, only the lib and class extras.
	 */
	private void openPendingCompetences(){
		Intent menuIntent = new Intent(this, PendingCompetencesActivity.class);
		menuIntent.putExtra("lib", getApplicationContext().getPackageName());
		menuIntent.putExtra("class", "rpl.torlezo.nfcclientv4.SwipeListActivity");
		startActivity(menuIntent);
	}

	private void openCheckCard(){
		Intent menuIntent = new Intent(this, CheckCardActivity.class);
		startActivity(menuIntent);
	}

	/**
	 * The third argument is the action that exitReceiver checks for. Confirming therefore reaches
	 * the receiver only while it is registered, between onResume and onPause.
	 */
	private void confirmExitCardSwiper(){
		showBroadcastDialog("Are you sure?",
				"Click OK to exit current card swiper. Cancel otherwise.",
				"ConfirmExitSupervisor"
		);
	}

	private void openDatabaseManager(){
		Intent intent = new Intent(this, AndroidDatabaseManager.class);
		startActivity(intent);
	}

	private void openAbout(){
		Intent menuIntent = new Intent(this, AboutActivity.class);
		startActivity(menuIntent);
	}

	/**
	 * The showowncard flag is sent along with the current swipe id to the card display screen.
	 */
	private void showOwnCard(){
		Intent menuIntent = new Intent(this, SessionCardDisplayActivity.class);
		menuIntent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
		menuIntent.putExtra("showowncard", true);
		startActivity(menuIntent);
	}

	@Override
	public void showStatus(String status) {
		if (onlineLabel != null){
			onlineLabel.setText(status);
			// Only the exact text " Offline", leading space included, selects the offline icon.
			// Any other status, such as " Online" or an empty string, shows the online icon.
			if (status.equals(" Offline"))
				onlineIcon.setImageResource(R.drawable.connected_status_offline);
			else
				onlineIcon.setImageResource(R.drawable.connected_status_online);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The self-swiper layout is used when Card.CanSelfSwipe is true.
		if (AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
			setContentView(R.layout.activity_main_menu_selfswiper);
		else
			setContentView(R.layout.activity_main_menu);

		((AppSession)getApplicationContext()).addListener(this.instanceId, this);

		
		checkCardIcon = (ImageView) findViewById(R.id.imgCheckCard);
		swipeInIcon = (ImageView) findViewById(R.id.imgSwipeIn);
		swipeOutIcon = (ImageView) findViewById(R.id.imgSwipeOut);
		selectProjectsIcon = (ImageView) findViewById(R.id.imgSelectProjects);
		awardCompetencesIcon = (ImageView) findViewById(R.id.imgAwardCompetences);
		pendingCompetencesIcon = (ImageView) findViewById(R.id.imgPendingCompetences);
		onlineIcon = (ImageView) findViewById(R.id.imageOnline);

		checkCardLabel = (TextView) findViewById(R.id.txtCheckCard);
		swipeInLabel = (TextView) findViewById(R.id.txtSwipeIn);
		swipeOutLabel = (TextView) findViewById(R.id.txtSwipeOut);
		selectProjectsLabel = (TextView) findViewById(R.id.txtSelectProjects);
		awardCompetencesLabel = (TextView) findViewById(R.id.txtAwardCompetences);
		pendingCompetencesLabel = (TextView) findViewById(R.id.txtPendingCompetences);
		onlineLabel = (TextView) findViewById(R.id.tvOnline);
		
		swipeOutIcon.setImageBitmap(AppPreferences.getImageSwipeOut(this));
		checkCardIcon.setImageBitmap(AppPreferences.getImageSpotCheck(this));
		selectProjectsIcon.setImageBitmap(AppPreferences.getImageSelectProjects(this));
		awardCompetencesIcon.setImageBitmap(AppPreferences.getImageCompetence(this));
		pendingCompetencesIcon.setImageBitmap(AppPreferences.getImageCompetence(this));

		// The colour string is parsed separately for each of the four labels. Color.parseColor
		// throws IllegalArgumentException if it does not recognise the text. The award and pending
		// labels keep their layout colour.
		if (AppPreferences.getStandardColour(this) != null) {
			swipeInLabel.setBackgroundColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			swipeOutLabel.setBackgroundColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			checkCardLabel.setBackgroundColor(Color.parseColor(AppPreferences.getStandardColour(this)));
			selectProjectsLabel.setBackgroundColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		}
		// This must run after the views above are bound, because it changes their visibility.
		hideSelfSwiperEntries();

		// Each icon and its label call the same method, so a tap on either does the same thing.
		checkCardIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCheckCard();
			}
		});
		
		swipeInIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwipeInList();
			}
		});
		swipeOutIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwipeOutList();
			}
		});
		selectProjectsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectSiteAndProject();
			}
		});
		awardCompetencesIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAwardCompetences();
			}
		});
		pendingCompetencesIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPendingCompetences();
			}
		});

		
		checkCardLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCheckCard();
			}
		});
		
		swipeInLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwipeInList();
			}
		});
		swipeOutLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwipeOutList();
			}
		});
		selectProjectsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectSiteAndProject();
			}
		});
		awardCompetencesLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAwardCompetences();
			}
		});
		pendingCompetencesLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPendingCompetences();
			}
		});

		AppSession app = (AppSession)getApplicationContext();
		// Sets the first status with the same " Offline" rule that showStatus uses for later
		// updates.
		String status = NetworkUtils.getNetworkStatusText(this);
		onlineLabel.setText(status);
		if (status.equals(" Offline"))
			onlineIcon.setImageResource(R.drawable.connected_status_offline);
		else
			onlineIcon.setImageResource(R.drawable.connected_status_online);

		// Self-swipers skip the pending-competence scan, matching the entries hidden for them by
		// hideSelfSwiperEntries.
		if (!AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
			recordScheduledCompetences();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The menu resource is chosen at inflation time by whether a debugger is attached at that
		// moment.
		if (Debug.isDebuggerConnected()){
			inflater.inflate(R.menu.options_menu_debug, menu);
		} else {
			inflater.inflate(R.menu.options_menu, menu);
		}

		return true;
	}

	/**
	 * Uses the same instanceId as addListener, and does so before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		((AppSession)getApplicationContext()).removeListener(this.instanceId);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the selection. Unknown ids are passed to the
		// superclass.
		switch(item.getItemId()){
            case R.id.dbManagerMenu:
                openDatabaseManager();
                return true;
			case R.id.cardHistoryOptionsMenu:
                openSwipeHistory();
                return true;
			case R.id.competenceRequirementsOptionsMenu:
				openCompetenceRequirements();
				return true;
			case R.id.aboutOptionsMenu:
				openAbout();
				return true;
			case R.id.showCardOptionsMenu:
				showOwnCard();
				return true;
			case R.id.exitCardSwiperOptionsMenu:
				confirmExitCardSwiper();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// This is paired with the registration in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(exitReceiver);

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registration happens on every resume and is undone in onPause, so a broadcast that
		// arrives while the menu is paused is not handled here.
		registerAppReceiver(exitReceiver, new IntentFilter("ConfirmExitSupervisor"));
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33. With it, broadcasts from other
		// apps are not delivered to this receiver. Earlier releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs after onCreate and again each time the menu becomes visible, so the label
		// tracks the session: "Swipe In / Out" for a self-swiper, "Current Team" when swipe events
		// exist, and "Start Team" when the list is empty.
		swipeInLabel = (TextView) findViewById(R.id.txtSwipeIn);
		// The select-projects label is set to "Location" on every start.
		selectProjectsLabel.setText("Location");
		swipeInIcon = (ImageView) findViewById(R.id.imgSwipeIn);
		List<SwipeEvent> swipes = ((AppSession) getApplication()).getSwipeEvents();
		if (AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe) {
			swipeInLabel.setText("Swipe In / Out");
			swipeInIcon.setImageBitmap(AppPreferences.getImageSwipeIn(this));
		} else if (swipes.size() > 0) {
			swipeInLabel.setText("Current Team");
			swipeInIcon.setImageBitmap(AppPreferences.getImageCurrentTeam(this));
		} else {
			swipeInLabel.setText("Start Team");
			swipeInIcon.setImageBitmap(AppPreferences.getImageSwipeIn(this));
		}
	}
}
