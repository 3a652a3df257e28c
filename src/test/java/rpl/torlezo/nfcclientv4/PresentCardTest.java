/*
 * Follows app start into PresentCardActivity and has the supervisor present his own card there by
 * NFC tap or QR scan. Setup configures the host, clears the session database so StartUpActivity
 * reopens it, and builds the present-card screen from the first intent StartUpActivity starts.
 * Each presentation is followed to the activity it starts. A good card goes to site selection with
 * the supervisor's swipe event current. A visitor pass is refused, and an expired card goes to a
 * card display.
 */
package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.host.AppHost;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;

/** The supervisor presents his own card on the screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class PresentCardTest {

	private ActivityController<PresentCardActivity> present;

	@Before
	public void launch() {
		AppHost.grantPermissions();
		AppHost.configure();
		AppSession.database = null; // a new process: StartUpActivity opens the database
		Activity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		AppHost.runTasks();
		// The first started intent is kept; the loop below drains the rest so later
		// getNextStartedActivity calls see only what the tests trigger.
		Intent next = shadowOf(start).getNextStartedActivity();
		while (shadowOf(start).getNextStartedActivity() != null)
			; // ConfigureAppActivity's restart
		assertEquals(PresentCardActivity.class.getName(), next.getComponent().getClassName());
		present = Robolectric.buildActivity(PresentCardActivity.class, next).setup();
	}

	@After
	public void removeCard() {
		StandInCard.remove();
	}

	private Intent tap(StandInCard card) {
		StandInCard.insert(card);
		// Delivers the tap to the running screen, as Android does for a discovery intent.
		present.newIntent(StandInCard.tapIntent());
		AppHost.runTasks();
		return shadowOf(present.get()).getNextStartedActivity();
	}

	private Intent scan(String code) {
		present.get().findViewById(R.id.btnQRCode).performClick();
		// The scanner launch is captured, then its result is delivered as if the scanner had
		// returned the code in SCAN_RESULT.
		Intent scanner = shadowOf(present.get()).getNextStartedActivity();
		shadowOf(present.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		AppHost.runTasks();
		return shadowOf(present.get()).getNextStartedActivity();
	}

	private void assertGoesToSelectLocation(Intent next, String method) {
		assertEquals(SelectSiteAndProjectActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("frompresentcard", false));
		// The present-card screen closes after a good card, so back does not return to it.
		assertTrue(present.get().isFinishing());
		assertEquals("100001", AppSession.getCurrentSwipeEvent().Card.SentinelNumber);
		assertEquals(method, AppSession.getCurrentSwipeEvent().SwipeMethod);
	}

	@Test
	public void nfcCardDownloadsAndStoresSupervisorData() {
		// Nothing is stored for the supervisor before the first online read.
		assertNull(AppSession.database.GetProjects("100001"));
		assertGoesToSelectLocation(tap(StandInCard.supervisor()), "NFC");
		assertEquals("North Line", AppSession.database.GetProjects("100001").get(0).Name);
		assertEquals(2, AppSession.database.GetProjectSites("P1").size());
		assertEquals("Platform 1", AppSession.database.GetSiteZones("S1").get(0).Name);
	}

	@Test
	public void qrCodeIsLookedUpOnline() {
		int lookups = AppHost.server().requestCount("card/getcarddatabyqr");
		assertGoesToSelectLocation(scan("QR-SUP-100001"), "QR");
		assertEquals(lookups + 1, AppHost.server().requestCount("card/getcarddatabyqr"));
		assertEquals("North Line", AppSession.database.GetProjects("100001").get(0).Name);
	}

	@Test
	public void offlineQrCodeReadsTheCardCache() {
		tap(StandInCard.supervisor()); // an earlier online read puts the card in the cache
		// The tap above closed the first present-card screen, so a new one is built for the
		// offline scan.
		present = Robolectric.buildActivity(PresentCardActivity.class).setup();
		int lookups = AppHost.server().requestCount("card/getcarddatabyqr");
		AppHost.online(false);
		assertGoesToSelectLocation(scan("QR-SUP-100001"), "QR");
		assertTrue(AppSession.getCurrentSwipeEvent().LoadedFromCache);
		// No lookup request was sent while offline.
		assertEquals(lookups, AppHost.server().requestCount("card/getcarddatabyqr"));
	}

	@Test
	public void visitorPassIsRefused() {
		// Null: the pass starts no activity.
		assertNull(scan("TVP-300003"));
		assertTrue(AppHost.text(present.get()).contains(present.get().getString(R.string.present_card_tvp_description)));
	}

	@Test
	public void expiredCardIsShownWithItsReason() {
		Intent shown = scan("QR-EXP-200003");
		assertEquals(SessionCardDisplayActivity.class.getName(), shown.getComponent().getClassName());
		// Unlike a good card, the present-card screen stays open behind the display.
		assertFalse(present.get().isFinishing());
		Activity display = Robolectric.buildActivity(SessionCardDisplayActivity.class, shown).setup().get();
		AppHost.runTasks();
		assertTrue(AppHost.text(display).contains("Expired"));
	}
}
