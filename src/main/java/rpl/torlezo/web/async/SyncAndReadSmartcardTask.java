package rpl.torlezo.web.async;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AnalyseCardTaskParams;
import rpl.android.smartcard.api.obj.AnalyseCardTaskResult;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.smartcard.metadata.cscs.CSCSMetadata;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;
import rpl.android.util.HexConverter;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.smartcard.SkillGuardMetadata;
import rpl.torlezo.smartcard.SmartCardException;
import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.MessageListener;

/**
 * This asynchronous task syncs the contactless smart card with the backend service. Once the
 * card has been synced and the data returned the task then reads the key card post
 * successful sync.
 */
public class SyncAndReadSmartcardTask extends AsyncTask<NRSmartCardHandler, String, String>
{
	public String	SerialNumber;
	public String	XMLData					= null;
	public String	CSCSXmlData				= null;
	public byte[]	PhotoData;
	public String	CompetenceData;
	public String	CSCSCompetenceData;
	public long		LastUpdatedDate;
	public Node 	ApiCardData;
	public Bitmap	Thumbnail;

	public static final String	TASKNAME	= "SyncAndReadSmartCardTask";
	private MessageListener		callback;
	private Context				context;
	private long				lastSyncTime;
	private boolean				forceSync;
	private String				skillGuardUri;
	private NetworkRailDatabaseAdapter				database;
	private String				userName;

	public SentinelCard			CardFromCache;
	public SmartCardException	Exception	= null;
	public SmartCardAPI _smartCardAPI;
	public Intent _intent;
	public String _cscsUri;
	public SkillGuardMetadata _skillGuardMetadata;
	public String _torleZoAID;
	public String _torleZoForCSCSAID;
	public String _skillGuardApiKey;
	public String _cscsApiKey;
	public String _skillGuardSessionKey;
	public String _skillGuardMacKey;

	private byte[] cscsAid = {(byte)0xa0,0x00,0x00,0x03,0x75,0x00,0x01,0x00,0x02,0x01};

	public SyncAndReadSmartcardTask(Context context, String userName, String skillGuardUri,
			String cscsUri, NetworkRailDatabaseAdapter database, boolean forceSync, long lastSyncTime,
			Intent intent, String torleZoAid, String torleZoForCSCSAid,
			SkillGuardMetadata skillGuardMetadata, String skillGuardApiKey,String cscsApiKey,
			String skillGuardSessionKey,String skillGuardMacKey)
	{
		super();
		// The context must implement MessageListener; otherwise this cast throws
		// ClassCastException when the task is constructed.
		this.callback = (MessageListener) context;
		this.context = context;
		this.forceSync = forceSync;
		this.database = database;
		this.skillGuardUri = skillGuardUri;
		this.lastSyncTime = lastSyncTime;
		this.userName = userName;
		_smartCardAPI = new SmartCardAPI(context);
		_intent = intent;
		_cscsUri = cscsUri;
		_skillGuardMetadata = skillGuardMetadata;
		_torleZoAID = torleZoAid;
		_torleZoForCSCSAID = torleZoForCSCSAid;
		_skillGuardApiKey = skillGuardApiKey;
		_cscsApiKey = cscsApiKey;
		_skillGuardSessionKey = skillGuardSessionKey;
		_skillGuardMacKey = skillGuardMacKey;
	}

	/**
	 * Returns the text between startTag and the next "</>" after it, or "" when startTag is
	 * absent. If the tag is found but no "</>" follows, substring gets -1 and throws. For example,
	 * "<Top>ab</>" with "<Top>" gives "ab".
	 */
	private String extractTagValue(String text, String startTag)
	{
		String result = "";
		int startPos = text.indexOf(startTag);
		if (startPos > -1)
		{
			int endPos = text.indexOf("</>", startPos);
			result = text.substring(startPos + startTag.length(), endPos);
		}
		return result;
	}

	/**
	 * The order and titles here matter: analyseAndSyncCard matches applets found on the card by
	 * these exact title strings. The CSCS entry uses the fixed cscsAid bytes, while the two
	 * SkillGuard entries are parsed from the configured hex AIDs.
	 */
	private List<Section> buildAppletList(){

		List<Section> sections = new ArrayList();

		Section cscsSection = new Section();
		cscsSection.title = "CSCS";
		cscsSection.aid = cscsAid;
		sections.add(cscsSection);

		Section torlezoSection = new Section();
		torlezoSection.title = "SkillGuard";
		torlezoSection.aid = HexCodec.hexToBytes(_torleZoAID);
		sections.add(torlezoSection);

		Section torlezoForCSCSSection = new Section();
		torlezoForCSCSSection.title = "SkillGuard for CSCS";
		torlezoForCSCSSection.aid = HexCodec.hexToBytes(_torleZoForCSCSAID);
		sections.add(torlezoForCSCSSection);

		return sections;
	}

	/**
	 * Expects a fixed tree shape: entry 0 of card.primaryApplet.xmlRecords holds the hex-encoded
	 * XML, entry 1 holds the competences, and the first of card.primaryApplet.imageRecords holds
	 * the photo. The CSCS fields are cleared so that data from an earlier CSCS read is not left
	 * alongside this card.
	 */
	private void storeSkillGuardCard(Node card){

		this.ApiCardData = card;
		this.SerialNumber = card.serialNumber;
		this.XMLData = HexConverter.fromHex(HexConverter.toSpacedHex(card.primaryApplet.xmlRecords.get(0).data).replace(" ", ""));
		this.PhotoData = card.primaryApplet.imageRecords.get(0).data;
		this.CompetenceData = HexConverter.fromHex(HexConverter.toSpacedHex(card.primaryApplet.xmlRecords.get(1).data).replace(" ", ""));
		this.CSCSXmlData = null;
		this.CSCSCompetenceData = null;

	}
	
	// Detects which applets the card carries and syncs it with the matching backend
	private void analyseAndSyncCard(NRSmartCardHandler handler){
		AnalyseCardTaskResult result = _smartCardAPI.AnalyseCard(new AnalyseCardTaskParams(_intent, buildAppletList()));
		List items = new ArrayList();
		if(result.Applets != null){
			for(Section s: result.Applets){
				items.add(s.title);
			}
		}

		String mode = null;
		if(items.contains("SkillGuard")){
			mode = "SkillGuard";
		}else if(items.contains("CSCS") && items.contains("SkillGuard for CSCS")){
			mode = "CSCS with SkillGuard";
		}

		if(mode != null){
			if(mode.equals("SkillGuard")){

				SmartCardAPI.ISyncCardEvents callbacks = new SmartCardAPI.ISyncCardEvents() {
					@Override
					public void onPostExecute(AsyncTaskResult<SyncCardResult> result) {
						// A failed sync sets Exception; the card data read after it is still
						// stored. On a read error the result fields keep their previous values.
						if(result.getError() == null){
							SyncCardResult syncResult = result.getResult();
							if(syncResult.SyncSuccess == false && syncResult.SyncException != null){
								Exception = new SmartCardException(syncResult.SyncException.getMessage(), syncResult.SyncException);
							}

							storeSkillGuardCard(syncResult.CardData);

							callback.onMessage(TASKNAME);

						} else {
							Exception = new SmartCardException(result.getError().getMessage(), result.getError());
							callback.onMessage(TASKNAME);
						}
					}

					@Override
					public void onProgressUpdate(ITaskProgress... values) {
					}
				};


				// The SkillGuard route authenticates with session and MAC keys decoded from hex,
				// next to the configured AID.
				_smartCardAPI.SyncCard(callbacks, _intent, new SkillGuardSyncHost(this.skillGuardUri,this._skillGuardApiKey), new SkillGuardMetadata(HexCodec.hexToBytes(_torleZoAID),HexCodec.hexToBytes(_skillGuardSessionKey),HexCodec.hexToBytes(_skillGuardMacKey)));
			}else if(mode.equals("CSCS with SkillGuard")){

				SmartCardAPI.ISyncCardEvents callbacks = new SmartCardAPI.ISyncCardEvents() {
					@Override
					public void onPostExecute(AsyncTaskResult<SyncCardResult> result) {
						if(result.getError() == null){
							SyncCardResult syncResult = result.getResult();
							if(syncResult.SyncSuccess == false && syncResult.SyncException != null){
								Exception = new SmartCardException(syncResult.SyncException.getMessage(), syncResult.SyncException);
							}

							storeCSCSCard(syncResult.CardData);
							callback.onMessage(TASKNAME);
						} else {
							Exception = new SmartCardException(result.getError().getMessage(), result.getError());
							callback.onMessage(TASKNAME);
						}
					}

					@Override
					public void onProgressUpdate(ITaskProgress... values) {
					}
				};

				_smartCardAPI.SyncCard(callbacks, _intent, new CSCSSyncHost(_cscsUri,_cscsApiKey), new CSCSMetadata(HexCodec.hexToBytes(_torleZoForCSCSAID)));
			}
		} else {
			Exception = new SmartCardException("Unable to Select SkillGuard or CSCS Applet");
			callback.onMessage(TASKNAME);
		}
	}

	/**
	 * Re-maps the CSCS record into the SkillGuard-style "<Tag>value</>" layout, using a fixed set
	 * of fields. RegNo becomes TorleZoNo, Initial becomes Firstname, and ExpiryDate becomes
	 * CSCSExpiryDate. Any tag that is missing yields an empty value instead of failing.
	 */
	private void storeCSCSCard(Node card){
		
		this.ApiCardData = card;
		this.SerialNumber = card.serialNumber;
		String hex = HexCodec.bytesToHex(card.primaryApplet.xmlRecords.get(0).data);
		// The spaces are stripped before decoding, because hexToString is given a plain run of hex
		// digits.
		String byteText = hex.replace(" ", "");
		String text = HexCodec.hexToString(byteText);
		this.PhotoData = card.primaryApplet.imageRecords.get(0).data;

		this.CSCSXmlData = "<TorleZoNo>"+ extractTagValue(text, "<RegNo>") + "</><Firstname>"+extractTagValue(text,"<Initial>")+
									"</><Surname>"+extractTagValue(text,"<Surname>")+
				  					"</><Colour>"+extractTagValue(text,"<Colour>")+
				  					"</><Title>"+extractTagValue(text,"<Title>")+
				  					"</><Top>"+extractTagValue(text,"<Top>")+
				  					"</><Bottom>"+extractTagValue(text,"<Bottom>")+
				  					"</><Foil>"+extractTagValue(text,"<Foil>")+
				  					"</><CSCSExpiryDate>"+extractTagValue(text,"<ExpiryDate>")+"</>";
		

		this.XMLData = HexConverter.fromHex(HexConverter.toSpacedHex(card.secondaryApplets.get(0).xmlRecords.get(0).data).replace(" ", ""));
		this.CompetenceData = null;

	}

	@Override
	protected String doInBackground(NRSmartCardHandler... params)
	{
		NRSmartCardHandler handler = params[0];
		analyseAndSyncCard(handler);
		return "Finished";
	}

}
