/*
 * Runs the app's smart-card and server tasks directly, with no screen involved, against a card
 * inserted through StandInCard and the server AppHost provides. Each task is executed and then run
 * to completion with AppHost.runTasks. Every task reports to a Listener, which wraps the
 * application context and records each message it is sent. Tests check that the task's TASKNAME
 * was the last message and then read the task's public fields such as Result, Exception and
 * SerialNumber. Server request counts taken before a task runs show which endpoints the task
 * called.
 */
package rpl.torlezo.web.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.nfc.tech.IsoDep;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.JSONServices;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;
import standin.StandInServer;

/** The card tasks no screen starts yet, run against the stand-in card and server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class CardSyncTasksTest {

	/**
	 * Passed as both key arguments of SyncAndReadSmartcardTask.
	 */
	private static final String KEY = "404142434445464748494A4B4C4D4E4F";
	private static final String TOKEN = "token";

	/**
	 * One listener per test instance; its messages build up across every task run in the same
	 * test.
	 */
	private final Listener host = new Listener();
	private final StandInServer server = AppHost.server();
	private final String url = server.baseUrl();
	/**
	 * CSCS management service path under the server's base url, used only by the CSCS calls.
	 */
	private final String cscsUrl = url + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc";

	@After
	public void removeCard() {
		StandInCard.remove();
	}

	/** The legacy handler on the card in the field, connected and its CPLC read, as the NFC screens hold it. */
	private static NRSmartCardHandler handler(StandInCard card) {
		// The card must be inserted before IsoDep.get, so that the tag resolves to this card.
		StandInCard.insert(card);
		NRSmartCardHandler handler = new NRSmartCardHandler(IsoDep.get(StandInCard.tag()), false, "TorleZo");
		// The AIDs are set before Connect, and ReadCPLC runs after it, because the tasks take a
		// handler that is already connected and has read its CPLC.
		handler.setTorleZoAIDs(StandInCard.TORLEZO_AID, StandInCard.TORLEZO_FOR_CSCS_AID);
		handler.Connect();
		handler.ReadCPLC();
		return handler;
	}

	private static StandInCard cscsCard(String xml) {
		// A card with only CSCS data: store 0 holds the given XML as ASCII bytes and store 1 holds
		// three bytes.
		return new StandInCard("47905100000000000000002000020001", "CSCS", "2024-01-01 09:00")
				.dataStore(StandInCard.CSCS_AID, 0, xml.getBytes(StandardCharsets.US_ASCII))
				.dataStore(StandInCard.CSCS_AID, 1, new byte[] { 1, 2, 3 });
	}

	private SyncAndReadSmartcardTask syncAndRead(NRSmartCardHandler h) {
		// Passes the tap intent, both TorleZo AIDs, TOKEN twice and KEY twice; the other arguments
		// are null, false or 0.
		SyncAndReadSmartcardTask task = new SyncAndReadSmartcardTask(host, "user", url, url + "/v2", null, false, 0, StandInCard.tapIntent(),
				StandInCard.TORLEZO_AID, StandInCard.TORLEZO_FOR_CSCS_AID, null, TOKEN, TOKEN, KEY, KEY);
		task.execute(h);
		// After runTasks the task's fields are set, so callers can read them straight away.
		AppHost.runTasks();
		return task;
	}

	private CardInsertedTask cardInserted(NRSmartCardHandler h) {
		// The serial bytes and ATR come from the connected handler.
		CardInsertedTask task = new CardInsertedTask(host, TOKEN, url, h.getSerialNoBytes(), h.getATR(), "station", "reader", "NFC reader",
				"SkillGuard", h, false);
		task.execute();
		AppHost.runTasks();
		return task;
	}

	@Test
	public void syncAndReadSyncsASkillGuardCardThenReadsIt() {
		StandInCard card = StandInCard.worker();
		NRSmartCardHandler h = handler(card);
		// Counting processresponse requests beforehand lets the test prove that exactly one more
		// was sent.
		int responses = server.requestCount("card/processresponse");

		SyncAndReadSmartcardTask task = syncAndRead(h);

		assertEquals(SyncAndReadSmartcardTask.TASKNAME, host.last());
		assertEquals(responses + 1, server.requestCount("card/processresponse")); // the card's answer was right
		assertEquals(card.serial(), task.SerialNumber);
		// The read XML starts with the card's number; on failure the message shows the XML that
		// was read.
		assertTrue(task.XMLData, task.XMLData.startsWith("<TorleZoNo>200002</>"));
	}

	@Test
	public void syncAndReadReportsAFailedSyncAndACardWithoutTheApplets() {
		// Offline, the heartbeat fails and the task records that as its Exception, yet it still
		// reads the card's serial.
		AppHost.online(false);
		StandInCard card = StandInCard.worker();
		SyncAndReadSmartcardTask offline = syncAndRead(handler(card));
		assertEquals(SyncAndReadSmartcardTask.TASKNAME, host.last());
		assertEquals("DoHeartbeat error when syncing a card: see inner exception.", offline.Exception.getMessage());
		assertEquals(card.serial(), offline.SerialNumber); // the card is still read

		// A card holding only CSCS data sends exactly one message, and its Exception says that
		// neither applet could be selected.
		int messages = host.messages.size();
		SyncAndReadSmartcardTask cscsOnly = syncAndRead(handler(cscsCard("<RegNo>CS200002</>")));
		assertEquals(messages + 1, host.messages.size());
		assertEquals("Unable to Select SkillGuard or CSCS Applet", cscsOnly.Exception.getMessage());
	}

	@Test
	public void cardInsertedOfACardUpToDateNeedsNoSync() {
		// An up-to-date card reports no exception, SyncNotRequired, and an empty command list.
		CardInsertedTask task = cardInserted(handler(StandInCard.supervisor()));

		assertEquals(CardInsertedTask.TASKNAME, host.last());
		assertNull(task.Exception);
		assertTrue(task.SyncNotRequired);
		assertTrue(task.Result.isEmpty());
	}

	@Test
	public void legacySyncRunsTheServersCommandsOnTheCardAndSendsTheAnswersBack() {
		NRSmartCardHandler h = handler(StandInCard.worker());
		// The commands the server sends on insertion, starting with "Card_Access", run on the
		// card; their answers go to ProcessResponseTask, and the server replies
		// "End_Conversation".
		ArrayList<SmartcardCommand> commands = cardInserted(h).Result;
		assertEquals("Card_Access", commands.get(0).CommandType);

		CommandProcessorTask run = new CommandProcessorTask(host, commands, h, false);
		run.execute();
		AppHost.runTasks();
		assertEquals(CommandProcessorTask.TASKNAME, host.last());
		assertTrue(run.Success);

		ProcessResponseTask response = new ProcessResponseTask(host, TOKEN, url, h.getATR(), h.getSerialNoBytes(), "station", "reader",
				"NFC reader", "SkillGuard", run.Result);
		response.execute();
		AppHost.runTasks();
		assertEquals(ProcessResponseTask.TASKNAME, host.last());
		assertEquals("End_Conversation", response.Result.get(0).CommandType);
	}

	@Test
	public void cscsProcessResponseSendsTheCardsAnswersBack() throws Exception {
		NRSmartCardHandler h = handler(cscsCard("<RegNo>CS200002</>"));
		// CSCSCardInserted is called directly and returns its command list without going through a
		// task.
		ArrayList<SmartcardCommand> commands = JSONServices.CSCSCardInserted(host, TOKEN, cscsUrl, h.getATR(), h.getSerialNoBytes(), "station",
				"reader", "NFC reader", "CSCS");
		new CommandProcessorTask(host, commands, h, true).execute();
		AppHost.runTasks();

		// The same command list, after the processor has run it on the card, is sent back to the
		// server.
		CSCSProcessResponseTask task = new CSCSProcessResponseTask(host, TOKEN, cscsUrl, h.getSerialNoBytes(), h.getATR(), "station", "reader",
				"NFC reader", "CSCS", commands);
		task.execute();
		AppHost.runTasks();

		assertEquals(CSCSProcessResponseTask.TASKNAME, host.last());
		assertEquals("End_Conversation", task.Result.get(0).CommandType);
	}

	@Test
	public void cscsReadEndsAtTheCscsAidTheCodeHides() {
		// The card's XML holds a cancelled date and an expiry date in the past.
		NRSmartCardHandler h = handler(cscsCard("<RegNo>CS200002</><CancelledDate>01/01/2024</><ExpiryDate>Jan 2020</>"));
		int cancels = server.requestCount("card/cancelcard");

		ReadCSCSSmartcardTask task = new ReadCSCSSmartcardTask(host, TOKEN, url, "TorleZo");
		task.execute(h);
		AppHost.runTasks();

		assertEquals(ReadCSCSSmartcardTask.TASKNAME, host.last());
		// The task reports failing on datastore 0 status, leaves Result null, and makes no
		// cancelcard request.
		assertEquals("Unable to get status for CSCS Datastore 0", task.Exception.getMessage());
		assertNull(task.Result);
		assertEquals(cancels, server.requestCount("card/cancelcard"));
	}

	@Test
	public void refreshCardLoadsTheCardFromTheServer() {
		// RefreshCardTask takes the session's API token and database, so both must be set up
		// before it runs.
		AppHost.configure();
		AppHost.openDatabase();

		RefreshCardTask task = new RefreshCardTask(host, AppSession.getApiToken(), url, "QR-WRK-200002", AppSession.database, "session");
		task.execute();
		AppHost.runTasks();

		assertEquals(RefreshCardTask.TASKNAME, host.last());
		assertEquals("200002", task.Result.SentinelNumber);
		assertEquals("QR-WRK-200002", task.Result.QRCode);
	}

	@Test
	public void uploadCscsCompetencesReachesTheServer() {
		// Uploads the XML for card number "200002".
		UploadCSCSCompetencesTask task = new UploadCSCSCompetencesTask(host, TOKEN, url, "200002", "<Competence><Name>PTS</></Competence>");
		task.execute();
		AppHost.runTasks();

		assertEquals(UploadCSCSCompetencesTask.TASKNAME, host.last());
		assertNull(task.Exception);
		List<JsonElement> uploaded = new ArrayList<JsonElement>();
		// The last entry the server recorded must hold exactly the XML that was sent.
		server.data().getAsJsonArray("uploadedCscsCompetences").forEach(uploaded::add);
		assertEquals("<Competence><Name>PTS</></Competence>",
				uploaded.get(uploaded.size() - 1).getAsJsonObject().get("CSCSCompetencesXml").getAsString());
	}

	@Test
	public void cancelCardTaskOnlyReports() {
		int cancels = server.requestCount("card/cancelcard");

		// The test checks that the task reports, leaves Result null, and sends no cancelcard
		// request.
		CancelCardTask task = new CancelCardTask(host, TOKEN, url, new byte[] { 1, 2 });
		task.execute();
		AppHost.runTasks();

		assertEquals(CancelCardTask.TASKNAME, host.last());
		assertNull(task.Result);
		assertEquals(cancels, server.requestCount("card/cancelcard"));
	}

	/** The context a task reports to. */
	private static final class Listener extends ContextWrapper implements MessageListener {
		private final List<String> messages = new ArrayList<String>();

		Listener() {
			// Wraps the application context, so tasks that need a Context can use the listener
			// itself.
			super(RuntimeEnvironment.getApplication());
		}

		public void onMessage(String message) {
			messages.add(message);
		}

		String last() {
			// Returns null when nothing has reported yet.
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}
	}
}
