package rpl.android.smartcard.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rpl.android.smartcard.api.async.InitCardTask;
import rpl.android.smartcard.api.async.QuickReadTask;
import rpl.android.smartcard.api.async.ReadCardByQRCodeTask;
import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.api.obj.AnalyseCardTaskParams;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.api.obj.QuickReadTaskParams;
import rpl.android.smartcard.api.obj.QuickReadTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.cardmodel.Record;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.smartcard.metadata.cscs.CSCSMetadata;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.smartcard.SkillGuardMetadata;
import rpl.torlezo.util.HexCodec;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;
import standin.StandInServer;

/** SmartCardAPI's calls against the stand-in card and server (ReadCard: SmartCardReadTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowStandInIsoDep.class)
public class SmartCardApiTest {

	private static final byte[] KEY = HexCodec.hexToBytes("404142434445464748494A4B4C4D4E4F");
	private static final byte[] CSCS_XML = "<RegNo>CS200002</><Initial>B</><Surname>Worker</><ExpiryDate>Dec 2099</>".getBytes(StandardCharsets.US_ASCII);

	private final Object[] result = new Object[1];

	@After
	public void removeCard() {
		StandInCard.remove();
	}

	/** A CSCS card (CSCS and "SkillGuard for CSCS" applets) with the given serial (the worker's by default). */
	private static StandInCard cscsCard() {
		return cscsCard("47905100000000000000002000020001");
	}

	private static StandInCard cscsCard(String serial) {
		return new StandInCard(serial, "CSCS", "2024-01-01 09:00")
				.dataStore(StandInCard.CSCS_AID, 0, CSCS_XML)
				.dataStore(StandInCard.CSCS_AID, 1, new byte[] { 1, 2, 3 })
				.dataStore(StandInCard.TORLEZO_FOR_CSCS_AID, 0, "<TorleZoNo>200002</>".getBytes(StandardCharsets.US_ASCII));
	}

	private static Section section(String title, String aid) {
		Section s = new Section();
		s.title = title;
		s.aid = HexCodec.hexToBytes(aid);
		return s;
	}

	private SmartCardAPI api() {
		AppHost.server();
		return new SmartCardAPI(RuntimeEnvironment.getApplication());
	}

	private SmartCardAPI.ISyncCardEvents syncCardEvents() {
		return new SmartCardAPI.ISyncCardEvents() {
			public void onPostExecute(AsyncTaskResult<SyncCardResult> r) {
				result[0] = r;
			}

			public void onProgressUpdate(ITaskProgress... progress) {
			}
		};
	}

	@SuppressWarnings("unchecked")
	private <T> AsyncTaskResult<T> result() {
		AppHost.runTasks();
		return (AsyncTaskResult<T>) result[0];
	}

	@Test
	public void analyseCardFindsTheAppletsTheCardCarries() {
		StandInCard.insert(cscsCard());
		List<Section> applets = Arrays.asList(section("CSCS", StandInCard.CSCS_AID), section("SkillGuard", StandInCard.TORLEZO_AID), null,
				section("SkillGuard for CSCS", StandInCard.TORLEZO_FOR_CSCS_AID));

		List<Section> found = api().AnalyseCard(new AnalyseCardTaskParams(StandInCard.tapIntent(), applets)).Applets;

		assertEquals(Arrays.asList(applets.get(0), applets.get(3)), found);
	}

	@Test
	public void initCardGivesSerialAndHistoricalBytes() {
		StandInCard card = StandInCard.supervisor();
		StandInCard.insert(card);

		api().InitCard(new InitCardTask.IInitCardTaskEvents() {
			public void onPostExecute(AsyncTaskResult<InitCardTaskResult> r) {
				result[0] = r;
			}

			public void onProgressUpdate(TaskProgress... progress) {
			}
		}, new InitCardTaskParams(StandInCard.tapIntent()));
		InitCardTaskResult init = this.<InitCardTaskResult>result().getResult();

		assertEquals(card.serial(), init.CardData.serialNumber);
		assertArrayEquals(card.historicalBytes(), init.CardData.historicalBytes);
	}

	@Test
	public void quickReadFindsTheCardTypeAndReadsTheDataStoreChecksums() {
		StandInCard card = StandInCard.worker();
		StandInCard.insert(card);
		IMetadata skillGuard = new SkillGuardMetadata(HexCodec.hexToBytes(StandInCard.TORLEZO_AID), KEY, KEY);
		QuickReadTaskParams params = new QuickReadTaskParams(StandInCard.tapIntent());
		params.metadataCollection = Arrays.asList(new CSCSMetadata(HexCodec.hexToBytes(StandInCard.TORLEZO_FOR_CSCS_AID)), skillGuard);
		api();

		new QuickReadTask(new QuickReadTask.IQuickReadCardTaskEvents() {
			public void onPostExecute(AsyncTaskResult<QuickReadTaskResult> r) {
				result[0] = r;
			}

			public void onProgressUpdate(ITaskProgress... progress) {
			}
		}).execute(params);
		QuickReadTaskResult read = this.<QuickReadTaskResult>result().getResult();

		assertSame(skillGuard, read.Metadata);
		assertEquals(card.serial(), read.Serial);
		assertEquals(3, read.DataStores.size()); // data stores 2, 3 and 0
		int sum = 0;
		for (byte b : card.dataStore(StandInCard.TORLEZO_AID, 2))
			sum += b & 0xFF;
		Record ds2 = read.DataStores.get(0);
		assertEquals(sum & 0xFFFF, ((ds2.data[8] & 0xFF) << 8) | (ds2.data[9] & 0xFF));
	}

	@Test
	public void syncCardRunsTheServersCommandsOnTheCardThenReadsIt() {
		StandInCard.insert(cscsCard());
		StandInServer server = AppHost.server();
		int responses = server.requestCount("svc/processcommandlistresponse");

		api().SyncCard(syncCardEvents(), StandInCard.tapIntent(), new CSCSSyncHost(server.baseUrl(), "cscs-key"),
				new CSCSMetadata(HexCodec.hexToBytes(StandInCard.TORLEZO_FOR_CSCS_AID)));
		SyncCardResult sync = this.<SyncCardResult>result().getResult();

		// the server checked the card's answer to its read and ended the conversation at once
		assertEquals(responses + 1, server.requestCount("svc/processcommandlistresponse"));
		assertTrue(sync.SyncAttempted && sync.SyncSuccess);
		assertNull(sync.SyncException);
		assertArrayEquals(CSCS_XML, sync.CardData.primaryApplet.xmlRecords.get(0).data);
		assertEquals("<TorleZoNo>200002</>", new String(sync.CardData.secondaryApplets.get(0).xmlRecords.get(0).data, StandardCharsets.US_ASCII));
	}

	@Test
	public void syncCardWithCheckSyncsOnlyACardTheServerMarksAsNeedingIt() {
		StandInServer server = AppHost.server();
		CSCSSyncHost host = new CSCSSyncHost(server.baseUrl(), "cscs-key");
		CSCSMetadata metadata = new CSCSMetadata(HexCodec.hexToBytes(StandInCard.TORLEZO_FOR_CSCS_AID));
		int checks = server.requestCount("svc/checksyncstatus"), inserted = server.requestCount("svc/cardinserted");

		// the supervisor's card: the server's data marks it as needing no sync, so it is only read
		StandInCard.insert(cscsCard("47905100000000000000001000010001"));
		api().SyncCardWithCheck(syncCardEvents(), StandInCard.tapIntent(), host, metadata);
		SyncCardResult read = this.<SyncCardResult>result().getResult();
		assertEquals(checks + 1, server.requestCount("svc/checksyncstatus"));
		assertEquals(inserted, server.requestCount("svc/cardinserted"));
		assertFalse(read.SyncAttempted);
		assertNull(read.SyncException);
		assertArrayEquals(CSCS_XML, read.CardData.primaryApplet.xmlRecords.get(0).data);

		// the worker's card is marked SyncRequired: the CardInserted exchange runs, then the read
		StandInCard.insert(cscsCard());
		api().SyncCardWithCheck(syncCardEvents(), StandInCard.tapIntent(), host, metadata);
		SyncCardResult sync = this.<SyncCardResult>result().getResult();
		assertEquals(checks + 2, server.requestCount("svc/checksyncstatus"));
		assertEquals(inserted + 1, server.requestCount("svc/cardinserted"));
		assertTrue(sync.SyncAttempted && sync.SyncSuccess);
		assertArrayEquals(CSCS_XML, sync.CardData.primaryApplet.xmlRecords.get(0).data);
	}

	@Test
	public void qrReadEndsUnrecognisedWithoutTheValuesLoaderHides() {
		api().ReadCardByQRCode(new ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents() {
			public void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> r) {
				result[0] = r;
			}

			public void onProgressUpdate(ITaskProgress... progress) {
			}
		}, new ReadCardByQRCodeTaskParams(null, "q7+K3vYx0Zc2QmFzZTY0IFFSIHBheWxvYWQ="));
		ReadCardByQRCodeTaskResult read = this.<ReadCardByQRCodeTaskResult>result().getResult();

		assertEquals(enumQRCodeReadResult.QRCODE_UNKNOWN, read.qrCodeReadResult);
		assertNull(read.CardData);
	}
}
