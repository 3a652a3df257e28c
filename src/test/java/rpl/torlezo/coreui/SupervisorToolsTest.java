/*
 * Exercises the supervisor's options-menu tools under Robolectric, each test starting from a
 * supervisor that AppHost has logged in through the real login screens with project P1, site S1
 * and zone Z1 chosen. open clicks a menu item, checks which screen the menu started and builds
 * that screen from the captured intent. spotCheck stores a swipe by feeding a QR result into
 * CheckCardActivity. After every action AppHost.runTasks drains the main looper and the
 * AsyncTasks, so each assertion sees settled screens. Results are read from what the screens show,
 * from the shared AppSession.database, and from the request counters of the server returned by
 * AppHost.server().
 */
package rpl.torlezo.coreui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.model.Project;
import rpl.torlezo.nfcclientv4.CheckCardActivity;
import rpl.torlezo.nfcclientv4.MainMenuActivity;
import rpl.torlezo.nfcclientv4.R;
import standin.StandInServer;

/** Swipe history, competence requirements, about, select projects, upload on reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SupervisorToolsTest {
    /**
     * Rebuilt before every test by login, so no test inherits another's menu.
     */
    private MainMenuActivity menu;

    @Before
    public void login() {
        // Goes first: besides granting permissions and turning on camera and NFC, its app() call
        // makes AsyncTasks run on the calling thread, which AppHost requires before any activity
        // is built.
        AppHost.grantPermissions();
        // loginSupervisor configures the URL if none is stored, opens the database, logs in by QR
        // and returns the MainMenuActivity intent; setup() then takes the menu through create,
        // start and resume.
        menu = Robolectric.buildActivity(MainMenuActivity.class, AppHost.loginSupervisor()).setup().get();
        AppHost.runTasks();
    }

    /** The screen the main menu's options item starts, built from that intent. */
    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        shadowOf(menu).clickMenuItem(menuItem);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Fails here with both class names if the menu item starts a different screen, instead of
        // failing later at a cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the screen receives any extras the menu put on it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.runTasks();
        return activity;
    }

    /** The supervisor spot-checks a code by QR on CheckCardActivity, which stores the swipe. */
    private void spotCheck(String qr) {
        CheckCardActivity check = Robolectric.buildActivity(CheckCardActivity.class).setup().get();
        check.findViewById(R.id.btnQRCode).performClick();
        // The QR button starts a scanner for a result; its intent is taken but the scanner itself
        // is never built.
        Intent scan = shadowOf(check).getNextStartedActivityForResult().intent;
        // The SCAN_RESULT extra is returned directly with RESULT_OK, unlike AppHost.scanQr, which
        // shows the scanner a camera frame.
        shadowOf(check).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        AppHost.runTasks();
    }

    /**
     * The tall-screen qualifier makes the ListView lay out every row, because AppHost.text only
     * collects views that are shown.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void swipeHistoryListsOpensAndClearsAfterConfirmation() {
        spotCheck("QR-WRK-200002");
        // This second code is the one whose row later opens VPDisplayActivity.
        spotCheck("TVP-300003");
        ShowSwipeHistoryActivity history = open(R.id.cardHistoryOptionsMenu, ShowSwipeHistoryActivity.class);
        String shown = AppHost.text(history);
        assertTrue(shown, shown.contains("Vera Visitor") && shown.contains("Ben Worker"));

        // newest first: the pass, then the card; each row opens its own screen
        ((ListView) history.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Intent pass = shadowOf(history).getNextStartedActivity();
        assertEquals(VPDisplayActivity.class.getName(), pass.getComponent().getClassName());
        shown = AppHost.text(Robolectric.buildActivity(VPDisplayActivity.class, pass).setup().get());
        assertTrue(shown, shown.contains("Vera"));
        // A fresh history screen, so the next getNextStartedActivity returns the intent from this
        // click and not the earlier one.
        history = open(R.id.cardHistoryOptionsMenu, ShowSwipeHistoryActivity.class);
        ((ListView) history.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Intent card = shadowOf(history).getNextStartedActivity();
        assertEquals(SessionCardDisplayActivity.class.getName(), card.getComponent().getClassName());
        // Opened from history, the card screen is told to skip the fatigue questions; the swipeid
        // extra resolves back to the stored swipe.
        assertTrue(card.getBooleanExtra("noFatigueQuestions", false));
        assertEquals("Worker", AppSession.database.LoadSwipeEvent(card.getStringExtra("swipeid")).Card.Surname);
        // Only checks that the card screen builds from this intent without throwing.
        Robolectric.buildActivity(SessionCardDisplayActivity.class, card).setup();

        // clearing asks first: "No" keeps the rows, "Yes" clears them
        history = open(R.id.cardHistoryOptionsMenu, ShowSwipeHistoryActivity.class);
        history.findViewById(R.id.btnDelete).performClick();
        AppHost.runTasks();
        assertTrue(AppHost.text(history).contains("Delete all swipes in the history?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        AppHost.runTasks();
        assertTrue(AppHost.text(history).contains("Ben Worker"));
        history.findViewById(R.id.btnDelete).performClick();
        AppHost.runTasks();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        AppHost.runTasks();
        shown = AppHost.text(history);
        assertFalse(shown, shown.contains("Ben Worker") || shown.contains("Vera Visitor"));
        // Checks the database as well as the list: the current swipe's card has zero current
        // swipes left.
        assertEquals(0, AppSession.database.TotalNoOfCurrentSwipes(AppSession.getCurrentSwipeEvent().Card.SerialNumber));
    }

    @Test
    public void competenceRequirementsShowTheChosenProjectSiteAndZone() {
        String shown = AppHost.text(open(R.id.competenceRequirementsOptionsMenu, CompetenceRequirementsActivity.class));
        assertTrue(shown, shown.contains("North Line") && shown.contains("Depot") && shown.contains("Platform 1"));
        // P1, S1 and Z1 each require PTS; S2's COSS is not shown
        assertEquals(shown, 4, shown.split("Personal Track Safety").length);
        assertFalse(shown, shown.contains("Controller of Site Safety"));
    }

    @Test
    public void aboutShowsVersionAndServiceUrl() {
        String shown = AppHost.text(open(R.id.aboutOptionsMenu, AboutActivity.class));
        // The URL must be the server's base URL that AppHost configured at login.
        assertTrue(shown, shown.contains("Version: 4.0") && shown.contains("URL: " + AppHost.server().baseUrl()));
    }

    @Test
    public void selectProjectsMovesProjectsAndStoresThePickedOnes() {
        NetworkRailDatabaseAdapter db = AppSession.database;
        // Both projects belong to supervisor "ALL", the same ID the test later queries with
        // GetProjects.
        for (String[] p : new String[][] {{"P1", "North Line"}, {"P2", "South Line"}}) {
            Project project = new Project();
            project.ProjectID = p[0];
            project.Name = p[1];
            project.SupervisorID = "ALL";
            db.Insert_Project(project);
        }
        // Marks the first project returned, North Line, as picked; the screen lists picked
        // projects on the right and the rest on the left.
        db.Insert_PickedProject(db.GetProjects("ALL").get(0));
        SelectProjectsActivity screen = Robolectric.buildActivity(SelectProjectsActivity.class).setup().get();
        ListView left = (ListView) screen.findViewById(R.id.listLeft), right = (ListView) screen.findViewById(R.id.listRight);
        assertEquals("South Line", ((Project) left.getItemAtPosition(0)).Name);
        assertEquals("North Line", ((Project) right.getItemAtPosition(0)).Name);

        // South Line moves right; then the right list's first row, North Line, moves back left, so
        // only P2 stays on the right.
        left.performItemClick(null, 0, 0);
        screen.findViewById(R.id.btnMoveRight).performClick();
        right = (ListView) screen.findViewById(R.id.listRight);
        right.performItemClick(null, 0, 0);
        screen.findViewById(R.id.btnMoveLeft).performClick();
        // Proceed stores the right list as the picked projects and finishes the screen.
        screen.findViewById(R.id.btnProceed).performClick();

        ArrayList<Project> picked = db.GetPickedProjects();
        // One entry, not two: the earlier P1 pick was replaced rather than added to.
        assertEquals(1, picked.size());
        assertEquals("P2", picked.get(0).ProjectID);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedSwipesAreUploadedWhenTheConnectionComesBack() {
        StandInServer server = AppHost.server();
        spotCheck("QR-WRK-200002");
        // The swipe stored by the spot check is still waiting to be uploaded; it is captured
        // before the connection changes.
        int stored = AppSession.database.ListNotUpoadedSwipeEvents().size();
        // Baselines, because earlier steps of the login may already have uploaded swipes or
        // requested card data.
        int uploaded = server.uploadedSwipes().size(), refreshed = server.requestCount("card/getlatestcarddata");
        assertTrue(stored > 0);

        AppHost.online(false);
        // The app is told the connection changed while there is no active network, so nothing may
        // be sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runTasks();
        assertEquals(uploaded, server.uploadedSwipes().size());

        // back online, but the server does not answer the first upload
        AppHost.online(true);
        // Nothing answers at this URL, so the upload attempt after the broadcast fails and the
        // swipes must stay stored.
        AppPreferences.setCurrentUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runTasks();
        assertEquals(uploaded, server.uploadedSwipes().size());

        AppPreferences.setCurrentUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runTasks();
        // With the server's URL restored, one more broadcast uploads every stored swipe, leaves
        // none pending and requests the latest card data again.
        assertEquals(uploaded + stored, server.uploadedSwipes().size());
        assertTrue(AppSession.database.ListNotUpoadedSwipeEvents().isEmpty());
        assertTrue(server.requestCount("card/getlatestcarddata") > refreshed);
    }
}
