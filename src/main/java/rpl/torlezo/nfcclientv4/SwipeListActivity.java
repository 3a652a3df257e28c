/*
 * Runs the swipe screen for a batch or for the session's current team. It reads its mode from
 * intent extras, shows swipe events in a list fragment, and turns smartcard reads, QR codes, cache
 * lookups and manual lookups into new swipe events whose outcome is opened in a display activity.
 * Background tasks report back through onMessage by task name; each branch builds currentSwipe,
 * redraws the list and then runs the right-to-work check in showSwipeResult. Team and self
 * swipe-outs create new swipe-out events, save them to the database and update the session's swipe
 * list. They are uploaded when a network is present; otherwise only the list is redrawn. Broadcast
 * receivers, registered in onResume and removed in onPause, carry dialog confirmations back into
 * the same swipe-out code.
 */
package rpl.torlezo.nfcclientv4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import app.torlezo.fragments.SwipeEventListFragment;
import app.torlezo.fragments.SwipeEventSelectionListener;
import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.ManualLookupActivity;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.coreui.ShowSwipeHistoryActivity;
import rpl.torlezo.coreui.SwipeCardDisplayActivity;
import rpl.torlezo.coreui.SwipeInActivity;
import rpl.torlezo.coreui.SwipeVPDisplayActivity;
import rpl.torlezo.coreui.VPDisplayActivity;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.SwipeEventListItem;
import rpl.torlezo.model.VisitorPass;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.SerializableStatusCallback;
import rpl.torlezo.web.async.CanSwipeCardTask;
import rpl.torlezo.web.async.UploadSwipeTask;

/**
 * Lists the swipes of a batch or of the current team and offers the team
 * swipe-out and self swipe-in actions.
 */
public class SwipeListActivity extends NFCBaseActivity implements SerializableStatusCallback, MessageListener, SwipeEventSelectionListener {
    /**
     * Label above the list. It is hidden for a card that can self swipe and tinted with the
     * standard colour when one is set.
     */
    private TextView listLabel;
    private Button mainMenuButton;
    private Button qrCodeButton;
    private Button forgottenCardButton;
    private Button swipeOutSupervisorButton;
    private Button swipeOutAllSiteButton;
    private Button swipeOutAllZoneButton;
    /**
     * Containers for the zone and site swipe-out buttons. refreshSwipeList shows each one only
     * while some session swipe has a non-empty zone or site code.
     */
    private LinearLayout zoneSwipeOutLayout;
    private LinearLayout siteSwipeOutLayout;
    private Button swipeInButton;
    private LinearLayout swipeInLayout;
    /**
     * Rows handed to SwipeEventListFragment. When showCurrentTeam is set they are the session's
     * list items; otherwise they are the database's swipes for batchId. They are reloaded on every
     * refreshSwipeList call.
     */
    private ArrayList<SwipeEventListItem> batchSwipes;

    /**
     * Batch that new swipes are stamped with. It comes from the "batchid" extra and is null when
     * the caller leaves that extra out.
     */
    private String batchId;
    /**
     * These mode flags are boxed Booleans but are filled from getBooleanExtra with a false
     * default, so unboxing them in the conditions below does not meet a null.
     */
    private Boolean swipeOut;
    private Boolean awardCompetence;
    private Boolean swipeAccessController;
    /**
     * Swipe passed in by the caller. When swipeAccessController is set, onCreate makes it
     * currentSwipe and runs the result check at once.
     */
    private SwipeEvent accessControllerSwipeEvent;
    /**
     * Extra text forwarded to SwipeCardDisplayActivity. It is set back to null each time a result
     * screen is started, so it is used for one result only.
     */
    private String scheduledCompsMessage;
    private Boolean showCurrentTeam;
    /**
     * Authority-to-work task. onMessage reads its Result, ErrorInfo or Exception under the name
     * "CanSwipeCardTask" and then drops the reference.
     */
    private CanSwipeCardTask canSwipeCardTask;

    /**
     * Latest upload, single or batch. Its completion arrives as "UploadSwipeTask" in onMessage,
     * which checks ErrorInfo in award mode before redrawing the list.
     */
    private UploadSwipeTask uploadSwipeTask;
    private LinearLayout selfSwiperInfoLayout;

    /**
     * Each flag is set together with disabling its button, so a repeat tap cannot start the same
     * swipe-out or swipe-in a second time.
     */
    private boolean siteSwipeOutPending, zoneSwipeOutPending, supervisorSwipeOutPending, swipeInPending;

    /**
     * Builds a confirmed swipe-out from a session swipe, stamped with the current GMT time and
     * marked as not uploaded, then saves it with InsertSwipeEvent before returning it. Location,
     * method, card or visitor pass, batch, sponsor, controller, project, site and travel times
     * come from the source event. Card and VP are the same objects as on the source event, so the
     * field writes below change those objects too.
     */
    private SwipeEvent createSwipeOutEvent(SwipeEvent swipeEvent, boolean siteLevel) {
        SwipeEvent supSwipe = new SwipeEvent();
        supSwipe.SwipeTime = DateUtils.getGmtTimestamp();
        supSwipe.Latitude = swipeEvent.Latitude;
        supSwipe.Longitude = swipeEvent.Longitude;
        supSwipe.IsDeleted = false;
        supSwipe.LoadedFromCache = swipeEvent.LoadedFromCache;
        supSwipe.SwipeMethod = swipeEvent.SwipeMethod;
        supSwipe.UpLoadedToServer = false;
        supSwipe.Card = swipeEvent.Card;
        supSwipe.VP = swipeEvent.VP;
        supSwipe.SwipeConfirmed = true;
        supSwipe.BatchID = swipeEvent.BatchID;
        supSwipe.SponsorID = swipeEvent.SponsorID;
        supSwipe.SponsorName = swipeEvent.SponsorName;
        supSwipe.ControllerSerialNo = swipeEvent.ControllerSerialNo;

        // For a card, the type depends on the session's current card, not on the swiped one. If
        // that card can self swipe the type is "Self Swipe Out"; otherwise it is "Team Swipe Out".
        if (swipeEvent.Card != null) {
            supSwipe.Card.CardID = null;
            supSwipe.Card.QRCode = swipeEvent.Card.QRCode;
            if (AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
                supSwipe.SwipeType = "Self Swipe Out";
            else
                supSwipe.SwipeType = "Team Swipe Out";
        }
        // This visitor check comes after the card check, so for an event with both a card and a
        // pass the visitor type wins.
        if (swipeEvent.VP != null) {
            supSwipe.VP.VisitorPassNumber = swipeEvent.VP.VisitorPassNumber;
            supSwipe.SwipeType = "Visitor Team Swipe Out";
        }
        supSwipe.ProjectID = swipeEvent.ProjectID;
        supSwipe.SiteCode = swipeEvent.SiteCode;
        // siteLevel is true for the zone action, so a zone swipe-out records the zone being left.
        // For the site action the new event's zone keeps whatever value the SwipeEvent constructor
        // gave it.
        if (siteLevel)
            supSwipe.ZoneCode = swipeEvent.ZoneCode;
        supSwipe.TravelTimeFromPlaceOfRestHours = swipeEvent.TravelTimeFromPlaceOfRestHours;
        supSwipe.TravelTimeFromPlaceOfRestMinutes = swipeEvent.TravelTimeFromPlaceOfRestMinutes;
        supSwipe.TravelTimeToPlaceOfRestHours = swipeEvent.TravelTimeToPlaceOfRestHours;
        supSwipe.TravelTimeToPlaceOfRestMinutes = swipeEvent.TravelTimeToPlaceOfRestMinutes;

        // The swipe-out is saved locally here, before any upload is attempted, so it is stored
        // even when the caller finds no network.
        database.InsertSwipeEvent(supSwipe);
        return supSwipe;
    }

    /**
     * Swipes everyone in the session out. With siteLevel false, every session swipe gets a
     * swipe-out and is removed from the session list. With siteLevel true, only swipes with a
     * non-empty zone code are swiped out, and each stays in the session with its zone cleared.
     * Example: session swipes A (zone "Z1") and B (zone ""). True gives one swipe-out, for A, and
     * keeps A at site level; false gives two swipe-outs and both leave the session.
     */
    private void swipeOutAll(boolean siteLevel) {
        ArrayList<SwipeEvent> uploads = new ArrayList<SwipeEvent>();
        for(SwipeEvent swipeEvent : ((AppSession) getApplicationContext()).getSwipeEvents())
        {
            // The zone filter applies only when siteLevel is true. A null or empty zone code means
            // there is no zone to swipe out of, so that swipe is skipped.
            if(!siteLevel || (swipeEvent.ZoneCode != null && !swipeEvent.ZoneCode.equals(""))) {
                SwipeEvent supSwipe = createSwipeOutEvent(swipeEvent, siteLevel);
                uploads.add(supSwipe);
            }
        }
        // The session list is changed in a separate pass after the loop over getSwipeEvents, so
        // the list being iterated above is not changed during that loop.
        for(SwipeEvent supSwipe : uploads) {
            // A clone is stored, so clearing its zone does not touch the event in uploads, which
            // still carries the zone for the server.
            SwipeEvent copy = supSwipe.Clone();
            if(siteLevel) {
                copy.ZoneCode = null;
                ((AppSession) getApplicationContext()).addOrUpdateSwipeEvent(copy);
            } else {
                ((AppSession) getApplicationContext()).removeSwipeEvent(copy);
            }
        }
        // Online, the whole batch goes to UploadSwipeTask, and the list is redrawn when the task
        // reports back through onMessage. Offline, the events stay in the database marked as not
        // uploaded and the list is redrawn at once.
        if(((AppSession) getApplicationContext()).isNetworkAvailable()) {
            uploadSwipeTask =
                new UploadSwipeTask(SwipeListActivity.this,
                        AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), uploads, AppSession.database, AppPreferences.getReaderId(this));
            uploadSwipeTask.execute("");
        }
        else
            refreshSwipeList();
    }

    /**
     * Receives the action names that the fatigue warning dialogs are opened with.
     * "SwipeOutAllSiteAction" runs the full swipe-out (siteLevel false) and
     * "SwipeOutAllZoneAction" runs the zone-only one (siteLevel true). These are the same calls
     * the buttons make when no warning is needed.
     */
    private BroadcastReceiver swipeOutAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("SwipeOutAllSiteAction".equals(intent.getAction())) {
                swipeOutAll(false);
            }
            if("SwipeOutAllZoneAction".equals(intent.getAction())) {
                swipeOutAll(true);
            }
        }
    };

    /**
     * Swipes the session's own card out for this batch: it creates and saves the event, drops it
     * from the session list, then uploads it. onCreate also calls it when a self swiper opens the
     * screen in swipe-out mode.
     */
    private void swipeOutSupervisor() {
        currentSwipe = createBatchSwipeEvent(AppSession.getCurrentSwipeEvent(), batchId);
        ((AppSession) getApplicationContext()).removeSwipeEvent(currentSwipe);

        uploadCurrentSwipe();
    }

    /**
     * Runs after the supervisor swipe-out has been confirmed. Unlike swipeOutSupervisor, it leaves the
     * supervisor in the session list.
     */
    private BroadcastReceiver confirmSupervisorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("ConfirmSwipeOutSupervisor".equals(intent.getAction())) {
                currentSwipe = createBatchSwipeEvent(AppSession.getCurrentSwipeEvent(), batchId);
                uploadCurrentSwipe();
            }
        }
    };
    /**
     * Sends currentSwipe on its own, so callers must set currentSwipe first. Online it shows a
     * progress dialog that the "UploadSwipeTask" branch of onMessage hides; offline it only
     * redraws the list.
     */
    private void uploadCurrentSwipe() {
        if(((AppSession) getApplicationContext()).isNetworkAvailable()) {
            showProgressDialog(true, "Uploading Swipe", 0);

            ArrayList<SwipeEvent> uploads = new ArrayList<SwipeEvent>();
            uploads.add(currentSwipe);
            uploadSwipeTask =
                    new UploadSwipeTask(SwipeListActivity.this,
                            AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), uploads, AppSession.database, AppPreferences.getReaderId(this));
            uploadSwipeTask.execute("");
        }
        else
            refreshSwipeList();
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Reloads the rows, decides which action layouts show, then passes the rows to the list
     * fragment. onCreate, onStart, onResume, finished uploads and each new swipe all call it, so
     * it must give the same result when run several times in a row.
     */
    private void refreshSwipeList() {
        boolean hideSiteSwipeOut = true;
        boolean hideZoneSwipeOut = true;
        boolean showSwipeIn = true;

        // Falls back to the session database when the inherited field is not set yet, because the
        // batch lookup below needs it.
        if(database == null)
            database = AppSession.database;

        // showCurrentTeam picks the source: the session's own items for the team, or the
        // database's swipes stored under batchId.
        if(showCurrentTeam) {
            batchSwipes = ((AppSession) getApplication()).getSwipeEventListItems();
        } else {
            batchSwipes = database.ListBatchSwipes(batchId);
        }

        // One scan of the session swipes: any non-empty zone code reveals the zone swipe-out
        // layout, and any non-empty site code reveals the site one.
        for(SwipeEvent swipeEvent : ((AppSession) getApplicationContext()).getSwipeEvents()) {
            if(swipeEvent.ZoneCode != null && !swipeEvent.ZoneCode.equals("")) {
                hideZoneSwipeOut = false;
            }
            if(swipeEvent.SiteCode != null && !swipeEvent.SiteCode.equals("")) {
                hideSiteSwipeOut = false;
            }
            // The last swipe at the current project and site decides whether swipe in is offered
            if(swipeEvent.SiteCode != null && swipeEvent.SiteCode.equals(AppSession.getSiteId()) && swipeEvent.ProjectID.equals(AppSession.getProjectId()))
            {
                // Example: the session zone is "Z2" and the last matching swipe has zone "", which
                // gives true; if that swipe has zone "Z1" instead, the result is false. If no
                // swipe matches the current project and site, the value stays true.
                showSwipeIn = AppSession.getZoneId() != null && !AppSession.getZoneId().equals("")
                        && (swipeEvent.ZoneCode == null || swipeEvent.ZoneCode.equals(""));
            }
        }
        if(hideZoneSwipeOut) {
            zoneSwipeOutLayout.setVisibility(View.GONE);
        } else {
            zoneSwipeOutLayout.setVisibility(View.VISIBLE);
        }

        if(hideSiteSwipeOut) {
            siteSwipeOutLayout.setVisibility(View.GONE);
        } else {
            siteSwipeOutLayout.setVisibility(View.VISIBLE);
        }

        // Even when the scan allows it, the swipe-in layout and its info text appear only for a
        // card that can self swipe.
        if(showSwipeIn && AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe) {
            swipeInLayout.setVisibility(View.VISIBLE);
            selfSwiperInfoLayout.setVisibility(View.VISIBLE);
        } else {
            swipeInLayout.setVisibility(View.GONE);
            selfSwiperInfoLayout.setVisibility(View.GONE);
        }

        ((SwipeEventListFragment) getSupportFragmentManager().findFragmentById(R.id.lstBatchSwipes))
                .displayEvents(batchSwipes, AppPreferences.getStandardColour(this), showCurrentTeam);
    }

    /**
     * Decides how currentSwipe's outcome is checked. With a sponsor and a network, the server
     * check runs and onMessage opens the result. Offline, the checks are made here from the card
     * and the stored competences. With no sponsor, the result opens at once as denied.
     * currentSwipe must carry a Card.
     */
    private void showSwipeResult() {
        if(hasSponsor()) {
            if(((AppSession) getApplicationContext()).isNetworkAvailable()) {
                super.showProgressDialog(true, getString(R.string.authority_to_work_message), 0);
                canSwipeCardTask =
                        new CanSwipeCardTask(SwipeListActivity.this,
                                AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), currentSwipe.Card.SerialNumber,
                                currentSwipe.ControllerSerialNo, currentSwipe.Latitude, currentSwipe.Longitude,
                                AppPreferences.getReaderId(this), currentSwipe.SponsorID, currentSwipe.Card.SentinelNumber);
                canSwipeCardTask.execute("");
            }
            else {
                // In these offline checks each later match overwrites the same two extras, so the
                // last failing check decides. Example: a card that is both cancelled and suspended
                // shows "Person Suspended". The online branch in onMessage uses else-if, so there
                // the first match wins.
                Intent finishInt = new Intent(this, SwipeCardDisplayActivity.class);
                finishInt.putExtra("swipeid", currentSwipe.SwipeID);
                finishInt.putExtra("scheduledCompsMessage", scheduledCompsMessage);
                finishInt.putExtra("awardCompetence", awardCompetence);
                if(currentSwipe.Card.getIsCancelled()) {
                    finishInt.putExtra("errorinfo", "Card Cancelled");
                    finishInt.putExtra("autodenyreasonid", "CBBFDBE4-4E00-4FD6-8ABB-C8395EDD70D4");
                }
                if(currentSwipe.Card.getIsExpired()) {
                    finishInt.putExtra("errorinfo", "Card Expired");
                    finishInt.putExtra("autodenyreasonid", "750AFA76-427D-4639-B424-F9E67102BE21");
                }
                if(currentSwipe.Card.getIsCSCSExpired()) {
                    finishInt.putExtra("errorinfo", "Card Expired in CSCS");
                    finishInt.putExtra("autodenyreasonid", "E7D0BEFF-CBF4-4DDE-81F7-656CAD4ADE13");
                }
                if(currentSwipe.Card.getIsSuspended()) {
                    finishInt.putExtra("errorinfo", "Person Suspended");
                    finishInt.putExtra("autodenyreasonid", "1A5C268F-05CF-4322-A3F8-4AA9CF79B398");
                }
                // Competences are checked only for a swipe in; swipe-out and award mode skip this
                // check. Site, zone and project competences must all be valid to pass.
                if (!swipeOut && !awardCompetence && (!currentSwipe.Card.hasValidSiteCompetences(AppSession.loadSiteCompetences(database)) ||
                        !currentSwipe.Card.hasValidZoneCompetences(AppSession.loadZoneCompetences(database)) ||
                        !currentSwipe.Card.hasValidProjectCompetences(AppSession.loadProjectCompetences(database)))) {
                    finishInt.putExtra("errorinfo", "Invalid Competences");
                    finishInt.putExtra("autodenyreasonid", "D010E1E3-A467-48BA-A523-45F000FEBAA9");
                }
                startActivity(finishInt);
                scheduledCompsMessage = null;
            }
        }
        else {
            // Without a sponsor, no card or competence check is made and no server call is
            // started.
            Intent finishInt = new Intent(this, SwipeCardDisplayActivity.class);
            finishInt.putExtra("swipeid", currentSwipe.SwipeID);
            finishInt.putExtra("errorinfo", "No Sponsor");
            finishInt.putExtra("autodenyreasonid", "19DD33AA-CD97-48E7-BA54-00520E5FB139");
            finishInt.putExtra("scheduledCompsMessage", scheduledCompsMessage);
            startActivity(finishInt);
            scheduledCompsMessage = null;
        }
    }

    @Override
    protected void openManualLookup() {
        Intent intent = new Intent(this, ManualLookupActivity.class);
        // Manual lookup is told this is a swipe in only when the screen is in neither swipe-out
        // nor award mode.
        intent.putExtra("swipein", ((swipeOut || awardCompetence)? false : true));
        startActivityForResult(intent, MANUAL_LOOKUP_REQUEST);
    }

    /**
     * Request code 73 is the one onSwipeEventSelected uses for SessionCardDisplayActivity. A
     * RESULT_OK whose "ShowHistory" extra is true replaces this screen with the swipe history.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 73:
                if(resultCode == RESULT_OK) {
                    if(Boolean.valueOf(data.getBooleanExtra("ShowHistory", false))){
                        Intent toHistory = new Intent(this, ShowSwipeHistoryActivity.class);
                        startActivity(toHistory);
                        finish();
                    }
                }
                break;
            default:
                break;
        }

    }
    /**
     * Reads the mode from the extras, sets the title, wires the buttons and draws the list. The
     * views used by refreshSwipeList are looked up before its first call. The access-controller
     * check runs last, after the list has been drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_list);

        // getBooleanExtra returns its false default when an extra is missing, so each mode is off
        // unless the caller sets it.
        batchId = getIntent().getStringExtra("batchid");
        swipeOut = getIntent().getBooleanExtra("swipeout", false);
        awardCompetence = getIntent().getBooleanExtra("awardCompetence", false);
        swipeAccessController = getIntent().getBooleanExtra("swipeAccessController", false);
        accessControllerSwipeEvent = (SwipeEvent) getIntent().getSerializableExtra("accessControllerSwipeEvent");
        showCurrentTeam = getIntent().getBooleanExtra("showCurrentTeam", false);

        scheduledCompsMessage = null;
        // onStart runs right after onCreate and sets the title again, using "Swipe In / Out" for a
        // self swiper, so this title is replaced before it is seen.
        if(awardCompetence)
            setTitle(R.string.title_activity_award_competence);
        else if(swipeOut)
            setTitle(R.string.title_activity_swipe_out);
        else {
            if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
                setTitle("Swipe In");
            else if(showCurrentTeam)
                setTitle("Current Team");
            else
                setTitle("Start Team");
        }

        listLabel = (TextView)findViewById(R.id.tvSwipeListLabel);
        selfSwiperInfoLayout = (LinearLayout)findViewById(R.id.selfSwiperInfo);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a stored
        // standard colour must be a valid colour string.
        if(AppPreferences.getStandardColour(this) != null) listLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));

        qrCodeButton = (Button)findViewById(R.id.btnQRCode);
        qrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        forgottenCardButton = (Button)findViewById(R.id.btnForgottenCard);
        forgottenCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openManualLookup();
            }
        });
        if(!((AppSession) getApplicationContext()).isNetworkAvailable())
            forgottenCardButton.setEnabled(false);


        mainMenuButton = (Button)findViewById(R.id.btnMainMenu);
        mainMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        swipeOutSupervisorButton = (Button)findViewById(R.id.btnSwipeOutSupervisor);
        swipeOutSupervisorButton.setVisibility(View.GONE);
        swipeOutSupervisorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the disabled button stop a second tap from creating a second
                // supervisor swipe-out event.
                if(!supervisorSwipeOutPending) {
                    swipeOutSupervisorButton.setEnabled(false);
                    supervisorSwipeOutPending = true;
                    swipeOutSupervisor();
                }
            }
        });

        swipeOutAllSiteButton = (Button)findViewById(R.id.btnSwipeOutAllSite);
        swipeOutAllZoneButton = (Button)findViewById(R.id.btnSwipeOutAllZone);
        // Labels use the site and zone level names from preferences. The self-swiper branch below
        // replaces them with its own wording.
        swipeOutAllSiteButton.setText("Swipe Out All From " + AppPreferences.getSiteLevelName(this));
        swipeOutAllZoneButton.setText("Swipe Out All From " + AppPreferences.getZoneLevelName(this));

        swipeInLayout = (LinearLayout) findViewById(R.id.layoutSwipeIn);
        swipeInButton = (Button) findViewById(R.id.btnSwipeIn);

        // The team swipe-out buttons are hidden in swipe-out or award mode. They are also hidden
        // when team swipe-outs are not allowed, unless the card can self swipe. Example:
        // preference off with CanSelfSwipe true still shows them, relabelled for the person's own
        // swipe-out.
        if(awardCompetence || swipeOut || (!AppPreferences.getAllowTeamSwipeouts(this) && !AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)) {
            swipeOutAllSiteButton.setVisibility(View.GONE);
            swipeOutAllZoneButton.setVisibility(View.GONE);
        }
        else {
            swipeOutAllSiteButton.setVisibility(View.VISIBLE);
            swipeOutAllZoneButton.setVisibility(View.VISIBLE);
            // A self swiper uses the same buttons for their own swipe-out, so the labels change
            // and the swipe-in layout is shown; refreshSwipeList may still hide it.
            if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe) {
                swipeOutAllSiteButton.setText("Swipe Out of " + AppPreferences.getSiteLevelName(this));
                swipeOutAllZoneButton.setText("Swipe Out of " + AppPreferences.getZoneLevelName(this));
                swipeInLayout.setVisibility(View.VISIBLE);
            }
        }

        swipeOutAllSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fatigue management on, the swipe-out waits for the warning dialog. The
                // action name passed to the dialog is one that swipeOutAllReceiver handles.
                if(AppPreferences.getFatigueManagementActive(SwipeListActivity.this))
                    showBroadcastDialog("Warning", "Travel times to/from place of rest should be updated if necessary before swiping out the team. Click OK to use current values.", "SwipeOutAllSiteAction");
                else if(!siteSwipeOutPending){
                    // The button is disabled before the work starts, so a second tap cannot send a
                    // duplicate batch of swipe-outs.
                    swipeOutAllSiteButton.setEnabled(false);
                    siteSwipeOutPending = true;
                    swipeOutAll(false);
                }
            }
        });

        swipeOutAllZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the site button, but uses the zone action and calls swipeOutAll with
                // siteLevel true.
                if(AppPreferences.getFatigueManagementActive(SwipeListActivity.this))
                    showBroadcastDialog("Warning", "Travel times to/from place of rest should be updated if necessary before swiping out the team. Click OK to use current values.", "SwipeOutAllZoneAction");
                else if(!zoneSwipeOutPending){
                    swipeOutAllZoneButton.setEnabled(false);
                    zoneSwipeOutPending = true;
                    swipeOutAll(true);
                }
            }
        });

        swipeInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SwipeInActivity for the session's own swipe. The "lib" and "class" extras
                // carry this app's package name and this activity's class name.
                if(!swipeInPending) {
                    swipeInButton.setEnabled(false);
                    swipeInPending = true;
                    Intent swipeInIntent = new Intent(getApplicationContext(), SwipeInActivity.class);
                    swipeInIntent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
                    swipeInIntent.putExtra("lib", getApplicationContext().getPackageName());
                    swipeInIntent.putExtra("class", "rpl.torlezo.nfcclientv4.SwipeListActivity");
                    swipeInIntent.putExtra("swipeout", false);
                    startActivity(swipeInIntent);
                    // Finishing right after starting swipe in keeps this screen out of the back
                    // stack.
                    finish();
                }
            }
        });

        // For a card that can self swipe, the controls for swiping others in by QR or manual
        // lookup are hidden, along with the list label.
        if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe) {
            forgottenCardButton.setVisibility(View.GONE);
            qrCodeButton.setVisibility(View.GONE);
            listLabel.setVisibility(View.GONE);
        }

        // The same preference is parsed for each button, so all of them share one standard colour
        // when it is set.
        if(AppPreferences.getStandardColour(this) != null) {
            mainMenuButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            forgottenCardButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            qrCodeButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));

            swipeOutSupervisorButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            swipeOutAllSiteButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            swipeOutAllZoneButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            swipeInButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }
        // These layouts must be assigned before the first refreshSwipeList call, which the
        // supervisor's swipe-out below makes when offline.
        zoneSwipeOutLayout = (LinearLayout)findViewById(R.id.layoutZoneSwipeOut);
        siteSwipeOutLayout = (LinearLayout)findViewById(R.id.layoutSiteSwipeOut);
        // A self swiper arriving in swipe-out mode is swiped out at once. Online this starts an
        // upload; offline it redraws the list before the call below does so again.
        if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe && swipeOut)
            swipeOutSupervisor();
        refreshSwipeList();
        // The caller supplies a swipe made at an access controller. It goes through
        // showSwipeResult like a fresh read.
        if(swipeAccessController) {
            currentSwipe = accessControllerSwipeEvent;
            showSwipeResult();
        }

    }

    /**
     * Receivers are removed here and added in onResume, so they listen only while the screen is in
     * the foreground, and each unregister matches an earlier registration.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(confirmSupervisorReceiver);
        unregisterReceiver(swipeOutAllReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAppReceiver(confirmSupervisorReceiver, new IntentFilter("ConfirmSwipeOutSupervisor"));
        // The same receiver is registered for both action names. The single unregisterReceiver
        // call in onPause removes both filters.
        registerAppReceiver(swipeOutAllReceiver, new IntentFilter("SwipeOutAllSiteAction"));
        registerAppReceiver(swipeOutAllReceiver, new IntentFilter("SwipeOutAllZoneAction"));
        // Redraws on every return to the foreground, so swipes changed by other screens show up.
        refreshSwipeList();
    }

    /**
     * On Android 13 (API 33) and later, the receiver is registered as not exported, so only
     * broadcasts from this app reach it. Older versions lack that flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Runs after onCreate and on every later start, so this wording is the title actually seen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(awardCompetence)
            setTitle(R.string.title_activity_award_competence);
        else if(swipeOut)
            setTitle(R.string.title_activity_swipe_out);
        else {
            if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
                setTitle("Swipe In / Out");
            else if(showCurrentTeam)
                setTitle("Current Team");
            else
                setTitle("Start Team");
        }
        refreshSwipeList();
    }

    /**
     * Opens the visitor pass result for currentSwipe with the mode flags. onMessage calls it once
     * the visitor swipe has been built.
     */
    public void openVisitorPassSwipeDisplay() {
        Intent intent = new Intent(this, SwipeVPDisplayActivity.class);
        intent.putExtra("swipeid", currentSwipe.SwipeID);
        intent.putExtra("swipeout", swipeOut);
        intent.putExtra("awardCompetence", awardCompetence);
        startActivity(intent);
    }

    /**
     * Builds and saves a confirmed swipe-out for batchId from the given swipe. The type depends on
     * whether the session card can self swipe. The source must carry a Card; the same object is
     * reused and has its CardID cleared.
     */
    protected SwipeEvent createBatchSwipeEvent(SwipeEvent swipeEvent, String batchId) {
        SwipeEvent supSwipe = new SwipeEvent();

        if(AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe)
            supSwipe.SwipeType = "Self Swipe Out";
        else
            supSwipe.SwipeType = "Swipe Out";
        supSwipe.SwipeTime = DateUtils.getGmtTimestamp();
        supSwipe.Latitude = swipeEvent.Latitude;
        supSwipe.Longitude = swipeEvent.Longitude;
        supSwipe.IsDeleted = false;
        supSwipe.LoadedFromCache = swipeEvent.LoadedFromCache;
        supSwipe.SwipeMethod = swipeEvent.SwipeMethod;
        supSwipe.UpLoadedToServer = false;
        supSwipe.Card = swipeEvent.Card;
        supSwipe.SwipeConfirmed = true;
        supSwipe.BatchID = batchId;
        supSwipe.SponsorID = swipeEvent.SponsorID;
        supSwipe.SponsorName = swipeEvent.SponsorName;
        supSwipe.ControllerSerialNo = swipeEvent.ControllerSerialNo;

        supSwipe.Card.CardID = null;
        supSwipe.Card.QRCode = swipeEvent.Card.QRCode;
        // Unlike createSwipeOutEvent, project, site and zone come from the session, so the event
        // records where the device is now rather than where the source swipe was made.
        supSwipe.ProjectID = AppSession.getProjectId();
        supSwipe.SiteCode = AppSession.getSiteId();
        supSwipe.ZoneCode = AppSession.getZoneId();
        database.InsertSwipeEvent(supSwipe);
        return supSwipe;
    }

    @Override
    public void showStatus(String message) {

    }

    /**
     * Called with the name of a finished task. Each matching branch closes the progress dialog and
     * reads the task's Exception and Result. It then either builds currentSwipe and shows its
     * outcome, or shows an error dialog. In most branches an exception message of "Token Expired"
     * opens the exit dialog instead.
     */
    @Override
    public void onMessage(String message) {
        super.onMessage(message);
        if(message.equals("VisitorPassLookupTask")) {
            showProgressDialog(false, "", 0);
            if(visitorPassTask.Exception == null) {
                VisitorPass vp = visitorPassTask.Result;
                visitorPassTask = null;
                if(vp != null) {
                    // The work type follows the mode: award beats swipe-out, which beats swipe in.
                    // Example: swipeOut true and awardCompetence false give "Visitor Swipe Out".
                    // The competence id and expiry are passed only in award mode.
                    currentSwipe = createVisitorSwipeEvent(vp, "QR", (awardCompetence ? "Visitor Award Competence" : (swipeOut ? "Visitor Swipe Out" : "Visitor Swipe In")), true, "", batchId, AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), null, (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null));
                    openVisitorPassSwipeDisplay();
                }
                else
                    showMessageDialog(getResources().getString(R.string.tvp_code_error_title), getResources().getString(R.string.tvp_code_error_message));
            }
            else {
                if("Token Expired".equals(visitorPassTask.Exception.getMessage()))
                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                else
                    showMessageDialog(getResources().getString(R.string.tvp_code_error_title), getResources().getString(R.string.tvp_code_error_message_connectivity));
            }
        }

        // Result of the server check started in showSwipeResult. A false Result passes on the
        // server's ErrorInfo, and a connection failure adds a message instead. The local card
        // checks then run as an else-if chain, so the first failing check sets the reason. A
        // missing primary sponsor overrides everything.
        if(message.equals("CanSwipeCardTask")) {
            showProgressDialog(false, "", 0);
            Intent finishInt = new Intent(this, SwipeCardDisplayActivity.class);
            finishInt.putExtra("awardCompetence", awardCompetence);

            finishInt.putExtra("scheduledCompsMessage", scheduledCompsMessage);
            if(canSwipeCardTask.Exception == null) {
                if(!canSwipeCardTask.Result)
                    finishInt.putExtra("errorinfo", canSwipeCardTask.ErrorInfo);
            }
            else {
                if("Token Expired".equals(canSwipeCardTask.Exception.getMessage()))
                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                else
                    finishInt.putExtra("messageinfo", getString(R.string.authority_to_work_error_message_connectivity));
            }
            // These checks run even after a server denial or error, and a match replaces the
            // server's error text.
            if(currentSwipe.Card.getIsCancelled()) {
                finishInt.putExtra("errorinfo", "Card Cancelled");
                finishInt.putExtra("autodenyreasonid", "CBBFDBE4-4E00-4FD6-8ABB-C8395EDD70D4");
            }
            else if(currentSwipe.Card.getIsExpired()) {
                finishInt.putExtra("errorinfo", "Card Expired");
                finishInt.putExtra("autodenyreasonid", "750AFA76-427D-4639-B424-F9E67102BE21");
            }
            else if(currentSwipe.Card.getIsCSCSExpired()) {
                finishInt.putExtra("errorinfo", "Card Expired in CSCS");
                finishInt.putExtra("autodenyreasonid", "E7D0BEFF-CBF4-4DDE-81F7-656CAD4ADE13");
            }
            else if(currentSwipe.Card.getIsSuspended()) {
                finishInt.putExtra("errorinfo", "Person Suspended");
                finishInt.putExtra("autodenyreasonid", "1A5C268F-05CF-4322-A3F8-4AA9CF79B398");
            }
            else if (!swipeOut && !awardCompetence && (!currentSwipe.Card.hasValidSiteCompetences(AppSession.loadSiteCompetences(database)) ||
                    !currentSwipe.Card.hasValidZoneCompetences(AppSession.loadZoneCompetences(database)) ||
                    !currentSwipe.Card.hasValidProjectCompetences(AppSession.loadProjectCompetences(database)))) {
                finishInt.putExtra("errorinfo", "Invalid Competences");
                finishInt.putExtra("autodenyreasonid", "D010E1E3-A467-48BA-A523-45F000FEBAA9");
            }

            if(!currentSwipe.Card.hasPrimarySponsor()) {
                finishInt.putExtra("errorinfo", "No Sponsor");
                finishInt.putExtra("autodenyreasonid", "19DD33AA-CD97-48E7-BA54-00520E5FB139");
            }
            canSwipeCardTask = null;
            finishInt.putExtra("swipeid", currentSwipe.SwipeID);
            startActivity(finishInt);
            scheduledCompsMessage = null;
        }
        // A card found in the local cache becomes a new swipe with method "QR". The list is
        // refreshed before the result check starts.
        if (message.equals("LoadCardFromCache")) {
            showProgressDialog(false, "", 0);
            if(cardFromCacheTask.Exception == null) {
                SentinelCard card = cardFromCacheTask.Result;
                cardFromCacheTask = null;
                if(card != null) {
                    currentSwipe =
                            createSwipeEvent(card, "QR",
                                    (awardCompetence ? "Award Competence" : (swipeOut ? "Swipe Out" : "Swipe In")), batchId, AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                    refreshSwipeList();
                    showSwipeResult();
                }
                else
                    showMessageDialog(getResources().getString(R.string.cache_error_title), getResources().getString(R.string.cache_error_message));
            }
            else {
                // An expired token gets the exit dialog; any other error shows the cache error.
                if("Token Expired".equals(cardFromCacheTask.Exception.getMessage()))
                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                else
                    showMessageDialog(getResources().getString(R.string.cache_error_title), getResources().getString(R.string.cache_error_message));
            }
        }

        // Manual lookups get the "Cardless" work types. The task's QR code is kept on the swipe,
        // and the current time from AppPreferences is passed along.
        if(message.equals("GetCardDataByQR")){
            showProgressDialog(false, "Processing QR Code", 0);
            if(cardByQRTask.Exception == null) {
                if (cardByQRTask.Result != null) {
                    String workType = "";
                    if(cardByQRTask.FromManualLookup)
                        workType = (awardCompetence ? "Cardless Award Competence" : (swipeOut ? "Cardless Swipe Out" : "Cardless Swipe In"));
                    else
                        workType = (awardCompetence ? "Award Competence" : (swipeOut ? "Swipe Out" : "Swipe In"));
                    currentSwipe =
                            createSwipeEventWithCard(null, cardByQRTask.SerialNumber, cardByQRTask.XMLData, null,
                                    cardByQRTask.PhotoData, cardByQRTask.CompetenceData, null,
                                    "QR", cardByQRTask.QRCode, workType, batchId, AppPreferences.getCurrentTimeMillis(), AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                    cardByQRTask = null;
                    refreshSwipeList();
                    showSwipeResult();
                }
                else
                    showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message));
            }
            else {
                if("Token Expired".equals(cardByQRTask.Exception.getMessage()))
                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                else
                    showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message_connectivity));
            }
        }

        // Works like the QR branch but passes no QR code. Any exception shows the connectivity
        // error; this branch has no token check.
        if(message.equals("GetLatestCardDataByCardNumber")){
            showProgressDialog(false, "Processing Card Number", 0);
            if(cardByNumberTask.Exception == null) {
                if (cardByNumberTask.Result != null) {
                    String workType = "";
                    if(cardByNumberTask.FromManualLookup)
                        workType = (awardCompetence ? "Cardless Award Competence" : (swipeOut ? "Cardless Swipe Out" : "Cardless Swipe In"));
                    else
                        workType = (awardCompetence ? "Award Competence" : (swipeOut ? "Swipe Out" : "Swipe In"));

                    // For a card type starting with "CSCS", the CSCS XML is passed in the main XML
                    // position and the regular XML second. Other cards pass only the regular XML.
                    if(cardByNumberTask.CardType.startsWith("CSCS"))
                        currentSwipe =
                            createSwipeEventWithCard(null, cardByNumberTask.SerialNumber, cardByNumberTask.CSCSXMLData, cardByNumberTask.XMLData,
                                cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null,
                                "QR", null, workType, batchId, AppPreferences.getCurrentTimeMillis(), AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                    else
                        currentSwipe =
                            createSwipeEventWithCard(null, cardByNumberTask.SerialNumber, cardByNumberTask.XMLData, null,
                                cardByNumberTask.PhotoData, cardByNumberTask.CompetenceData, null,
                                "QR", null, workType, batchId, AppPreferences.getCurrentTimeMillis(), AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                    cardByNumberTask = null;
                    refreshSwipeList();
                    showSwipeResult();
                }
                else
                    showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message));
            }
            else {
                showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message_connectivity));
            }
        }

        // Smartcard reads never use the "Cardless" work types. A live read builds the swipe from
        // the data on the card; a card found in the cache is reused with a fresh random CardID.
        if(message.equals("ReadSmartCardTask")) {
            showProgressDialog(false, "Reading Smartcard", 0);

            if(readSmartcardTask.Exception == null) {
                String workType = "";
                if(awardCompetence) workType = "Award Competence";
                else if(swipeOut) workType = "Swipe Out";
                else workType = "Swipe In";
                if(readSmartcardTask.CardFromCache == null) {
                    Long time = null;
                    // The time is passed only when a network is available; offline it stays null.
                    if(session.isNetworkAvailable()) time = AppPreferences.getCurrentTimeMillis();
                    currentSwipe =
                            createSwipeEventWithCard(null, readSmartcardTask.SerialNumber, readSmartcardTask.XMLData, readSmartcardTask.CSCSXmlData, readSmartcardTask.PhotoData, readSmartcardTask.CompetenceData, readSmartcardTask.CSCSCompetenceData, "NFC", null, workType, batchId, time, AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                }
                else {
                    readSmartcardTask.CardFromCache.CardID = UUID.randomUUID().toString();
                    currentSwipe =
                            createSwipeEvent(readSmartcardTask.CardFromCache, "NFC", workType, batchId, AppSession.getCurrentSwipeEvent().Card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), (awardCompetence ? AppSession.getCompetenceId() :  null), (awardCompetence ? AppSession.getCompetenceExpiryDate() : null), false, null);
                }

                readSmartcardTask = null;
                refreshSwipeList();
                showSwipeResult();
            }
            else {
                if("Token Expired".equals(readSmartcardTask.Exception.getMessage())){
                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                }
                else {
                    // Error messages are matched as whole strings built with the product name, so
                    // they must equal the reader task's wording exactly. Select or authenticate
                    // failures on the main applets mean the card may belong to another scheme.
                    // CSCS datastore or applet failures mean the service does not know the card.
                    // Any other failure asks for a retry.
                    if(("Unable to Select " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                            ("Unable to Authenticate with " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                            ("Unable to Select " + AppPreferences.getProductName(this) + " or CSCS Applet").equals(readSmartcardTask.Exception.getMessage()))
                    {
                        showMessageDialog("Smartcard", "Card not found, it may be part of another scheme (check first two digits of card number match those for your version).");
                        readSmartcardTask = null;
                    }
                    else if (("Unable to get status for " + AppPreferences.getProductName(this) + " CSCS Datastore 0").equals(readSmartcardTask.Exception.getMessage()) ||
                            ("Unable to Authenticate with CSCS Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                            ("Unable to Select CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                            ("Unable to Authenticate with CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()))
                    {
                        showMessageDialog("Smartcard", "Smartcard is not known by this service");
                        readSmartcardTask = null;
                    }
                    else
                    {
                        showMessageDialog("Smartcard", "There was a problem reading the smartcard - please try again");
                        readSmartcardTask = null;
                    }
                }
            }
        }

        // Ends every upload, single or batch. In award mode a non-empty ErrorInfo brings up the
        // finish dialog. The list is redrawn in every case.
        if(message.equals("UploadSwipeTask")) {
            showProgressDialog(false, "Uploading Swipe", 0);
            if(awardCompetence && uploadSwipeTask.ErrorInfo != null && !uploadSwipeTask.ErrorInfo.equals(""))
                showFinishDialog(getString(R.string.unable_to_award_competence), uploadSwipeTask.ErrorInfo, this);
            refreshSwipeList();
        }
    }

    /**
     * Opens details for a tapped row and does nothing in award mode. A card swipe opens the
     * session card display for result code 73, and a visitor pass opens the visitor display.
     * Swiping out a team member is offered only for the current team when the preference allows
     * it.
     */
    @Override
    public void onSwipeEventSelected(String swipeEventId) {
        if(!awardCompetence) {
            SwipeEvent swipeEvent = database.LoadSwipeEvent(swipeEventId);
            if (swipeEvent.Card != null) {
                Intent sessionDisplay = new Intent(this, SessionCardDisplayActivity.class);
                sessionDisplay.putExtra("allowTeamMemberSwipeOut", (showCurrentTeam && AppPreferences.getAllowTeamSwipeouts(this)));
                sessionDisplay.putExtra("swipeid", swipeEventId);
                startActivityForResult(sessionDisplay, 73);
            }
            // This is checked separately from the card case, so a swipe carrying both a card and a
            // pass opens both screens.
            if (swipeEvent.VP != null) {
                Intent swipeVPDisplay = new Intent(this, VPDisplayActivity.class);
                swipeVPDisplay.putExtra("allowTeamMemberSwipeOut", (showCurrentTeam && AppPreferences.getAllowTeamSwipeouts(this)));
                swipeVPDisplay.putExtra("swipeid", swipeEventId);
                startActivity(swipeVPDisplay);
            }
        }
    }
}
