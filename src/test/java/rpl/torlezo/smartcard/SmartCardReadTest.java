package rpl.torlezo.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.nfc.tech.IsoDep;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.async.ReadCardTask;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.ReadSmartcardTask;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;

/** Reading the stand-in card through the legacy handler and through the smart-card API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowStandInIsoDep.class)
public class SmartCardReadTest {

	private static final byte[] KEY = HexCodec.hexToBytes("404142434445464748494A4B4C4D4E4F");

	@Before
	public void runTasksInline() {
		// Async tasks run on the calling thread. Their completion is posted to the main looper,
		// hence the idle() calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void removeCard() {
		StandInCard.remove();
	}

	@Test
	public void legacyReadGivesSerialCardDataAndPhoto() {
		StandInCard card = StandInCard.supervisor();
		StandInCard.insert(card);
		// The handler's AIDs must be set before the task runs, or it cannot select the card's
		// applets.
		NRSmartCardHandler handler = new NRSmartCardHandler(IsoDep.get(StandInCard.tag()), false, "TorleZo");
		handler.setTorleZoAIDs(StandInCard.TORLEZO_AID, StandInCard.TORLEZO_FOR_CSCS_AID);
		Listener listener = new Listener();

		ReadSmartcardTask task = new ReadSmartcardTask(listener, null, null, null, false, 0, "TorleZo");
		task.execute(handler);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ReadSmartcardTask.TASKNAME, listener.message);
		assertNull(task.Exception);
		assertEquals("47905100000000000000001000010001", task.SerialNumber);
		// Data store 0 of the applet holds the photo, in both the legacy and the API read.
		assertArrayEquals(card.dataStore(StandInCard.TORLEZO_AID, 0), task.PhotoData);
		// The card object is built from the XML and competence data the task read. Only the
		// serial, XML, photo and competences matter here.
		SentinelCard sentinel = new SentinelCard(task.SerialNumber, task.XMLData, null, task.PhotoData, task.CompetenceData,
				null, null, null, null, null, null, null, null);
		assertEquals("100001", sentinel.SentinelNumber);
		assertEquals("Supervisor", sentinel.Surname);
		assertEquals(2, sentinel.Competences.size());
	}

	@Test
	public void apiReadGivesTheSkillGuardApplet() {
		StandInCard card = StandInCard.worker();
		StandInCard.insert(card);

		Node node = readThroughApi(StandInCard.TORLEZO_AID).getResult().CardData;

		assertEquals(card.serial(), node.serialNumber);
		assertEquals(1704099600000L, node.lastUpdated); // 2024-01-01 09:00 GMT
		String xml = new String(node.primaryApplet.xmlRecords.get(0).data, StandardCharsets.US_ASCII);
		// The 11 added is the length of "<TorleZoNo>". The value runs up to the first "</>".
		assertEquals("200002", xml.substring(xml.indexOf("<TorleZoNo>") + 11, xml.indexOf("</>")));
		assertArrayEquals(card.dataStore(StandInCard.TORLEZO_AID, 3), node.primaryApplet.xmlRecords.get(1).data);
		assertArrayEquals(card.dataStore(StandInCard.TORLEZO_AID, 0), node.primaryApplet.imageRecords.get(0).data);
	}

	@Test
	public void apiReadOfACardWithoutTheAppletIsUnrecognised() {
		StandInCard.insert(StandInCard.worker());

		// The worker card lacks the CSCS applet, so selecting it fails with this error rather than
		// returning data.
		assertEquals("Unrecognised card type", readThroughApi(StandInCard.CSCS_AID).getError().getMessage());
	}

	private AsyncTaskResult<ReadCardTaskResult> readThroughApi(String aid) {
		// A one-element array, because the anonymous callback can only write through an
		// effectively final reference. It stays null if the callback never ran.
		final Object[] result = new Object[1];
		new SmartCardAPI(RuntimeEnvironment.getApplication()).ReadCard(new ReadCardTask.IReadCardTaskEvents() {
			@Override
			public void onPostExecute(AsyncTaskResult<ReadCardTaskResult> r) {
				result[0] = r;
			}

			@Override
			public void onProgressUpdate(ITaskProgress... progress) {
			}
		}, new ReadCardTaskParams(StandInCard.tapIntent(), new SkillGuardMetadata(HexCodec.hexToBytes(aid), KEY, KEY)));
		shadowOf(Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		AsyncTaskResult<ReadCardTaskResult> r = (AsyncTaskResult<ReadCardTaskResult>) result[0];
		return r;
	}

	/**
	 * The task needs a context that is also a MessageListener. The last message received is kept.
	 */
	private static class Listener extends ContextWrapper implements MessageListener {
		String message;

		Listener() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void onMessage(String message) {
			this.message = message;
		}
	}
}
