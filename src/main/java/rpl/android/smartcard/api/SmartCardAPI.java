/*
 * Drives a contactless smart card and a remote sync host from an Android app. It opens NFC IsoDep
 * sessions, probes applets, wraps the card tasks in asynchronous and synchronous forms, and chains
 * host callbacks for syncing and for render data. A sync runs a heartbeat, then card-inserted,
 * then a loop. In the loop, host commands run on the card and results go back to the host until it
 * stops, and a final card read reports the outcome. Render data comes from a given pack or a
 * bundled raw JSON resource and can be merged with host deltas. Reader and station identifiers are
 * random UUIDs kept in private shared preferences.
 */
package rpl.android.smartcard.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.google.gson.stream.JsonReader;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.apdu.MessageProcessor;
import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.Message;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.api.async.InitCardTask;
import rpl.android.smartcard.api.async.QuickReadTask;
import rpl.android.smartcard.api.async.ReadCardByQRCodeTask;
import rpl.android.smartcard.api.async.ReadCardTask;
import rpl.android.smartcard.api.async.RenderCardTask;
import rpl.android.smartcard.api.async.RenderDataTask;
import rpl.android.smartcard.api.obj.APIStatus;
import rpl.android.smartcard.api.obj.AnalyseCardTaskParams;
import rpl.android.smartcard.api.obj.AnalyseCardTaskResult;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.api.obj.Loader;
import rpl.android.smartcard.api.obj.QuickReadTaskParams;
import rpl.android.smartcard.api.obj.QuickReadTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataResult;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncHost;
import rpl.android.smartcard.interfaces.ISyncResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.util.DateParser;
import rpl.android.util.HexConverter;

/**
 * One instance holds an Android context and two persisted identifiers. The anonymous callbacks
 * below capture both, so the identifiers read at construction are the ones sent to the host for
 * the life of the instance.
 */
public class SmartCardAPI 
{
	/**
	 * Used for shared preferences, raw resources and connectivity checks. It is also passed to the
	 * QR, render and render-data tasks.
	 */
	private Context context;
	
	/**
	 * Filled once by initPreferences from a stored UUID. It is returned as the reader ID to the
	 * heartbeat, card-inserted, command-list and sync-status calls.
	 */
	private String readerId;
	private String stationId;
	
	/**
	 * Callback for SyncCard and SyncCardWithCheck. Progress from the host and from the task stages
	 * is forwarded to onProgressUpdate, and the final SyncCardResult, or an error, arrives through
	 * onPostExecute.
	 */
	public interface ISyncCardEvents {
		public void onPostExecute(AsyncTaskResult<SyncCardResult> asyncTaskResult);
        public void onProgressUpdate(ITaskProgress... progress);
    }
	
	/**
	 * Callback for the RenderData overload that takes a RenderPack. The final result carries the
	 * pack, whose RenderData bytes are re-serialized when a merge happened.
	 */
	public interface IRenderDataEvents {
        public void onPostExecute(AsyncTaskResult<RenderDataResult> asyncTaskResult);
        public void onProgressUpdate(ITaskProgress... progress);
    }
	
	private APIStatus status = APIStatus.PENDING;
	/**
	 * Loader.load runs before the preferences are read. The identifiers are ready once the
	 * constructor returns, so any host call made afterwards sends them.
	 */
	public SmartCardAPI(Context context)
	{
		this.context = context;
		Loader.load();
		
		initPreferences();
	}

	private void initPreferences()
	{
		// A private preferences file with a fixed name, so the identifiers survive restarts and
		// are the same for every instance in the app.
		SharedPreferences prefs = context.getSharedPreferences("RPLAndroidSmartCardAPIPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferenceEditor = prefs.edit();
		
		// Each identifier is generated only when its key is absent. The first run creates it,
		// later runs reuse it, and an existing value is never replaced.
		if (!prefs.contains("ReaderID"))
			preferenceEditor.putString("ReaderID", UUID.randomUUID().toString());
		if (!prefs.contains("StationID"))
			preferenceEditor.putString("StationID", UUID.randomUUID().toString());
		
		// commit writes synchronously, so the reads below see any newly generated values; the
		// empty default is reached only if a key is still missing.
		preferenceEditor.commit();
		
		this.stationId = prefs.getString("ReaderID", "");
		this.readerId = prefs.getString("StationID", "");
	}
	
	/**
	 * Applies a host delta to the pack's stored RenderData, then calls events.onPostExecute once,
	 * with either success or a wrapped error. Items and images are matched by ID: a previous entry
	 * with the same ID is dropped, and the incoming entry is added unless its Action is 'd'. For
	 * example, previous items A and B, with a delta of an updated B and an A marked 'd', leave
	 * only the new B. A delta item C with no previous match is appended.
	 */
	private void mergeRenderData(final IRenderDataEvents events, final RenderPack renderPack, IGetRenderDataResponse result)
	{
		//Do some merging
		try
		{
			RenderData previousRenderData = new RenderData();
			if (renderPack.RenderData != null)
			{
				try
				{
					// An unreadable serialized blob is treated as empty, so the merge starts from
					// nothing rather than failing.
					previousRenderData = SerializationUtils.deserialize(renderPack.RenderData);
				} catch (Exception ex)
				{
					previousRenderData = new RenderData();
				}
			}
			
			List<CardRenderItem> previousCardRenderItems = new ArrayList<CardRenderItem>();
			if (previousRenderData.RenderItems != null)
				previousCardRenderItems = Arrays.asList(previousRenderData.RenderItems);
			
			List<CardRenderImage> previousCardRenderImages = new ArrayList<CardRenderImage>();
			if (previousRenderData.RenderImages != null)
				previousCardRenderImages = Arrays.asList(previousRenderData.RenderImages);
			
			// Arrays.asList returns a fixed-size view, so the working lists are copied into
			// ArrayLists before anything is removed or added.
			List<CardRenderItem> cardRenderItems = new ArrayList<CardRenderItem>(previousCardRenderItems);
			List<CardRenderImage> cardRenderImages = new ArrayList<CardRenderImage>(previousCardRenderImages);
			
			// A null response leaves the previous data as it was, but it is still re-serialized
			// and reported as successful.
			if (result != null)
			{
				if (result.GetRenderItems().length > 0)
				{
					for (CardRenderItem ri : result.GetRenderItems())
					{
						// Removal is by object, from the working copy, while the untouched
						// previous list is iterated, so no concurrent modification occurs. Only
						// entries from the previous data are replaced, not earlier entries from
						// the same delta.
						for (CardRenderItem oldri : previousCardRenderItems)
							if (oldri.CardRenderItemID.equals(ri.CardRenderItemID))
								cardRenderItems.remove(oldri);
						
						if (!(ri.Action == 'd'))
							cardRenderItems.add(ri);
						
					}
				}
				
				if (result.GetRenderImages().length > 0)
				{
					for (CardRenderImage i : result.GetRenderImages())
					{
						for (CardRenderImage oldci : previousCardRenderImages)
							if (oldci.CardRenderImageID.equals(i.CardRenderImageID))
								cardRenderImages.remove(oldci);
						
						if (!(i.Action == 'd'))
							cardRenderImages.add(i);
					}
				}
			}
			
			RenderData rd = new RenderData();
			// LastUpdated and Success are copied from the previous data, not taken from the
			// response.
			rd.LastUpdated = previousRenderData.LastUpdated;
			rd.RenderItems = cardRenderItems.toArray(new CardRenderItem[0]);
			rd.RenderImages = cardRenderImages.toArray(new CardRenderImage[0]);
			rd.Success = previousRenderData.Success;
			
			// The merged bytes replace the data in the caller's own pack object.
			renderPack.RenderData = SerializationUtils.serialize(rd);
			
			events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, true, true, null)));
			
		} catch (Exception ex)
		{
			events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, true, false, new CardException("Sync complete error when requesting a render pack: see inner exception.", ex))));			
		}
	}
	
	/**
	 * First step of the remote render path: a heartbeat whose completion is handed to
	 * onRenderHeartbeat. Only an exception thrown directly by DoHeartbeat is reported from here.
	 */
	private void fetchHeartbeatForRenderData(final IRenderDataEvents events, final RenderPack renderPack, final ISyncHost host)
	{
		try
		{
			host.DoHeartbeat(new IDoHeartbeatEvents() {
				
				@Override
				public void onProgressUpdate(ITaskProgress... progress) {
					events.onProgressUpdate(progress);
				}
				
				@Override
				public void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> asyncTaskResult) {
					events.onProgressUpdate(new TaskProgress("DoHeartbeat complete"));
					onRenderHeartbeat(events, renderPack, host, asyncTaskResult);
				}
			}, new IDoHeartbeatParams() {
				
				// These descriptive strings are fixed; only the station and reader IDs vary per
				// installation.
				@Override
				public String GetUserData() {
					return "CSCS GoSmart User";
				}
				
				@Override
				public String GetStationID() {
					return stationId;
				}
				
				@Override
				public String GetServiceDescription() {
					return "GoSmart Service Station";
				}
				
				@Override
				public String GetReaderID() {
					return readerId;
				}
				
				@Override
				public String GetReaderDescription() {
					return "CSCS GoSmart Reader";
				}
			});
		} catch (Exception ex)
		{
			events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, true, false, new CardException("DoHeartbeat when requesting a render pack: see inner exception.", ex))));			
		}
	}
	
	/**
	 * Ends with an error result if the heartbeat failed or the service reports it is down.
	 * Otherwise it asks the host for render data changed since the stored LastUpdated, for the
	 * pack's scheme, and passes the response to mergeRenderData.
	 */
	private void onRenderHeartbeat(final IRenderDataEvents events, final RenderPack renderPack, final ISyncHost host, IAsyncTaskResult<IDoHeartbeatResponse> asyncTaskResult)
	{
		try
		{
			// Rethrowing the heartbeat error routes it into the single catch below, which reports
			// it as a render data error.
			if (asyncTaskResult.getError() != null)
				throw asyncTaskResult.getError();
			
			IDoHeartbeatResponse result = asyncTaskResult.getResult();
			if (!result.GetServiceIsUp())
				throw new Exception("Service is currently unavailable");
			
			if (!result.GetIsValidApiKey())
			{
				// An invalid API key is currently ignored
			}
			
			RenderData existingRenderData = new RenderData();
			if (renderPack.RenderData != null)
			{
				try
				{
					existingRenderData = SerializationUtils.deserialize(renderPack.RenderData);
				} catch (Exception ex)
				{
					existingRenderData = new RenderData();
				}
			}
			
			// A final copy is needed because the anonymous params class reads it when the host
			// asks, after this method has returned.
			final RenderData existingRenderData2 = existingRenderData;
			
			host.GetRenderData(new IGetRenderDataEvents() {
				
				@Override
				public void onProgressUpdate(ITaskProgress... progress) {
					events.onProgressUpdate(progress);
				}
				
				@Override
				public void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> asyncTaskResult) {
					// A host error is reported directly, with the pack returned unchanged.
					if (asyncTaskResult.getError() != null)
					{
						events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, true, false, new CardException(asyncTaskResult.getError()))));
					} else
					{
						IGetRenderDataResponse result = asyncTaskResult.getResult();
						mergeRenderData(events, renderPack, result);
					}
				}
			}, new IGetRenderDataParams() {
				
				@Override
				public Date GetLastUpdated() {
					// Parsed only when the host asks. A pack with no stored data gives the
					// LastUpdated of a freshly built RenderData.
					return DateParser.parseDate(existingRenderData2.LastUpdated);
				}
				
				@Override
				public String GetCardSchemeName() {
					return renderPack.SchemaName;
				}

				@Override
				public String GetPlatform() {
					return "Android";
				}
			});
			
		} catch (Exception ex)
		{
			events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, true, false, new CardException("Get render data error: see inner exception.", ex))));						
		}
	}
	
	/**
	 * Common tail of the sync paths. It reads the card through ReadCard and combines CardData and
	 * Metadata with the sync flags and any sync error into one SyncCardResult. A failed read
	 * replaces the whole result with the read error, so any sync error passed in is not reported
	 * in that case.
	 */
	private void readCardAndReport(final ISyncCardEvents events, final Intent intent, final ISyncHost host, final IMetadata metadata, final SmartCardSession session, final boolean syncAttempted, final boolean syncSuccess, final CardException cardException)
	{
		ReadCardTaskParams rctp = new ReadCardTaskParams(intent, metadata, session);

		ReadCard(new ReadCardTask.IReadCardTaskEvents() {
			
			@Override
			public void onProgressUpdate(ITaskProgress... progress) {
				events.onProgressUpdate(progress);				
			}
			
			@Override
			public void onPostExecute(AsyncTaskResult<ReadCardTaskResult> asyncTaskResult) {
				if (asyncTaskResult.getError() != null)
				{
					events.onPostExecute(new AsyncTaskResult<SyncCardResult>(asyncTaskResult.getError()));
				} else
				{
					ReadCardTaskResult cardResult = asyncTaskResult.getResult();
					
					SyncCardResult syncCardResult = new SyncCardResult();
					syncCardResult.SyncException = cardException;
					syncCardResult.CardData = cardResult.CardData;
					syncCardResult.Metadata = cardResult.Metadata;
					syncCardResult.SyncSuccess = syncSuccess;
					syncCardResult.SyncAttempted = syncAttempted;
					
					events.onPostExecute(new AsyncTaskResult<SyncCardResult>(syncCardResult));
				}
			}
		}, rctp);
	}
	
	/**
	 * Drives the command loop. While the host replies with continueSync true, the commands run on
	 * the card session and the list is posted back through ProcessCommandList, whose reply
	 * re-enters this method. For example, CardInserted returns two commands with continueSync
	 * true, and ProcessCommandList then returns false: the card is processed once and read with
	 * success set. Any error, including a failing card command, ends the loop and still reads the
	 * card, flagged as attempted but unsuccessful.
	 */
	private void onSyncResponse(final ISyncCardEvents events, final Intent intent, final ISyncHost host, final IMetadata metadata, IAsyncTaskResult<ISyncResponse> asyncTaskResult, final SmartCardSession session)
	{		
		try
		{
			if (asyncTaskResult.getError() != null)
				throw asyncTaskResult.getError();
			
			ISyncResponse result = asyncTaskResult.getResult();
			
			final boolean continueSync = result.GetContinueSync();
			final List<Message> commands = result.GetCommands();
			
			if (continueSync)
			{
				//Process the commands on the card, then post the command list back to the host
				MessageProcessor.processMessages(commands, session);
				
				host.ProcessCommandList(new ISyncEvents() {
					
					@Override
					public void onProgressUpdate(ITaskProgress... progress) {
						events.onProgressUpdate(progress);
					}
					
					@Override
					public void onPostExecute(IAsyncTaskResult<ISyncResponse> asyncTaskResult) {
						events.onProgressUpdate(new TaskProgress("Commands received from ProcessCommandList"));
						onSyncResponse(events, intent, host, metadata, asyncTaskResult, session);
					}
				}, new IProcessCommandListParams() {

					@Override
					public String StationID() {
						return stationId;
					}

					@Override
					public List<Message> GetCommands() {
						// The same Message list that was just passed to processMessages is
						// returned to the host.
						return commands;
					}

					@Override
					public String CardReaderID() {
						return readerId;
					}
				});
				
			} else
			{
				readCardAndReport(events, intent, host, metadata, session, true, true, null);
			}
			
		} catch (Exception ex)
		{
			readCardAndReport(events, intent, host, metadata, session, true, false, new CardException("SyncResponseReceived error when syncing a card: see inner exception.", ex));
		}
	}
	
	/**
	 * Opens the NFC session before the heartbeat result is checked, so the final card read on the
	 * failure path can still use it. On success it connects if needed, resets the card and reads
	 * its info, then reports the card to the host. The host's reply starts the command loop in
	 * onSyncResponse.
	 */
	private void onCardHeartbeat(final ISyncCardEvents events, final Intent intent, final ISyncHost host, final IMetadata metadata, IAsyncTaskResult<IDoHeartbeatResponse> asyncTaskResult)
	{
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		final IsoDep isoTag = IsoDep.get(tag);
		final SmartCardSession session = new SmartCardSession(isoTag);
		
		try
		{
			if (asyncTaskResult.getError() != null)
				throw asyncTaskResult.getError();
			
			IDoHeartbeatResponse result = asyncTaskResult.getResult();
			if (!result.GetServiceIsUp())
				throw new Exception("Service is currently unavailable.");
			
			if (!result.GetIsValidApiKey())
			{
				// An invalid API key is currently ignored
			}
			
			if (!session.checkConnected())
				session.connect();
			
			// These run before CardInserted so that the serial number and historical bytes are
			// available when the params below read them from the session.
			session.resetCard();
			session.readCardInfo();
			
			host.CardInserted(new ISyncEvents() {
				
				@Override
				public void onProgressUpdate(ITaskProgress... progress) {
					events.onProgressUpdate(progress);
				}
				
				@Override
				public void onPostExecute(IAsyncTaskResult<ISyncResponse> asyncTaskResult) {
					events.onProgressUpdate(new TaskProgress("Commands received from CardInserted"));
					onSyncResponse(events, intent, host, metadata, asyncTaskResult, session);
				}
			}, new ICardInsertedParams() {
				
				@Override
				public String GetCardSerialNo() {
					return session.getSerialNumber();
				}
				
				@Override
				public String GetCardATR() {
					// The ATR sent here is the hex form of the session's historical bytes over
					// their full length.
					return HexConverter.toHex(session.getHistoricalBytes(), session.getHistoricalBytes().length);
				}
				
				@Override
				public String CardReaderID() {
					return readerId;
				}
				
				@Override
				public String StationID() {
					return stationId;
				}
			});
		} catch (Exception ex)
		{
			readCardAndReport(events, intent, host, metadata, session, true, false, new CardException("DoHeartbeatComplete error when syncing a card: see inner exception.", ex));
		}
	}
	
	/**
	 * The active network counts as available when it is CONNECTED or CONNECTING. No active
	 * network, or any other state, gives false. The host's reachability is not checked.
	 */
	private static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    boolean isConnected = false;
	    if (activeNetworkInfo != null)
	    {
	    	NetworkInfo.State networkState = activeNetworkInfo.getState();
	    
		    if (networkState == NetworkInfo.State.CONNECTED || 
		        networkState == NetworkInfo.State.CONNECTING)
		        isConnected = true;
			}

	    return isConnected;
	}
	
	/**
	 * A synchronous probe. It connects and resets the card, then tries to select each non-null
	 * applet in the given order and keeps those that select. If the reset returns false, nothing
	 * is tried and the list is empty; any exception stops the probing. The session is returned in
	 * every case, connected or not.
	 */
	public AnalyseCardTaskResult AnalyseCard(AnalyseCardTaskParams analyseCardTaskParams)
	{
		Tag tag = analyseCardTaskParams.Intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoTag = IsoDep.get(tag);
		final SmartCardSession session = new SmartCardSession(isoTag);
		
		List<Section> validApplets = new ArrayList<Section>();
		
		try
		{
			if (!session.checkConnected())
				session.connect();
			
			if (session.resetCard())
			{
				//Success
				for (Section applet : analyseCardTaskParams.Applets)
				{
					if (applet != null && session.selectApplet(applet))
						validApplets.add(applet);
				}
			}
		} catch (Exception ex)
		{
			// Applets found so far are still returned
		}
		
		return new AnalyseCardTaskResult(session, validApplets);
	}
	
	/**
	 * The asynchronous wrappers start a new task on each call and deliver results through the
	 * given events. The Synchronous variants run the matching task from the sync package and
	 * return its result directly to the caller.
	 */
	public void InitCard(InitCardTask.IInitCardTaskEvents events, InitCardTaskParams params)
	{
		new InitCardTask(events).execute(params);
	}
	
	public InitCardTaskResult InitCardSynchronous(InitCardTaskParams params)
	{
		return new rpl.android.smartcard.api.sync.InitCardTask().execute(params);
	}
	
	public void ReadCard(ReadCardTask.IReadCardTaskEvents events, ReadCardTaskParams params)
	{
		new ReadCardTask(events).execute(params);
	}
	
	public void ReadCardByBluetoothLE()
	{
		// Not implemented.
	}
	
	/**
	 * The QR task is given the context as well as the events.
	 */
	public void ReadCardByQRCode(ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents events, ReadCardByQRCodeTaskParams params)
	{
		new ReadCardByQRCodeTask(context, events).execute(params);
	}
	
	public ReadCardTaskResult ReadCardSynchronous(ReadCardTaskParams params)
	{
		return new rpl.android.smartcard.api.sync.ReadCardTask().execute(params);
	}
	
	public void RenderCard(RenderCardTask.IRenderCardTaskEvents events, RenderCardTaskParams params)
	{
		new RenderCardTask(events, context).execute(params);
	}
	
	public RenderCardTaskResult RenderCardSynchronous(RenderCardTaskParams params)
	{
		return new rpl.android.smartcard.api.sync.RenderCardTask(context).execute(params);
	}
	
	/**
	 * Resolves a render pack, then either reports it at once or, when checkRemoteRenderCache is
	 * true, refreshes it from the host through a heartbeat and GetRenderData. A null pack or a
	 * blank scheme name falls back to the CSCS scheme.
	 */
	public void RenderData(final IRenderDataEvents events, RenderPack renderPack, Boolean checkRemoteRenderCache, ISyncHost syncHost)
	{		
		try
		{
			if (renderPack == null)
				renderPack = new RenderPack("CSCS", null);
			
			if (StringUtils.isBlank(renderPack.SchemaName))
				renderPack.SchemaName = "CSCS";
			
			if (renderPack.RenderData == null)
			{
				try
				{
					// The resource name is raw/ plus the lowercased scheme plus renderpack; for
					// example, scheme CSCS gives raw/cscsrenderpack. A missing resource yields
					// identifier 0, and opening it throws.
					int id = context.getResources().getIdentifier("raw/" 
							+ renderPack.SchemaName.toLowerCase() + "renderpack", 
							null, context.getPackageName());
					
					InputStream inputStream = context.getResources().openRawResource(id);
					
					// Fall back to the render pack bundled as a raw JSON resource
					renderPack.RenderData = SerializationUtils.serialize(new GsonBuilder().create().fromJson(new JsonReader(new InputStreamReader(inputStream, "UTF-8")), RenderData.class));
				} catch (Exception ex)
				{
					// The failure is swallowed only when the host will be asked, since the remote
					// path can still supply data. Otherwise it is reported as an error below.
					if (!checkRemoteRenderCache)
						throw ex;
				}
			}
			
			// The remote path reports from the host callbacks, so this method can return before
			// events.onPostExecute is called.
			if (checkRemoteRenderCache)
			{
				fetchHeartbeatForRenderData(events, renderPack, syncHost);
			} else
			{
				events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(renderPack, false, false, null)));
			}
			
		} catch (Exception ex)
		{
			// This error result carries no pack, unlike the errors raised on the remote path.
			events.onPostExecute(new AsyncTaskResult<RenderDataResult>(new CardException("RenderData error when requesting the render pack: see inner exception.", ex)));			
		}
	}
	
	/**
	 * An overload based on a task with its own params and events types, separate from the callback
	 * chain above.
	 */
	public void RenderData(RenderDataTask.IRenderDataTaskEvents events, RenderDataTaskParams params)
	{
		new RenderDataTask(events, context).execute(params);
	}
	
	public RenderDataTaskResult RenderDataSynchronous(RenderDataTaskParams params)
	{
		return new rpl.android.smartcard.api.sync.RenderDataTask(context).execute(params);
	}

	/**
	 * A full sync with no prior status check. It requires a network, then runs the heartbeat,
	 * card-inserted, the command loop and a final card read. If the network check or the heartbeat
	 * call throws, the card read is attempted with a null session and the error is attached to the
	 * result.
	 */
	public void SyncCard(final ISyncCardEvents events, final Intent intent, final ISyncHost host, final IMetadata metadata)
	{		
		try
		{
			if (!isNetworkAvailable(context))
				throw new Exception("Unable to synchronise your card - please try again later");
			
			host.DoHeartbeat(new IDoHeartbeatEvents() {
				
				@Override
				public void onProgressUpdate(ITaskProgress... progress) {
					events.onProgressUpdate(progress);
				}
				
				@Override
				public void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> asyncTaskResult) {
					events.onProgressUpdate(new TaskProgress("DoHeartbeat complete"));
					onCardHeartbeat(events, intent, host, metadata, asyncTaskResult);
				}
			}, new IDoHeartbeatParams() {
				
				@Override
				public String GetUserData() {
					return "CSCS GoSmart User";
				}
				
				@Override
				public String GetStationID() {
					return stationId;
				}
				
				@Override
				public String GetServiceDescription() {
					return "GoSmart Service Station";
				}
				
				@Override
				public String GetReaderID() {
					return readerId;
				}
				
				@Override
				public String GetReaderDescription() {
					return "CSCS GoSmart Reader";
				}
			});
		} catch (Exception ex)
		{
			readCardAndReport(events, intent, host, metadata, null, true, false, new CardException("DoHeartbeat error when syncing a card: see inner exception.", ex));
		}
	}
	
	/**
	 * Reads the card quickly, then asks the host whether a sync is needed, sending the serial, the
	 * ATR and the two data-store responses. Only then does it send CardInserted and enter the
	 * command loop. When no sync is needed, or the quick read, the network check or the status
	 * call fails, the card is read with syncAttempted false. No heartbeat is made on this path.
	 */
	public void SyncCardWithCheck(final ISyncCardEvents events, final Intent intent, final ISyncHost host, final IMetadata metadata)
	{
		try
		{
			final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			final IsoDep isoTag = IsoDep.get(tag);
			// One session is shared by the quick read, CardInserted and the final read, so the
			// card is not reopened between steps.
			final SmartCardSession session = new SmartCardSession(isoTag);
			
			QuickReadTaskParams quickReadTaskParams = new QuickReadTaskParams(intent, metadata, session);
			new QuickReadTask(new QuickReadTask.IQuickReadCardTaskEvents() {

				@Override
				public void onProgressUpdate(ITaskProgress... progress) {
					events.onProgressUpdate(progress);
				}

				@Override
				public void onPostExecute(final AsyncTaskResult<QuickReadTaskResult> result) 
				{
					// Without a quick-read result the status params below would have nothing to
					// send, so the host is not contacted.
					if (result == null || result.getResult() == null)
					{
						readCardAndReport(events, intent, host, metadata, session, false, false, new CardException(new Exception("Unable to read the card status - please try again")));
						return;
					}
					
					if (!isNetworkAvailable(context))
					{
						readCardAndReport(events, intent, host, metadata, session, false, false, new CardException(new Exception("Unable to synchronise your card - please try again later")));
						return;
					}
					
					host.CheckSyncStatus(new ICheckSyncStatusEvents() {
						
						@Override
						public void onProgressUpdate(ITaskProgress... progress) {
							events.onProgressUpdate(progress);
						}
						
						@Override
						public void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> asyncTaskResult) {
							if (asyncTaskResult.getError() != null)
							{
								readCardAndReport(events, intent, host, metadata, session, false, false, new CardException(asyncTaskResult.getError()));
							} else
							{
								ICheckSyncStatusResponse response = asyncTaskResult.getResult();
								// Once CardInserted replies, onSyncResponse reports SyncAttempted
								// as true, unlike the other branches here.
								if (response.GetSyncRequired())
								{
									host.CardInserted(new ISyncEvents() {
										
										@Override
										public void onProgressUpdate(ITaskProgress... progress) {
											events.onProgressUpdate(progress);
										}
										
										@Override
										public void onPostExecute(IAsyncTaskResult<ISyncResponse> asyncTaskResult) {
											events.onProgressUpdate(new TaskProgress("Commands received from CardInserted"));
											onSyncResponse(events, intent, host, metadata, asyncTaskResult, session);
										}
									}, new ICardInsertedParams() {
										
										@Override
										public String GetCardSerialNo() {
											return session.getSerialNumber();
										}
										
										@Override
										public String GetCardATR() {
											return HexConverter.toHex(session.getHistoricalBytes(), session.getHistoricalBytes().length);
										}
										
										@Override
										public String CardReaderID() {
											return readerId;
										}
										
										@Override
										public String StationID() {
											return stationId;
										}
									});
								} else
								{
									readCardAndReport(events, intent, host, metadata, session, false, false, null);
								}
							}
						}
					}, new ICheckSyncStatusParams() {
						
						@Override
						public String GetStationID() {
							return stationId;
						}
						
						// DataStores index 1 is sent as DS2 and index 0 as DS1. For example, a
						// 10-byte stored response is sent as its first 8 bytes in Base64.
						@Override
						public String GetDS2CheckSumCommandRX() {
							// Response bytes without the trailing two status bytes
							return Base64.encodeToString(Arrays.copyOfRange(result.getResult().DataStores.get(1).data, 0, result.getResult().DataStores.get(1).data.length - 2), Base64.DEFAULT);
						}
						
						@Override
						public String GetDS1CheckSumCommandRX() {
							// Response bytes without the trailing two status bytes
							return Base64.encodeToString(Arrays.copyOfRange(result.getResult().DataStores.get(0).data, 0, (result.getResult().DataStores.get(0).data.length - 2)), Base64.DEFAULT);
						}
						
						@Override
						public String GetCardSerialNo() {
							return result.getResult().Serial;
						}
						
						@Override
						public String GetCardReaderID() {
							return readerId;
						}
						
						@Override
						public String GetCardATR() {
							// Unlike the CardInserted params, this ATR comes from the quick-read
							// result rather than from the session's historical bytes.
							return HexConverter.toHex(result.getResult().ATR, result.getResult().ATR.length);
						}
					});
				}
			}).execute(new QuickReadTaskParams[] { quickReadTaskParams } );
			
		} catch (Exception ex)
		{
			// Only errors thrown while creating the session or starting the quick read are caught
			// here, and they produce an error result with no card data.
			events.onPostExecute(new AsyncTaskResult<SyncCardResult>(new CardException("Error checking card status:", ex)));
		}
	}
}
