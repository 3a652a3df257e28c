/*
 * Gives the smart-card sync layer the endpoints and task launchers for one sync service. Every URL
 * is the constructor's base URL plus a fixed path. Each operation creates a fresh task from the
 * cscs metadata package with the caller's handler, the matching URL and the auth key, then starts
 * it with the given parameters. CanSyncCard decides from the card's serial text whether the card
 * belongs to this host.
 */
package rpl.torlezo.web.async;

import org.apache.commons.lang3.StringUtils;

import rpl.android.util.HexConverter;
import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncHost;
import rpl.android.smartcard.metadata.cscs.CSCSDoHeartbeatTask;
import rpl.android.smartcard.metadata.cscs.CSCSGetRenderDataTask;
import rpl.android.smartcard.metadata.cscs.CSCSProcessCommandListTask;

/**
 * Sync host for SkillGuard cards: the same tasks as CSCSSyncHost, at the sync service's URLs. The
 * sync-status call does nothing (no endpoint).
 */
public class SkillGuardSyncHost implements ISyncHost {

	/**
	 * The base URL is joined directly to paths that start with "/", so it should not end with a
	 * slash, or the URL will contain "//".
	 */
	private String baseUrl;
	private String authKey;
	
	@Override
	public String CardInsertedURL() {
		return baseUrl + "/Card/CardInserted";
	}

	@Override
	public String DoHeartbeatURL() {
		return baseUrl + "/General/DoHeartbeat";
	}

	@Override
	public String GetCheckSyncStatusURL() {
		// Returns null, as SOAPUrl and GetBrandingURL do, so callers must handle a missing URL.
		return null;
	}

	@Override
	public String GetRenderDataURL() {
		return baseUrl + "/Data/GetCardRenderData";
	}

	@Override
	public void CardInserted(ISyncEvents handler,
			ICardInsertedParams cardInsertedParams) {
		// A new task is created for every call, so calls can overlap and no task object is reused.
		new rpl.android.smartcard.metadata.cscs.CSCSCardInsertedTask(handler, CardInsertedURL(), authKey).execute(cardInsertedParams);
	}

	@Override
	public void DoHeartbeat(IDoHeartbeatEvents handler,
			IDoHeartbeatParams doHeartbeatParams) {
		CSCSDoHeartbeatTask doHeartbeatTask = new CSCSDoHeartbeatTask(
				handler,
				DoHeartbeatURL(),
				authKey);
		
		doHeartbeatTask.execute(doHeartbeatParams);
	}

	@Override
	public void CheckSyncStatus(ICheckSyncStatusEvents handler,
			ICheckSyncStatusParams checkSyncStatusParams) {
	}

	@Override
	public void ProcessCommandList(ISyncEvents handler,
			IProcessCommandListParams processCommandListParams) {
		// Command lists go to the ProcessResponse URL returned by ProcessCommandListResponseURL;
		// there is no separate URL for sending command lists.
		new CSCSProcessCommandListTask(handler, ProcessCommandListResponseURL(), authKey).execute(processCommandListParams);
	}

	@Override
	public void GetRenderData(
			IGetRenderDataEvents handler,
			IGetRenderDataParams getRenderDataParams) {
		CSCSGetRenderDataTask cscsGetRenderDataTask = new CSCSGetRenderDataTask(
				handler,
				GetRenderDataURL(),
				authKey);
		
		cscsGetRenderDataTask.execute(getRenderDataParams);	
	}

	@Override
	public String ProcessCommandListResponseURL() {
		return baseUrl + "/Card/ProcessResponse";
	}

	@Override
	public boolean CanSyncCard(byte[] mifareSerialNumber) {
    	// The serial bytes are turned into text by a round trip through HexConverter; a null array
    	// throws when its length is read.
    	String serialText = HexConverter.fromHex(HexConverter.toHex(mifareSerialNumber, mifareSerialNumber.length));
    	// isNotEmpty guards the text first. Only a serial whose text contains "ssg2", in any case, can be
    	// synced.
    	if (StringUtils.isNotEmpty(serialText))
		{
			return serialText.toLowerCase().contains("ssg2");
		}
    	else
    		return false;
	}
	
	/**
	 * Both values are kept as given and used by every URL and task this host builds.
	 */
	public SkillGuardSyncHost(String baseUrl, String authKey)
	{
		this.baseUrl = baseUrl;
		this.authKey = authKey;
	}

	@Override
	public String SOAPUrl() {
		return null;
	}

	@Override
	public String GetBrandingURL() {
		return null;
	}
}
