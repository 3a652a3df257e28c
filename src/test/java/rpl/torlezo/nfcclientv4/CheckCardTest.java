package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.CardCheckDisplayActivity;
import rpl.torlezo.coreui.ManualLookupActivity;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.coreui.VPCheckDisplayActivity;
import rpl.torlezo.coreui.VPDisplayActivity;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.model.SwipeEvent;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;

/** The supervisor checks cards and passes from the main menu; manual lookup; card and pass displays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class CheckCardTest {

	/**
	 * Serial number that uploads for the worker card must carry, whether the card was scanned,
	 * tapped or found by manual lookup.
	 */
	private static final String WORKER_SERIAL = "47905100000000000000002000020001";

	/**
	 * Kept beside the activity so scan and the NFC step can drive pause, resume and newIntent on
	 * the same instance that check refers to.
	 */
	private ActivityController<CheckCardActivity> screen;
	private CheckCardActivity check;

	@Before
	public void openCheckCardFromTheMenu() {
		AppHost.grantPermissions();
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, AppHost.loginSupervisor()).setup().get();
		menu.findViewById(R.id.imgCheckCard).performClick();
		// The check screen is built from the intent the tile actually started, so it receives
		// whatever extras the menu put there.
		screen = Robolectric.buildActivity(CheckCardActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		check = screen.get();
	}

	@After
	public void removeCard() {
		StandInCard.remove();
	}

	/** Back on the check screen, the user scans a code; returns what the screen opens. */
	private Intent scan(String code) {
		// Cycles the screen through pause and resume, as when the user comes back to it from a
		// display opened by an earlier scan, before scanning again.
		screen.pause().resume();
		check.findViewById(R.id.btnQRCode).performClick();
		AppHost.scanQr(check, code);
		// Null when the scan started nothing.
		return shadowOf(check).getNextStartedActivity();
	}

	/**
	 * Builds whichever activity the intent names, looked up by class name, then runs pending tasks
	 * so work the screen started has finished before its text is read.
	 */
	private static Activity open(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		AppHost.runTasks();
		return a;
	}

	private static int uploads() {
		// This count is cumulative, so tests compare it with a value taken earlier rather than
		// with a fixed number.
		return AppHost.server().requestCount("swipe/uploadswipe");
	}

	private static JsonObject lastUpload() {
		// Throws if nothing was uploaded, so it is only read after a count check has shown a new
		// upload.
		List<JsonObject> all = AppHost.server().uploadedSwipes();
		return all.get(all.size() - 1);
	}

	/**
	 * Builds a lookup screen from the given intent and fills its three fields; an empty string
	 * leaves a field blank, which the validation test relies on.
	 */
	private static ManualLookupActivity lookup(Intent intent, String initial, String surname, String number) {
		ManualLookupActivity lookup = Robolectric.buildActivity(ManualLookupActivity.class, intent).setup().get();
		((EditText) lookup.findViewById(R.id.editInitial)).setText(initial);
		((EditText) lookup.findViewById(R.id.editSurname)).setText(surname);
		((EditText) lookup.findViewById(R.id.editSentinelNo)).setText(number);
		return lookup;
	}

	private static ListView find(ManualLookupActivity lookup) {
		lookup.findViewById(R.id.btnFind).performClick();
		// Runs the search's pending work, then populateItems makes the list create its rows so
		// getChildAt can return them.
		AppHost.runTasks();
		ListView results = lookup.findViewById(R.id.lstManualLookupResults);
		shadowOf(results).populateItems();
		return results;
	}

	@Test
	public void workerCardByQrNfcAndCacheAndAVisitorPassOpenTheirCheckDisplays() throws Exception {
		// Baseline; each online check below should add exactly one upload.
		int before = uploads();
		Activity card = open(scan("QR-WRK-200002"));
		assertEquals(CardCheckDisplayActivity.class, card.getClass());
		String shown = AppHost.text(card);
		// fatigue information (previous site), the Other tab's competence
		assertTrue(shown, shown.contains("Checked with TorleZo Database") && shown.contains("Yard") && shown.contains("Personal Track Safety"));
		assertTrue(card.findViewById(R.id.btnBack).isEnabled());
		assertEquals(before + 1, uploads());
		assertEquals("Spot Check", lastUpload().get("SwipeEvent").getAsString());
		assertEquals(WORKER_SERIAL, lastUpload().get("SerialNumber").getAsString());

		StandInCard.insert(StandInCard.worker());
		// The card is inserted first, then the tap intent is delivered while the screen is paused,
		// the way a discovery intent reaches a running activity.
		screen.pause().newIntent(StandInCard.tapIntent()).resume();
		AppHost.runTasks();
		shown = AppHost.text(open(shadowOf(check).getNextStartedActivity()));
		assertTrue(shown, shown.contains("Yard"));
		assertEquals(before + 2, uploads());
		assertEquals("NFC", lastUpload().get("SwipeType").getAsString());
		assertEquals(WORKER_SERIAL, lastUpload().get("SerialNumber").getAsString());

		Activity pass = open(scan("TVP-300003"));
		assertEquals(VPCheckDisplayActivity.class, pass.getClass());
		assertTrue(AppHost.text(pass).contains("Vera Visitor"));
		assertTrue(pass.findViewById(R.id.tvValid).isShown());
		assertEquals(before + 3, uploads());
		assertEquals("Visitor Spot Check", lastUpload().get("SwipeEvent").getAsString());
		assertEquals("VP-300003", lastUpload().get("VisitorPassID").getAsString());

		// Offline, the same QR code is answered from the cache the checks above filled; the
		// display says the status is unknown, and the upload count stays at three.
		AppHost.online(false);
		card = open(scan("QR-WRK-200002"));
		shown = AppHost.text(card);
		assertEquals(CardCheckDisplayActivity.class, card.getClass());
		assertTrue(shown, shown.contains("Last updated") && shown.contains("Unknown (No Connection)"));
		assertEquals(before + 3, uploads());
	}

	@Test
	public void manualLookupFindsTheWorkerOnlineAndInTheCacheAndHandsHimBack() throws Exception {
		check.findViewById(R.id.btnForgottenCard).performClick();
		// The lookup is opened for a result; the request intent is kept so the result can be
		// delivered back against it.
		Intent ask = shadowOf(check).getNextStartedActivityForResult().intent;
		ManualLookupActivity lookup = lookup(ask, "B", "Worker", "");
		lookup.findViewById(R.id.editDob).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so this picks 2 February 1990.
		picker.updateDate(1990, 1, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runTasks();
		ListView results = find(lookup);
		assertEquals(1, results.getCount());
		shadowOf(results).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
		assertEquals("200002", shadowOf(lookup).getResultIntent().getStringExtra("sentinelNo"));

		// Hands the lookup's result intent back to the check screen as its activity result, which
		// then opens the worker's display and uploads a cardless check.
		shadowOf(check).receiveResult(ask, Activity.RESULT_OK, shadowOf(lookup).getResultIntent());
		AppHost.runTasks();
		assertEquals(CardCheckDisplayActivity.class, open(shadowOf(check).getNextStartedActivity()).getClass());
		assertEquals("Cardless Spot Check", lastUpload().get("SwipeEvent").getAsString());
		assertEquals(WORKER_SERIAL, lastUpload().get("SerialNumber").getAsString());

		// as the team list asks: an expired card (CanSwipe 0) is listed with the line telling why it can't be chosen
		TextView limit = find(lookup(new Intent().putExtra("swipein", true), "C", "Expired", "200003")).getChildAt(0).findViewById(R.id.tvManualSwipeLimit);
		assertEquals(View.VISIBLE, limit.getVisibility());
		assertEquals(check.getString(R.string.manual_lookup_swipe_limit), limit.getText().toString());

		// offline, among the cached cards (the check above cached the worker's)
		AppHost.online(false);
		// The search uses a lower-case surname and a hyphenated number, and the test expects the
		// cached card for 200002 to match both.
		results = find(lookup(new Intent().putExtra("swipein", true), "B", "worker", "200-002"));
		assertEquals(1, results.getCount());
		assertEquals("Ben Worker", ((TextView) results.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
		// A card that can be chosen has its swipe-limit line hidden.
		assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.tvManualSwipeLimit).getVisibility());
	}

	@Test
	public void manualLookupRefusesEmptyAndBadFields() {
		// Baseline for the search path; refused input must send no request.
		int searches = AppHost.server().requestCount("data/manuallookup");
		ManualLookupActivity lookup = lookup(new Intent(), "", "", "");
		find(lookup);
		String shown = AppHost.text(lookup);
		assertTrue(shown, shown.contains("Required Field\nSurname\nRequired Field") && shown.contains("One field from TorleZo Number or DOB required"));

		((EditText) lookup.findViewById(R.id.editInitial)).setText("B");
		((EditText) lookup.findViewById(R.id.editSurname)).setText("Worker");
		((EditText) lookup.findViewById(R.id.editSentinelNo)).setText("20O002");
		// No adapter means no result list was built.
		assertNull(find(lookup).getAdapter());
		assertTrue(AppHost.text(lookup).contains("Not a valid number"));
		assertEquals(searches, AppHost.server().requestCount("data/manuallookup"));
	}

	@Test
	public void storedSwipeShowsTheCardTabsAndFatigueQuestionsAndSwipesOutOfZoneThenSite() throws Exception {
		AppHost.loadRenderPack();
		// The scan stores a swipe record under the id it passes on; it is loaded here and
		// rewritten as a team swipe-in.
		SwipeEvent swipe = AppSession.database.LoadSwipeEvent(scan("QR-WRK-200002").getStringExtra("swipeid"));
		// the worker in the team, as a confirmed team swipe-in leaves him, 1 h 15 m from his place of rest
		swipe.SwipeType = "Swipe In";
		swipe.TravelTimeFromPlaceOfRestHours = 1;
		swipe.TravelTimeFromPlaceOfRestMinutes = 15;
		// Stored both in the database, which the display loads by id, and in the session's list,
		// which the final assertion expects the site swipe-out to empty.
		AppSession.database.InsertSwipeEvent(swipe);
		AppSession session = (AppSession) check.getApplication();
		session.addOrUpdateSwipeEvent(swipe);
		Intent fromTeamList = new Intent(check, SessionCardDisplayActivity.class).putExtra("swipeid", swipe.SwipeID)
				.putExtra("allowTeamMemberSwipeOut", true);

		Activity card = open(fromTeamList);
		String shown = AppHost.text(card);
		assertTrue(shown, shown.contains("Zone: Platform 1") && shown.contains("1 h 15 m"));
		ActionBar tabs = card.getActionBar();
		StringBuilder titles = new StringBuilder();
		// Walks the tabs from last to first, inserting each title at the front so the string reads
		// in tab order; selecting each builds its content, and the walk ends on the first tab.
		for (int t = tabs.getTabCount() - 1; t >= 0; t--) {
			titles.insert(0, tabs.getTabAt(t).getText() + " ");
			tabs.getTabAt(t).select();
			AppHost.runTasks();
		}
		assertEquals("CARD OTHER EMPLOYER-BASED PROJECT-BASED SITE-BASED ZONE-BASED ", titles.toString());
		assertNotNull(((ImageView) card.findViewById(R.id.imgCardRender)).getDrawable());

		int before = uploads();
		card.findViewById(R.id.btnZoneSwipeOut).performClick();
		AppHost.runTasks();
		// A successful swipe-out closes the display.
		assertTrue(card.isFinishing());
		assertEquals(before + 1, uploads());
		assertEquals("Team Swipe Out", lastUpload().get("SwipeEvent").getAsString());
		assertEquals("Z1", lastUpload().get("ZoneCode").getAsString());

		card = open(fromTeamList);
		// Reopened after the zone swipe-out, the zone section is no longer shown, and the site
		// swipe-out that follows uploads no zone code.
		assertFalse(card.findViewById(R.id.layoutZoneSwipeOut).isShown());
		card.findViewById(R.id.btnSiteSwipeOut).performClick();
		AppHost.runTasks();
		assertEquals(before + 2, uploads());
		assertEquals("S1", lastUpload().get("SiteCode").getAsString());
		assertFalse(lastUpload().has("ZoneCode"));
		assertTrue(session.getSwipeEvents().isEmpty());
	}

	@Test
	public void storedPassShowsItsStateAndSwipesOut() throws Exception {
		SwipeEvent swipe = AppSession.database.LoadSwipeEvent(scan("TVP-300003").getStringExtra("swipeid"));
		// Expected state line for each pass variant, by index: 0 none, 1 cancelled, 2 ended in
		// 2020, 3 suspended, 4 starts in 2099.
		String[] states = {"Not yet swiped in", "Pass cancelled", "Pass expired", "Visitor suspended", "Pass not yet valid"};
		for (int i = 0; i < states.length; i++) {
			// Each variant starts from a fresh copy of the scanned pass, with both swipe flags
			// cleared so only the flag set for that index decides the state.
			SwipeEvent stored = SerializationUtils.clone(swipe);
			stored.VP.SwipedIn = stored.VP.SwipedOut = false;
			stored.VP.Cancelled = i == 1;
			// Index 2 gets an end date in the past; index 4 gets start and end dates in the
			// future.
			stored.VP.EndDate = i == 2 ? "01/01/2020 18:00" : i == 4 ? "31/12/2099 18:00" : stored.VP.EndDate;
			stored.VP.Suspended = i == 3;
			stored.VP.StartDate = i == 4 ? "01/01/2099 08:00" : stored.VP.StartDate;
			AppSession.database.InsertSwipeEvent(stored);
			Activity pass = open(new Intent(check, VPDisplayActivity.class).putExtra("swipeid", stored.SwipeID));
			String state = ((TextView) pass.findViewById(R.id.vCancelled)).getText().toString();
			assertTrue(state, state.startsWith(states[i]));
			// Only the first variant, which has none of the blocking flags set, shows the valid
			// label; every other variant shows the not-valid one.
			assertEquals(states[i], i == 0, pass.findViewById(R.id.tvValid).isShown());
			assertEquals(states[i], i != 0, pass.findViewById(R.id.tvNotValid).isShown());
		}

		// Stores the unmodified scanned pass again before opening it with team swipe-out allowed.
		AppSession.database.InsertSwipeEvent(swipe);
		Activity pass = open(new Intent(check, VPDisplayActivity.class).putExtra("swipeid", swipe.SwipeID)
				.putExtra("allowTeamMemberSwipeOut", true));
		int before = uploads();
		pass.findViewById(R.id.btnSwipeOut).performClick();
		AppHost.runTasks();
		assertTrue(pass.isFinishing());
		assertEquals(before + 1, uploads());
		assertEquals("Visitor Team Swipe Out", lastUpload().get("SwipeEvent").getAsString());
		assertEquals("VP-300003", lastUpload().get("VisitorPassID").getAsString());
	}
}
