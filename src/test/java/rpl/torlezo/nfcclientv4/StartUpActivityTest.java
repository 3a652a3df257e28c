package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.SavedSwipeStore;
import rpl.torlezo.host.AppHost;
import standin.StandInServer;

/** Start-up from the launcher, and configuration by typed URL or scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final StandInServer server = AppHost.server();

    /**
     * Each test begins as a launcher start: permissions granted and no database open from an
     * earlier test.
     */
    @Before
    public void launcherState() {
        AppHost.grantPermissions();
        closeDatabase();
    }

    /**
     * Nulling the static field as well as closing it makes the next start open the database anew.
     */
    private static void closeDatabase() {
        if (AppSession.database != null)
            AppSession.database.close();
        AppSession.database = null;
    }

    /** The launcher starts StartUpActivity; returns the screen it opens. */
    private static Intent launch() {
        Activity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // The start-up chain runs as background tasks. It must finish before the next screen can
        // be read.
        AppHost.runTasks();
        return shadowOf(startUp).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent next) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private ConfigureAppActivity configureScreen() {
        Intent next = launch();
        assertOpens(ConfigureAppActivity.class, next);
        return Robolectric.buildActivity(ConfigureAppActivity.class, next).setup().get();
    }

    private void typeUrlAndProceed(ConfigureAppActivity screen, String url) {
        ((TextView) screen.findViewById(R.id.txtSyncServiceURL)).setText(url);
        screen.findViewById(R.id.btnProceed).performClick();
        AppHost.runTasks();
    }

    private void assertConfigured(ConfigureAppActivity screen) {
        assertOpens(StartUpActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(server.baseUrl(), AppPreferences.getCurrentUrl(app));
        assertEquals(server.baseUrl() + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc", AppPreferences.getCscsServiceUrl(app));
        assertEquals("#005AA0", AppPreferences.getStandardColour(app));
        assertNotNull(AppPreferences.getIconLarge(app));
    }

    @Test
    public void onlineStartRunsTheChainAndOpensPresentCard() {
        // a supervisor's earlier session left his card-read swipe stored, not yet uploaded
        AppHost.loginSupervisor();
        // Counts are taken before the start, so the assertions below count only this start's
        // requests and uploads.
        int uploaded = server.uploadedSwipes().size();
        int cscsHeartbeats = server.requestCount("svc/doheartbeat");
        // Without a token and an open database, the launch repeats a full online start, including
        // authentication.
        AppSession.setApiToken(null);
        closeDatabase();

        assertOpens(PresentCardActivity.class, launch());
        assertNull("no step failed", ShadowToast.getTextOfLatestToast());
        assertEquals("token-APPNAME-TorleZo", AppSession.getApiToken());
        assertTrue(server.requestCount("general/doheartbeat") > 0);
        // CSCSDoHeartBeatTask's, and the CSCS render pack download's own
        assertEquals(cscsHeartbeats + 2, server.requestCount("svc/doheartbeat"));
        assertFalse(new SavedSwipeStore(app).loadAtrs().isEmpty());
        assertFalse(AppSession.database.List_DenyReasons().isEmpty());
        assertTrue(AppSession.database.ListNotUpoadedSwipeEvents().isEmpty());
        assertEquals(uploaded + 1, server.uploadedSwipes().size());
        assertNotNull(AppPreferences.getCscsRenderPack(app));
        assertNotNull(AppPreferences.getSkillGuardRenderPack(app));
    }

    @Test
    public void unreachableCscsServiceStillEndsOnPresentCard() {
        AppHost.configure();
        // The CSCS steps are pointed at an address expected to refuse connections. Clearing the
        // render pack makes start-up try to download it.
        AppPreferences.setCscsServiceUrl(app, "http://127.0.0.1:1/v2");
        AppPreferences.setCscsRenderPack(app, null);

        assertOpens(PresentCardActivity.class, launch());
        assertNotNull("the failed steps are reported", ShadowToast.getTextOfLatestToast());
        // One failed step does not stop the others: the SkillGuard pack is still fetched.
        assertNotNull(AppPreferences.getSkillGuardRenderPack(app));
    }

    @Test
    public void offlineStartLoadsTheSavedAtrs() {
        AppHost.configure();
        // The first start is online and stores the card ATRs. Only then are they cleared from the
        // session and the device taken offline.
        assertOpens(PresentCardActivity.class, launch());
        ArrayList<byte[]> saved = AppSession.getCardAtrs();
        AppSession.setCardAtrs(null);
        AppHost.online(false);
        int authentications = server.requestCount("general/authenticate");

        assertOpens(PresentCardActivity.class, launch());
        // Offline, start-up must not authenticate. It restores the ATRs from the saved store, in
        // the same order.
        assertEquals(authentications, server.requestCount("general/authenticate"));
        assertArrayEquals(saved.toArray(), AppSession.getCardAtrs().toArray());
    }

    @Test
    public void firstRunConfiguresByTypedUrl() {
        ConfigureAppActivity screen = configureScreen();
        typeUrlAndProceed(screen, server.baseUrl());
        assertConfigured(screen);
    }

    @Test
    public void firstRunConfiguresByScannedQrCode() {
        ConfigureAppActivity screen = configureScreen();
        screen.findViewById(R.id.btnQRCode).performClick();
        AppHost.scanQr(screen, server.baseUrl());
        assertConfigured(screen);
    }

    @Test
    public void emptyOrUnreachableUrlLeavesTheAppUnconfigured() {
        ConfigureAppActivity screen = configureScreen();
        // Both URLs are typed into the same screen, one after the other. Neither may start another
        // screen or store a URL.
        for (String url : new String[] {"", "http://127.0.0.1:1"}) {
            typeUrlAndProceed(screen, url);
            assertTrue(AppHost.text(screen).contains("The server did not respond with config data. Please check the URL."));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        assertNull(AppPreferences.getCurrentUrl(app));
    }
}
