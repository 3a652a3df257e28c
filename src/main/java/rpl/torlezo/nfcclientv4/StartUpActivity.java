/*
 * Runs the app's startup: it loads the encrypted-database libraries, opens the shared database
 * once, walks the user through four permission requests one after another, and then either goes
 * offline straight to the next screen or runs a fixed chain of background web tasks. Each task
 * reports back through onMessage, which records the result and starts the next task, so only one
 * task runs at a time and the order is fixed by onMessage rather than by the start methods. The
 * fields completedSteps, expectedSteps and errorCount are shared across that chain and decide
 * when, and with what warning, openPresentCardScreen moves on.
 */
package rpl.torlezo.nfcclientv4;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.NfcActivity;
import rpl.torlezo.coreui.SavedSwipeStore;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.AuthenticateTask;
import rpl.torlezo.web.async.CSCSDoHeartBeatTask;
import rpl.torlezo.web.async.DoHeartBeatTask;
import rpl.torlezo.web.async.GetCSCSRenderPackTask;
import rpl.torlezo.web.async.GetCardATRsTask;
import rpl.torlezo.web.async.GetSkillGuardRenderPackTask;
import rpl.torlezo.web.async.LoadDenyReasonsTask;
import rpl.torlezo.web.async.RefreshCacheTask;
import rpl.torlezo.web.async.UploadSwipeTask;

/**
 * Acts as the MessageListener for every task it creates, so all task completions come back into
 * onMessage on this one object.
 */
public class StartUpActivity extends NfcActivity implements MessageListener {
    /**
     * Each permission link uses its own request code so onRequestPermissionsResult can tell which
     * link answered and which link to run next.
     */
    private static final int REQ_PERMISSIONS_INTERNET = 6427;
    private static final int REQ_PERMISSIONS_NETWORK_STATE = 6428;
    private static final int REQ_PERMISSIONS_WRITE_EXT_STG = 6429;
    private static final int REQ_PERMISSIONS_CAMERA = 6430;
    /**
     * Each task field holds the running task so the matching onMessage branch can read its Result
     * or Exception; the field must still refer to that task when its message arrives.
     */
    private DoHeartBeatTask heartBeatTask;
    private AuthenticateTask authenticateTask;
    private CSCSDoHeartBeatTask cscsHeartBeatTask;
    private GetCardATRsTask cardAtrsTask;
    private UploadSwipeTask uploadSwipeTask;
    private LoadDenyReasonsTask denyReasonsTask;
    private RefreshCacheTask refreshCacheTask;
    private GetCSCSRenderPackTask cscsRenderPackTask;
    private GetSkillGuardRenderPackTask skillGuardRenderPackTask;
    /**
     * Counts finished counted steps; only the ATR, deny reason, cache, swipe upload and two render
     * pack steps add to it, on success or failure alike, which gives the six in expectedSteps.
     */
    private int completedSteps;
    /**
     * The number of steps that need to be completed before we can open the next activity
     */
    private int expectedSteps = 6;
    /**
     * Above zero only adds a warning toast when the card screen opens; failures never stop the
     * chain except for authentication.
     */
    private int errorCount = 0;
    /**
     * Set when any requested permission is refused. Startup still goes on and only shows a toast
     * in continueStartup.
     */
    private boolean permissionDenied = false;

    public TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The database libraries are loaded before the database adapter below is built and opened.
        loadSqlCipherLibs();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);


        AppPreferences.isSettingsMigrated(this);

        String capitalizeSerial = Build.DEVICE;

        // AppSession.database is static, so a recreated activity reuses the adapter already opened
        // in this process instead of opening a second one.
        if(AppSession.database == null){
            AppSession.database = new NetworkRailDatabaseAdapter(this,
                    AppPreferences.getCipherPassword(this),
                    AppPreferences.getProductName(this));
            AppSession.database.open();
        }




        // statusText must be set before the permission chain starts, because if every permission
        // is already held the chain reaches continueStartup, which writes to it, during this same
        // onCreate.
        statusText  = (TextView) findViewById(R.id.tvStartupMessage);

        //check pre-requisites and setup

        requestInternetPermission();



    }

    @Override
    public void onMessage(String name) {
        // Dispatches on the name passed in; the chain runs authenticate, heartbeat, second
        // heartbeat, ATRs, deny reasons, cache refresh, swipe upload and the two render packs,
        // each branch starting the next.
        if (name.equals("AuthenticateTask")) {
            // A null or empty token counts as failure; the branch starts nothing further, so
            // startup stops on this message and never reaches openPresentCardScreen.
            if (authenticateTask.Result == null || authenticateTask.Result.equals("")) {
                statusText.setText("Could not authenticate with server. Please close app.");
                AppSession.logInfo("Error authenticating with web services", "");
                errorCount++;
                authenticateTask = null;
            } else {
                statusText.setText("Authentication complete...");
                // The token is stored before the heartbeat starts because every later task reads
                // it from AppSession.getApiToken.
                AppSession.setApiToken(authenticateTask.Result);
                startHeartBeat();
            }
        }

        if (name.equals("LoadDenyReasonsTask")) {
            // A failed download is logged and counted but still advances to the cache refresh; a
            // null Result with no Exception leaves the stored deny reasons unchanged.
            if (denyReasonsTask.Exception == null) {
                if (denyReasonsTask.Result != null) {
                    AppSession.database.Update_DenyReasons(denyReasonsTask.Result, AppPreferences.getCurrentTimeMillis());
                }
                AppSession.logInfo("Deny Reasons Updated Successfully", null);
            } else {
                AppSession.logError("Error updating deny reasons",denyReasonsTask.Exception.getMessage());
                errorCount++;
            }
            denyReasonsTask = null;
            // Incremented on both outcomes so a failed step cannot keep completedSteps below
            // expectedSteps.
            completedSteps++;
            statusText.setText("Deny Reasons Refreshed...");
            startRefreshCache();
        }

        if (name.equals("GetCardATRsTask")) {
            if (cardAtrsTask.Exception == null) {
                AppSession.setCardAtrs(cardAtrsTask.Result);
                // The ATRs are also saved to SavedSwipeStore so an offline start can reload them
                // in continueStartup.
                SavedSwipeStore atrStore = new SavedSwipeStore(this);
                atrStore.saveAtrs(cardAtrsTask.Result);
                AppSession.logInfo("ATRs Loaded Successfully", null);
            } else {
                AppSession.logError("Error loading ATRs", cardAtrsTask.Exception.getMessage());
                errorCount++;
            }
            cardAtrsTask = null;
            completedSteps++;
            statusText.setText("ATRs Loaded...");
            startLoadDenyReasons();
        }

        // Neither heartbeat adds to completedSteps; their failure is only counted in errorCount.
        if (name.equals("DoHeartBeatTask")) {
            if (heartBeatTask.Exception == null) {
                statusText.setText("Loading Configuration...");
                AppSession.logInfo("Heartbeat Successful", null);
            } else {
                AppSession.logInfo("Error performing heartbeat",heartBeatTask.Exception.getMessage());
                errorCount++;
            }
            heartBeatTask = null;
            statusText.setText("Heartbeat Complete...");
            startCscsHeartBeat();
        }

        if (name.equals("CSCSDoHeartBeatTask")) {
            if (cscsHeartBeatTask.Exception == null) {
                statusText.setText("Loading Configuration...");
                AppSession.logInfo("CSCS Heartbeat Successful", null);
            } else {
                AppSession.logInfo("Error performing cscs heartbeat",cscsHeartBeatTask.Exception.getMessage());
                errorCount++;
            }
            cscsHeartBeatTask = null;
            statusText.setText("CSCS Heartbeat Complete...");
            startGetCardAtrs();
        }

        // Both outcomes add one step and go on to the render packs, so swipes that failed to
        // upload stay in the database for a later run.
        if (name.equals("UploadSwipeTask")) {
            if (uploadSwipeTask.Exception == null) {
                completedSteps++;
                statusText.setText("Swipes Uploaded...");
                AppSession.logInfo("Swipes Uploaded Successfully", null);
            } else {
                AppSession.logError("Error uploading swipes", uploadSwipeTask.Exception.getMessage());
                completedSteps++;
                errorCount++;
            }
            startGetCscsRenderPack();
        }

        if (name.equals("GetCSCSRenderPackTask")) {
            if (cscsRenderPackTask.Exception == null) {
                completedSteps++;
                statusText.setText("CSCS Render data downloaded...");
                // The downloaded pack is kept in preferences and is handed back in as the current
                // pack by startGetCscsRenderPack on the next startup.
                AppPreferences.setCscsRenderPack(this, cscsRenderPackTask.RenderPack);
                AppSession.logInfo("Got CSCS Render Pack Successfully", null);
            } else {
                AppSession.logError("Error getting CSCS render data", cscsRenderPackTask.Exception.getMessage());
                completedSteps++;
                errorCount++;
            }
            startGetSkillGuardRenderPack();
        }

        if (name.equals("GetSkillGuardRenderPackTask")) {
            if (skillGuardRenderPackTask.Exception == null) {
                completedSteps++;
                statusText.setText("Render data downloaded...");
                // A null RenderPack with no Exception keeps the pack already stored in
                // preferences.
                if (skillGuardRenderPackTask.RenderPack != null)
                    AppPreferences.setSkillGuardRenderPack(this, skillGuardRenderPackTask.RenderPack);
                AppSession.logInfo("Got Render Pack Successfully", null);
            } else {
                AppSession.logError("Error getting render data", skillGuardRenderPackTask.Exception.getMessage());
                completedSteps++;
                errorCount++;
            }
            // Last link of the chain; by here a run that passed authentication has counted six
            // steps, so the guard in openPresentCardScreen passes.
            openPresentCardScreen();
        }

        // Both outcomes go on to the swipe upload; only the log line and errorCount differ.
        if (name.equals("RefreshCacheTask")) {
            if (refreshCacheTask.Exception == null) {
                completedSteps++;
                statusText.setText("Cache Refreshed...");
                AppSession.logInfo("Cache Refreshed Successfully", null);
                startUploadSwipes();
            } else {
                AppSession.logError("Error refreshing cache", refreshCacheTask.Exception.getMessage());
                completedSteps++;
                errorCount++;
                startUploadSwipes();
            }
        }


    }

    /**
     * Entered once, from the last permission link, whether or not permissions were granted.
     */
    private void continueStartup() {
        if (permissionDenied) {
            Toast.makeText(this, "App has not been granted the necessary permissions. Some functionality will be disabled.", Toast.LENGTH_SHORT).show();
        }

        // Counting starts at zero here so only steps of this run reach expectedSteps.
        completedSteps = 0;
        statusText.setText("Contacting Server...");
        AppSession applicationContext = (AppSession) getApplicationContext();

        // The phoneVersion resource picks between the NFC and QR builds and sets the shared log
        // tag and nfcEnabled flag used elsewhere through AppSession.
        String phoneVersion = getResources().getString(R.string.phoneVersion);
        if (phoneVersion.equals("NFC")) {
            AppSession.logTag = "SkillGuard NFC Client";
            AppSession.nfcEnabled = true;
        } else {
            AppSession.logTag = "SkillGuard QR Client";
            AppSession.nfcEnabled = false;
        }

        //if we're online and configured, try authenticating
        if (applicationContext.isNetworkAvailable() && AppPreferences.getCurrentUrl(this) != null) {
            // Only this branch runs the web task chain; it needs both a network and a saved server
            // URL.
            startAuthenticate();
        } else {
            // Offline, or with no URL, the ATRs saved by the last successful online run are
            // restored instead of downloaded.
            SavedSwipeStore atrStore = new SavedSwipeStore(this);
            AppSession.setCardAtrs(atrStore.loadAtrs());

            // Setting the count to expectedSteps lets openPresentCardScreen pass its guard without
            // any task having run.
            completedSteps = expectedSteps;
            // With no saved URL the app is not configured, so configuration comes first; otherwise
            // the card screen opens on cached data.
            if (AppPreferences.getCurrentUrl(this) == null)
                openConfigureScreen();
            else
                openPresentCardScreen();
        }
    }
    /**
     * First of four links: internet, network state, storage, camera. A link that already holds its
     * permission calls the next directly; otherwise the next link is called from
     * onRequestPermissionsResult.
     */
    private void requestInternetPermission() {
        boolean internetPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if (!internetPermissionGranted) {
            String[] perms = new String[1];
            perms[0] = Manifest.permission.INTERNET;
            ActivityCompat.requestPermissions(this, perms, REQ_PERMISSIONS_INTERNET);
        }
        else
        {
            requestNetworkStatePermission();
        }
    }
    /**
     * Second link. Its answer arrives with the code REQ_PERMISSIONS_NETWORK_STATE.
     */
    private void requestNetworkStatePermission() {
        boolean networkStatePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!networkStatePermissionGranted) {
            String[] perms = new String[1];
            perms[0] = Manifest.permission.ACCESS_NETWORK_STATE;
            ActivityCompat.requestPermissions(this, perms, REQ_PERMISSIONS_NETWORK_STATE);
        }
        else
        {
            requestStoragePermission();
        }
    }

    /**
     * Third link, answered with REQ_PERMISSIONS_WRITE_EXT_STG.
     */
    private void requestStoragePermission() {

        boolean writeExtStgPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!writeExtStgPermissionGranted) {
            String[] perms = new String[1];
            perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, perms, REQ_PERMISSIONS_WRITE_EXT_STG);
        }
        else
        {
            requestCameraPermission();
        }
    }

    /**
     * Last link; whichever way the camera permission goes, continueStartup follows.
     */
    private void requestCameraPermission() {

        boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!cameraPermissionGranted) {
            String[] perms = new String[1];
            perms[0] = Manifest.permission.CAMERA;
            ActivityCompat.requestPermissions(this, perms, REQ_PERMISSIONS_CAMERA);
        } else {
            //we should be ok to carry on and setup the rest of the phone
            continueStartup();
        }
    }

    private void startRefreshCache(){
        // The cache refresh is given the database, the last update offset and the maximum swipe
        // age from preferences, and the cipher password as its execute argument.
        refreshCacheTask = new RefreshCacheTask(this,
                AppSession.getApiToken(),
                AppPreferences.getCurrentUrl(this),
                AppPreferences.getLastUpdatedOffset(), AppPreferences.getSwipeMaxAge(),
                AppSession.database, AppPreferences.getProductName(this));
        refreshCacheTask.execute(new String[]{AppPreferences.getCipherPassword(this)});
    }

    private void loadSqlCipherLibs(){
        SQLiteDatabase.loadLibs(this);
    }

    private void openConfigureScreen() {
        Intent configurer = new Intent(this, ConfigureAppActivity.class);
        startActivity(configurer);
        finish();
    }

    /**
     * Called from the end of the chain and from offline startup; it does nothing until
     * completedSteps equals expectedSteps, and finish removes this activity so Back does not
     * return to it.
     */
    private void openPresentCardScreen() {

        if (completedSteps == expectedSteps) {
            if (errorCount > 0)
                Toast.makeText(this, "Connectivity Issues occurred on startup", Toast.LENGTH_SHORT).show();
            Intent presentCardIntent = new Intent(this, PresentCardActivity.class);
            startActivity(presentCardIntent);
            finish();
        }
    }

    private void startLoadDenyReasons() {
        // The stored last-update value is sent so the server can return only what changed since
        // then.
        String lastUpdateDenyReasons = AppSession.database.Get_DenyReasons_LastUpdated();
        denyReasonsTask = new LoadDenyReasonsTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this));
        denyReasonsTask.execute(new String[]{lastUpdateDenyReasons});
    }

    private void startGetCardAtrs() {
        cardAtrsTask = new GetCardATRsTask(this,
                AppSession.getApiToken(),
                AppPreferences.getCurrentUrl(this));
        cardAtrsTask.execute(new Integer[]{0});
    }

    private void startAuthenticate() {
        authenticateTask = new AuthenticateTask(this, AppPreferences.getCurrentUrl(this), "APPNAME", "TorleZo");
        authenticateTask.execute();
    }

    private void startHeartBeat() {

        // The heartbeat identifies this reader to the main server with the station, reader and
        // user data ids from preferences and the app's package name.
        heartBeatTask = new DoHeartBeatTask(this,
                AppSession.getApiToken(),
                AppPreferences.getCurrentUrl(this),
                AppPreferences.getStationId(this),
                getPackageName(),
                AppPreferences.getReaderId(this),
                AppPreferences.getReaderDescription(this),
                AppPreferences.getUserDataId(this)
        );
        heartBeatTask.execute();
    }

    private void startCscsHeartBeat() {

        // Same identifying values as startHeartBeat, but sent to the separate service URL from
        // getCscsServiceUrl.
        cscsHeartBeatTask = new CSCSDoHeartBeatTask(this,
                AppSession.getApiToken(),
                AppPreferences.getCscsServiceUrl(this),
                AppPreferences.getStationId(this),
                getPackageName(),
                AppPreferences.getReaderId(this),
                AppPreferences.getReaderDescription(this),
                AppPreferences.getUserDataId(this)
        );
        cscsHeartBeatTask.execute();
    }

    private void startGetCscsRenderPack()
    {

        // The currently stored pack is passed in along with the host, so the task has the existing
        // pack to work from.
        cscsRenderPackTask = new GetCSCSRenderPackTask(this,
                "YOUR_CSCS_API_KEY",
                AppPreferences.getCscsHost(this),
                AppPreferences.getCscsRenderPack(this));
        cscsRenderPackTask.execute(new String[0]);
    }

    private void startGetSkillGuardRenderPack()
    {
        // Like the other render pack task, it receives the stored pack as well as the server URL
        // and token.
        skillGuardRenderPackTask = new GetSkillGuardRenderPackTask(this,
                AppSession.getApiToken(),
                AppPreferences.getCurrentUrl(this),
                AppPreferences.getSkillGuardRenderPack(this));
        skillGuardRenderPackTask.execute(new String[0]);
    }

    private void startUploadSwipes() {
        NetworkRailDatabaseAdapter database = AppSession.database;
        // Each id from the not-uploaded list is loaded as a full SwipeEvent, so the task gets
        // every pending swipe in one list; with none pending the list is empty but the task still
        // runs and the step is still counted.
        ArrayList<String> unnUploadedSwipeIds = database.ListNotUpoadedSwipeEvents();
        ArrayList<SwipeEvent> swipeEvents = new ArrayList<>();

        for (String unnUploadedSwipeId : unnUploadedSwipeIds) {
            swipeEvents.add(database.LoadSwipeEvent(unnUploadedSwipeId));
        }

        uploadSwipeTask = new UploadSwipeTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this), swipeEvents, AppSession.database, AppPreferences.getReaderId(this));

        uploadSwipeTask.execute("");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_INTERNET:
                // An empty grantResults, as when the request is interrupted, is not treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                }
                requestNetworkStatePermission();
                break;
            case REQ_PERMISSIONS_NETWORK_STATE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                }

                requestStoragePermission();
                break;
            case REQ_PERMISSIONS_WRITE_EXT_STG:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                }

                requestCameraPermission();
                break;
            case REQ_PERMISSIONS_CAMERA:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                }

                continueStartup();
                break;
        }
    }
}
