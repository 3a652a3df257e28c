/*
 * Exercises the supervisor's main menu. Each test logs the supervisor in online to get the menu's
 * intent, then builds the menu afresh and checks one behaviour: the screens its tiles and options
 * items start, the scheduled-competence prompt, the connectivity label, the exit path and the
 * self-swipe layout. Each started screen is also built, so a screen that fails on start fails the
 * test.
 */
package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rpl.torlezo.coreui.AboutActivity;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.AwardCompetencesActivity;
import rpl.torlezo.coreui.CompetenceRequirementsActivity;
import rpl.torlezo.coreui.PendingCompetencesActivity;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.coreui.ShowSwipeHistoryActivity;
import rpl.torlezo.coreui.SwipeInActivity;
import rpl.torlezo.data.AndroidDatabaseManager;
import rpl.torlezo.host.AppHost;

/** The main menu after the supervisor has logged in. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Login intent from setup, reused for every menu the test builds.
	 */
	private Intent menuIntent;

	@Before
	public void login() {
		AppHost.grantPermissions();
		AppHost.online(true);
		menuIntent = AppHost.loginSupervisor();
	}

	private MainMenuActivity open() {
		// A new menu instance each call; the competence test relies on a second instance running
		// its start-up checks again.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		AppHost.runTasks();
		return menu;
	}

	/** The screen the action starts, built as Android builds it. */
	private static Intent opened(Activity menu, Class<? extends Activity> screen) {
		// Takes the activity started most recently, checks it is the expected class, then builds
		// it so a failure on start surfaces here.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(screen, next).setup();
		AppHost.runTasks();
		return next;
	}

	@Test
	public void tilesAndMenuItemsOpenTheirScreens() {
		MainMenuActivity menu = open();
		// Opening the menu shows the competence prompt; it is accepted first so the tiles can be
		// clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		menu.findViewById(R.id.imgCheckCard).performClick();
		opened(menu, CheckCardActivity.class);
		menu.findViewById(R.id.txtSwipeIn).performClick();
		Intent swipeIn = opened(menu, SwipeInActivity.class);
		// The swipe-in intent names the list screen to continue to; the default of true makes a
		// missing swipeout extra fail the check.
		assertEquals(SwipeListActivity.class.getName(), swipeIn.getStringExtra("class"));
		assertFalse(swipeIn.getBooleanExtra("swipeout", true));
		menu.findViewById(R.id.imgSwipeOut).performClick();
		// Default false here, so the extra must be present and true.
		assertTrue(opened(menu, SwipeInActivity.class).getBooleanExtra("swipeout", false));
		menu.findViewById(R.id.imgSelectProjects).performClick();
		opened(menu, SelectSiteAndProjectActivity.class);
		menu.findViewById(R.id.imgAwardCompetences).performClick();
		opened(menu, AwardCompetencesActivity.class);
		menu.findViewById(R.id.txtPendingCompetences).performClick();
		opened(menu, PendingCompetencesActivity.class);

		shadowOf(menu).clickMenuItem(R.id.cardHistoryOptionsMenu);
		opened(menu, ShowSwipeHistoryActivity.class);
		shadowOf(menu).clickMenuItem(R.id.competenceRequirementsOptionsMenu);
		opened(menu, CompetenceRequirementsActivity.class);
		shadowOf(menu).clickMenuItem(R.id.aboutOptionsMenu);
		opened(menu, AboutActivity.class);
		shadowOf(menu).clickMenuItem(R.id.showCardOptionsMenu);
		assertTrue(opened(menu, SessionCardDisplayActivity.class).getBooleanExtra("showowncard", false));
		shadowOf(menu).clickMenuItem(R.id.dbManagerMenu);
		opened(menu, AndroidDatabaseManager.class);
	}

	@Test
	public void scheduledCompetencesAreOfferedOnce() {
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Site Induction"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the prompt leaves one pending competence for the supervisor.
		assertEquals(1, AppSession.database.GetSoonestPendingComps("100001").size());

		open();
		// The latest dialog is still the one from the first open, now closed; a second prompt
		// would have replaced it and be showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void networkStatusIsShownAndFollowsConnectivity() {
		MainMenuActivity menu = open();
		TextView status = (TextView) menu.findViewById(R.id.tvOnline);
		assertEquals(" Wifi connected", status.getText().toString());
		AppHost.online(false);
		// Going offline alone changes nothing on screen; the menu updates its label when it
		// receives the connectivity broadcast.
		menu.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.runTasks();
		assertEquals(" Offline", status.getText().toString());
	}

	@Test
	public void exitGoesBackToPresentCard() {
		MainMenuActivity menu = open();
		shadowOf(menu).clickMenuItem(R.id.exitCardSwiperOptionsMenu);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runTasks();
		assertEquals(PresentCardActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void selfSwiperGetsItsOwnLayout() {
		// Set on the current swipe event before the menu is built, so the menu lays itself out for
		// a self-swiper.
		AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe = true;
		MainMenuActivity menu = open();
		assertEquals("Swipe In / Out", menu.findViewById(R.id.imgSwipeIn).getContentDescription());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.imgCheckCard).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.txtAwardCompetences).getVisibility());
		// No pending competences are recorded for the self-swiper.
		assertNull(AppSession.database.GetSoonestPendingComps("100001"));
		menu.findViewById(R.id.imgSwipeIn).performClick();
		assertNotNull(opened(menu, SwipeInActivity.class));
	}
}
