package rpl.torlezo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.CanSwipeCardTask;
import rpl.torlezo.web.async.GetCardDataByQRTask;
import rpl.torlezo.web.async.GetIndividualFatigueInformationTask;
import rpl.torlezo.web.async.GetLatestCardDataByCardNumberTask;
import rpl.torlezo.web.async.GetSupervisorDataTask;
import rpl.torlezo.web.async.LoadDenyReasonsTask;
import rpl.torlezo.web.async.ManualLookupTask;
import standin.StandInServer;

/** The web-service calls' refused and error paths the screen tests do not reach, through the tasks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONServicesTest {

	private static final String TOKEN = "token";
	private static final String SUPERVISOR_SERIAL = "47905100000000000000001000010001";
	private static final String WORKER_SERIAL = "47905100000000000000002000020001";
	private static final String EXPIRED_SERIAL = "47905100000000000000002000030001";

	private static StandInServer server;
	private String base;
	private Host host;

	/** A context that hears the tasks, as the screens do. */
	static class Host extends ContextWrapper implements MessageListener {
		final List<String> messages = new ArrayList<String>();

		Host() {
			super(RuntimeEnvironment.getApplication());
		}

		public void onMessage(String message) {
			messages.add(message);
		}
	}

	@BeforeClass
	public static void startServer() {
		// Port 0 lets the system pick a free port. The server is shared by every test in the
		// class.
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		base = server.baseUrl();
		host = new Host();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lookupsThatFindNothing() {
		GetCardDataByQRTask unknownQR = new GetCardDataByQRTask(host, TOKEN, base);
		unknownQR.execute("QR-NONE");
		GetSupervisorDataTask notSupervisor = new GetSupervisorDataTask(host, TOKEN, base);
		notSupervisor.execute(WORKER_SERIAL);
		ManualLookupTask noMatch = new ManualLookupTask(host, TOKEN, base, "Z", "Nobody", null, null, null);
		noMatch.execute(0);
		LoadDenyReasonsTask unchanged = new LoadDenyReasonsTask(host, TOKEN, base);
		// A date after every reason's last change means nothing is returned: null, not an empty
		// list.
		unchanged.execute("2030-01-01 00:00:00");
		idle();

		// Finding nothing yields a null or empty Result with no Exception, rather than an error.
		assertNull(unknownQR.Exception);
		assertNull(unknownQR.Result);
		assertNull(notSupervisor.Result);
		assertEquals(0, noMatch.Result.size());
		assertNull(unchanged.Result);
		assertNull(unchanged.Exception);
	}

	@Test
	public void swipeCheckUploadAndFatigue() {
		CanSwipeCardTask worker = new CanSwipeCardTask(host, TOKEN, base, WORKER_SERIAL, SUPERVISOR_SERIAL, 0, 0, "reader", "S", "200002");
		worker.execute("");
		CanSwipeCardTask expired = new CanSwipeCardTask(host, TOKEN, base, EXPIRED_SERIAL, SUPERVISOR_SERIAL, 0, 0, "reader", "S", "200003");
		expired.execute("");
		idle();
		assertTrue(worker.Result);
		// The task parses the sentinel number from the reply into an int.
		assertEquals(200002, worker.SentinelNo);
		assertFalse(expired.Result);
		assertEquals("Card Expired", expired.ErrorInfo);

		SwipeEvent swipe = new SwipeEvent();
		swipe.SwipeType = "Swipe In";
		swipe.SwipeMethod = "NFC";
		// The swipe is dated a minute back, so it falls before the upload.
		swipe.SwipeTime = System.currentTimeMillis() - 60000;
		swipe.SiteCode = "S1";
		swipe.Card = new SentinelCard("");
		swipe.Card.SerialNumber = WORKER_SERIAL;
		// UploadSwipe is called directly and returns synchronously, without a task or looper.
		UploadSwipeResponse uploaded = JSONServices.UploadSwipe(host, TOKEN, base, "reader", swipe);
		assertTrue(uploaded.Result);
		JsonObject sent = server.uploadedSwipes().get(server.uploadedSwipes().size() - 1);
		assertEquals("Swipe In", sent.get("SwipeEvent").getAsString());

		GetIndividualFatigueInformationTask fatigue = new GetIndividualFatigueInformationTask(host, TOKEN, base, WORKER_SERIAL);
		fatigue.execute("");
		idle();
		assertTrue(host.messages.contains("GetIndividualFatigueInformation"));
		assertTrue(fatigue.Result.SwipedIn);
		assertEquals("Depot", fatigue.Result.PreviousLocations[0].LastKnownSiteName);
		// The most recent location has no swipe-out time yet, matching SwipedIn. The earlier one
		// has one.
		assertNull(fatigue.Result.PreviousLocations[0].getLastKnownSwipeOutTime());
		assertNotNull(fatigue.Result.PreviousLocations[1].getLastKnownSwipeOutTime());
	}

	@Test
	public void anExpiredTokenReachesTheScreensAsTokenExpired() {
		GetCardDataByQRTask byQR = new GetCardDataByQRTask(host, "expired", base);
		byQR.execute("QR-SUP-100001");
		GetLatestCardDataByCardNumberTask byNumber = new GetLatestCardDataByCardNumberTask(host, "expired", base);
		byNumber.execute("200002");
		GetSupervisorDataTask supervisor = new GetSupervisorDataTask(host, "expired", base);
		supervisor.execute(SUPERVISOR_SERIAL);
		idle();

		assertEquals("Token Expired", byQR.Exception.getMessage());
		assertEquals("Token Expired", byNumber.Exception.getMessage());
		assertEquals("Token Expired", supervisor.Exception.getMessage());
		// Each task reports exactly once even when it fails, so three tasks give three messages.
		assertEquals(3, host.messages.size());
	}
}
