/*
 * Shows a checked card, uploads its swipe event and, when fatigue management is on, fetches
 * fatigue details for the card's serial number. onCreate starts both asynchronous tasks, and each
 * reports back through onMessage under its own name. The back button stays disabled until the
 * upload reports or no network is found. Fatigue details go to the card fragment only for
 * spot-check swipe types, and are handed to the base class when that fragment is not found yet.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.torlezo.fragments.CoreCardFragment;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.web.FatigueInformation;
import rpl.torlezo.web.async.GetIndividualFatigueInformationTask;
import rpl.torlezo.web.async.UploadSwipeTask;

public class CardCheckDisplayActivity extends SentinelCardActivity
{
    private Button backButton;
    /**
     * Stays null without network or until the fatigue task reports; a null value is still passed
     * on to the card fragment.
     */
    private FatigueInformation fatigueInformation = null;

    private UploadSwipeTask uploadTask;
    private GetIndividualFatigueInformationTask fatigueTask;

    /**
     * Uploads this activity's swipe as a one-element list; without network nothing is sent and the
     * back button is enabled at once, otherwise it waits for onMessage.
     */
    private void uploadSwipe()
    {
        AppSession session = (AppSession)getApplicationContext();

        if ( session.isNetworkAvailable() )
        {
            showProgressDialog(true, "Uploading Swipe", 0);
            ArrayList<SwipeEvent> swipes = new ArrayList<SwipeEvent>();
            swipes.add(swipeEvent);

            uploadTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipes, AppSession.database, AppPreferences.getReaderId(this));
            uploadTask.execute("");
        }
        else
        {
            backButton.setEnabled(true);
        }
    }

    private void closeActivity()
    {
        finish();
    }

    private void loadFatigueInformation()
    {
        Context context = getApplicationContext();
        AppSession session = (AppSession)context;

        if ( session.isNetworkAvailable() )
        {
            fatigueTask = new GetIndividualFatigueInformationTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipeEvent.Card.SerialNumber);
            fatigueTask.execute("");
        }
        else
        {
            fatigueInformation = null;
            updateSpotCheckFragment();
        }
    }

    private void updateSpotCheckFragment()
    {
        CoreCardFragment cardFragment = (CoreCardFragment) getSupportFragmentManager().findFragmentByTag(cardFragmentTag);

        // Only the two spot-check swipe types get fatigue details; when no fragment carries
        // cardFragmentTag, the value goes to deferFatigueInformation instead.
        if (swipeEvent.SwipeType.equals("Spot Check") || swipeEvent.SwipeType.equals("Cardless Spot Check"))
        {
            if (cardFragment != null)
                cardFragment.showFatigueInformation(fatigueInformation);
            else
                super.deferFatigueInformation(fatigueInformation);
        }
    }

    @Override
    public void showStatus(String message)
    {

    }

    @Override
    public void onMessage(String messageFrom)
    {
        // The base class handles each message first; the names matched below are the ones the two
        // tasks report.
        super.onMessage(messageFrom);

        if (messageFrom.equals("UploadSwipeTask"))
        {
            showProgressDialog(false, "Uploading Swipe", 0);
            backButton.setEnabled(true);
        }
        else if(messageFrom.equals("GetIndividualFatigueInformation"))
        {
            fatigueInformation = fatigueTask.Result;

            CoreCardFragment cardFragment = (CoreCardFragment) getSupportFragmentManager().findFragmentByTag(cardFragmentTag);
            updateSpotCheckFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, so it is already in place while the base
        // class's creation runs.
        setContentView(R.layout.activity_card_check_display);

        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.btnBack);

        // Kept disabled until the upload reports back or no network is found, so the screen cannot
        // be left during an upload.
        backButton.setEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeActivity();
            }
        });

        // Fatigue details are fetched only when fatigue management is switched on in preferences;
        // the swipe upload runs in every case.
        if ( AppPreferences.getFatigueManagementActive(this) )
        {
            loadFatigueInformation();
        }

        uploadSwipe();
    }
}
