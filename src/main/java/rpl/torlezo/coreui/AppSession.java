/*
 * Holds state shared across the app. Static fields keep the login flag, the site, project, zone
 * and competence choices, the supervisor id, the API token, card ATRs and the current swipe. An
 * instance list holds the current team's swipe events, and add and remove save it to preferences
 * on every change. Network changes arrive through showStatus: a connected status starts uploading
 * swipes not yet uploaded, and any other status cancels running tasks. Either way the status is
 * then passed to registered listeners. When an upload succeeds, onMessage starts a cache refresh,
 * and the refresh's own message clears it.
 */
package rpl.torlezo.coreui;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.FatigueQuestions;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.SwipeEventListItem;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.util.ConnectivityReceiver;
import rpl.torlezo.util.FileLogger;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.StatusCallback;
import rpl.torlezo.web.async.RefreshCacheTask;
import rpl.torlezo.web.async.UploadSwipeTask;

public class AppSession extends Application implements StatusCallback, MessageListener {
	
	private static Boolean loggedIn = false;
	private static String siteId = null;
	public static String logTag;
	private static String siteName = null;
	public static boolean nfcEnabled;
	private static String projectId = null;
	private static String zoneId = null;
	private static String competenceId = null;
	private static String competenceExpiryDate = null;
	private static String projectName = null;
	private static String zoneName = null;
	public static NetworkRailDatabaseAdapter database = null;
	private static String supervisorId = null;
	private static String apiToken = null;
	/**
	 * Kept by reference exactly as passed to setCardAtrs.
	 */
	private static ArrayList<byte[]> cardAtrs;
	private static SwipeEvent currentSwipeEvent;
	/**
	 * Non-null only while an upload is in progress; startUpload checks it so that a second upload
	 * never starts alongside the first.
	 */
	private UploadSwipeTask uploadTask;
	/**
	 * Non-null while a refresh is in progress; onMessage sets it back to null when the
	 * "RefreshCacheTask" message arrives, so a later refresh can start.
	 */
	private RefreshCacheTask refreshTask;
	private List<SwipeEvent> swipeEvents = new ArrayList<SwipeEvent>();
	/**
	 * Listeners keyed by name; each gets every status passed to showStatus.
	 */
	private HashMap<String,StatusCallback> listeners = new HashMap<String,StatusCallback>();
	private ConnectivityReceiver networkReceiver;
	private ConnectivityManager connectivityManager;
	
	/**
	 * Reads the current static site id, so setSiteId must be called first to get that site's
	 * competences.
	 */
	public static ArrayList<SiteCompetence> loadSiteCompetences(NetworkRailDatabaseAdapter db){
		return db.GetSiteCompetences(getSiteId());
	}
	
	public static SwipeEvent getCurrentSwipeEvent(){
		return currentSwipeEvent;
	}
	
	/**
	 * Assumes every adapter item is a CompetenceItem. It selects the first position whose value
	 * equals the given one. If nothing matches, or the adapter is empty, the selection stays as it
	 * was.
	 */
	public static void selectSpinnerItem(Spinner spnr, String value){
		ArrayAdapter adapter = (ArrayAdapter)spnr.getAdapter();
    	for (int position = 0; position < adapter.getCount(); position++) {
    		CompetenceItem item = (CompetenceItem)adapter.getItem(position);
    	    if(item.value.equals(value)) {
    	        spnr.setSelection(position);
    	        break;
    	    }
    	}
	}

	public static void setLoggedIn(Boolean login){
		loggedIn = login;
	}
	
	/**
	 * Writes only when error logging is enabled. Any exception from the logger is swallowed, so a
	 * logging failure never reaches the caller.
	 */
	public static void logError(String action, String text){
		try{
			if(AppPreferences.errorLoggingEnabled) FileLogger.log(logTag, action, text, FileLogger.LogLevel.ERROR);
		}catch(Exception e){
		}
	}
	
	public static void setCardAtrs(ArrayList<byte[]> atrs){
		cardAtrs = atrs;
	}
	
	public static void setCurrentSwipeEvent(SwipeEvent swipeEvent){
		currentSwipeEvent = swipeEvent;
	}
	
	public static String getProjectId(){
		return projectId;
	}
	
	public static ArrayList<ZoneCompetence> loadZoneCompetences(NetworkRailDatabaseAdapter db){
		return db.GetZoneCompetences(getZoneId());
	}
	
	
	
	/**
	 * Like logError, but gated by the info-logging setting and written at INFORMATION level.
	 */
	public static void logInfo(String action, String text){
		try{
			if(AppPreferences.isInfoLoggingEnabled()) FileLogger.log(logTag, action, text, FileLogger.LogLevel.INFORMATION);
		}catch(Exception e){
		}
	}
	
	public static String getZoneId(){
		return zoneId;
	}
	
	public static ArrayList<ProjectCompetence> loadProjectCompetences(NetworkRailDatabaseAdapter db){
		return db.GetProjectCompetences(getProjectId());
	}
	
	public static String getSiteId(){
		return siteId;
	}
	
	public static void setProjectId(String id){
		projectId = id;
	}
	
	public static String getCompetenceId(){
		return competenceId;
	}
	
	public static void setZoneId(String id){
		zoneId = id;
	}
	
	public static String getCompetenceExpiryDate(){
		return competenceExpiryDate;
	}
	
	public static void setSiteId(String id){
		siteId = id;
	}
	
	public static String getSiteName(){
		return siteName;
	}
	
	public static void setCompetenceId(String id){
		competenceId = id;
	}
	
	public static String getProjectName(){
		return projectName;
	}
	
	public static void setCompetenceExpiryDate(String expiryDate){
		competenceExpiryDate = expiryDate;
	}
	
	public static String getZoneName(){
		return zoneName;
	}
	
	public static void setSiteName(String name){
		siteName = name;
	}
	
	public static Boolean getLoggedIn(){
		return loggedIn;
	}
	
	public static void setProjectName(String name){
		projectName = name;
	}
	
	public static ArrayList<byte[]> getCardAtrs(){
		return cardAtrs;
	}
	
	public static void setZoneName(String name){
		zoneName = name;
	}
	
	public static void setSupervisorId(String id){supervisorId = id;}
	
	public static String getSupervisorId(){return supervisorId;}
	
	public static void setApiToken(String token){apiToken = token;}
	
	public static String getApiToken(){return apiToken;}
	
	/**
	 * Listens for both Wi-Fi state and connectivity broadcasts. The receiver is kept in a field so
	 * onTerminate can unregister the same instance.
	 */
	private void registerNetworkReceiver(){
		networkReceiver = new ConnectivityReceiver();
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		ifilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, ifilter);
	}
	
	private void unregisterNetworkReceiver(){unregisterReceiver(networkReceiver);}
	
	/**
	 * Loads the id of each swipe not yet uploaded, then each full event. It hands them to the task
	 * with the token, server URL and reader id, and runs the task with a single empty-string
	 * argument.
	 */
	private void startUpload(){
		if(uploadTask == null){
			ArrayList<String> ids = database.ListNotUpoadedSwipeEvents();
			ArrayList<SwipeEvent> events = new ArrayList<SwipeEvent>();
			for(String id : ids) events.add(database.LoadSwipeEvent(id));
			uploadTask = new UploadSwipeTask(this, getApiToken(), AppPreferences.getCurrentUrl(this),	events, database, AppPreferences.getReaderId(this));
			uploadTask.execute(new String[] { "" });
		}
	}

	@Override
	public void showStatus(String status) {
		// The strings must match exactly, leading space included. Any other status cancels both
		// tasks and clears their references, so a later connected status can start a fresh upload.
		if(status.equals(" Mobile data enabled") || status.equals(" Wifi connected")){
			startUpload();
		}else{
			if(uploadTask != null){uploadTask.cancel(true); uploadTask = null;}
			if(refreshTask != null){refreshTask.cancel(true); refreshTask = null;}
		}
		
		// Listeners are notified after the tasks have been started or cancelled.
		for(String key : listeners.keySet()) listeners.get(key).showStatus(status);
	}

	/**
	 * Serial numbers are compared ignoring case and dashes, so "AB-12" matches "ab12". Only the
	 * first match is changed. Unlike addOrUpdateSwipeEvent, this does not save the team to
	 * preferences.
	 */
	public void updateTravelTimes(String serialNumber, int depHours, int depMins, int retHours, int retMins) {
		int i = 0;
		for(SwipeEvent se : swipeEvents){
			if(se.Card != null && se.Card.SerialNumber.toLowerCase().replace("-", "").equals(serialNumber.toLowerCase().replace("-", ""))){
				se.TravelTimeFromPlaceOfRestHours = depHours;
				se.TravelTimeFromPlaceOfRestMinutes = depMins;
				se.TravelTimeToPlaceOfRestHours = retHours;
				se.TravelTimeToPlaceOfRestMinutes = retMins;
				swipeEvents.set(i, se);
				break;
			}
			i++;
		}
	}
	
	/**
	 * Copies the four travel-time fields from the first event whose card serial matches, ignoring
	 * case and dashes. If none matches, a newly built FatigueQuestions is returned as constructed.
	 */
	public FatigueQuestions getFatigueQuestions(String serialNumber){
		int i = 0;
		FatigueQuestions score = new FatigueQuestions();
		for(SwipeEvent se : swipeEvents){
			if(se.Card != null && se.Card.SerialNumber.toLowerCase().replace("-", "").equals(serialNumber.toLowerCase().replace("-", ""))){
				score.TravelTimeFromPlaceOfRestHours = se.TravelTimeFromPlaceOfRestHours;
				score.TravelTimeFromPlaceOfRestMinutes = se.TravelTimeFromPlaceOfRestMinutes;
				score.TravelTimeToPlaceOfRestHours = se.TravelTimeToPlaceOfRestHours;
				score.TravelTimeToPlaceOfRestMinutes = se.TravelTimeToPlaceOfRestMinutes;
				break;
			}
			i++;
		}
		return score;
	}

	/**
	 * If the key is already registered, the first listener stays and the new one is ignored.
	 */
	public void addListener(String key, StatusCallback listener) {
		if(!listeners.containsKey(key)) listeners.put(key, listener);
	}
	
	public void removeListener(String key){if(listeners.containsKey(key)) listeners.remove(key);}
	
	public List<SwipeEvent> getSwipeEvents(){return swipeEvents;}
	
	public void setSwipeEvents(List<SwipeEvent> events){swipeEvents = events;}

	/**
	 * After a successful upload, the count is logged and the upload reference cleared. A refresh
	 * then starts if none is running, with the stored cipher password as its argument.
	 */
	@Override
	public void onMessage(String message) {
		if(message.equals("UploadSwipeTask")){
			if(uploadTask != null && uploadTask.Exception == null){
				AppSession.logInfo(uploadTask.SwipesUploadedCount + " Swipes Uploaded Successfully", null);
				uploadTask = null;
				if(refreshTask == null){
					refreshTask = new RefreshCacheTask(this, getApiToken(), AppPreferences.getCurrentUrl(this), 
					AppPreferences.getLastUpdatedOffset(), AppPreferences.getSwipeMaxAge(), database, AppPreferences.getProductName(this));
					refreshTask.execute(new String[] {AppPreferences.getCipherPassword(this)});
				}
			}else{AppSession.logError("Error uploading swipes", uploadTask.Exception.getMessage()); uploadTask = null;}
		}
		if(message.equals("RefreshCacheTask")){
			refreshTask = null;
		}
	}
	
	/**
	 * Replaces the in-memory team with the one saved in preferences, and records which controller
	 * now owns it.
	 */
	public void restoreSavedTeam(String controllerSerialNumber){
		setSwipeEvents(AppPreferences.getCurrentTeam(this));
		AppPreferences.setCurrentControllerSerialNumber(this, controllerSerialNumber);
	}
	
	/**
	 * Starts an empty team for the given controller. The saved team in preferences is not
	 * overwritten until the next add or remove.
	 */
	public void resetSwipes(String controllerSerialNumber){
		setSwipeEvents(new ArrayList<SwipeEvent>());
		AppPreferences.setCurrentControllerSerialNumber(this, controllerSerialNumber);
	}
	
	/**
	 * When both events have a card, they match if the serial numbers are equal ignoring case and
	 * dashes. Otherwise, when both have a visitor pass, they match on the pass number. The first
	 * match is replaced in place, keeping its position; if there is none, the event is appended.
	 * The whole list is saved after every call.
	 */
	public void addOrUpdateSwipeEvent(SwipeEvent se){
		boolean updated = false;
		int i = 0;
		for(SwipeEvent e : swipeEvents){
			if(e.Card != null && se.Card != null){
				if(e.Card.SerialNumber.toLowerCase().replace("-", "").equals(se.Card.SerialNumber.toLowerCase().replace("-", ""))){
					swipeEvents.set(i, se);
					updated = true;
					break;
				}
			}else if(e.VP != null && se.VP != null){
				if(e.VP.VisitorPassNumber == se.VP.VisitorPassNumber){
					swipeEvents.set(i, se);
					updated = true;
					break;
				}
			}
			i++;
		}
		if(!updated){swipeEvents.add(se);}
		AppPreferences.setCurrentTeam(this, swipeEvents);
	}
	
	/**
	 * Uses the same matching as addOrUpdateSwipeEvent. The break straight after remove is needed
	 * because going on with the for-each after changing the list would throw
	 * ConcurrentModificationException. The list is saved even when nothing was removed.
	 */
	public void removeSwipeEvent(SwipeEvent se){
		for(SwipeEvent e : swipeEvents){
			if(e.Card != null && se.Card != null){
				if(e.Card.SerialNumber.toLowerCase().replace("-", "").equals(se.Card.SerialNumber.toLowerCase().replace("-", ""))){
					swipeEvents.remove(e);
					break;
				}
			}else if(e.VP != null && se.VP != null){
				if(e.VP.VisitorPassNumber == se.VP.VisitorPassNumber){
					swipeEvents.remove(e);
					break;
				}
			}
		}
		AppPreferences.setCurrentTeam(this, swipeEvents);
	}
	
	/**
	 * Builds one display row per swipe event. Card fields are filled first; if a visitor pass is
	 * also present, its name, number and photo replace the card's. Project, zone and competence
	 * names are looked up only when their ids are non-empty, but the site name is always looked
	 * up.
	 */
	public ArrayList<SwipeEventListItem> getSwipeEventListItems(){
		ArrayList<SwipeEventListItem> rows = new ArrayList<SwipeEventListItem>();
		for(SwipeEvent se : swipeEvents){
			SwipeEventListItem item = new SwipeEventListItem();
			item.SwipeEventID = se.SwipeID;
			if(se.Card != null) {
				item.CardID = se.Card.CardID;
				item.setRender(se.Card.Photo);
				item.Name = se.Card.Firstname + " " + se.Card.Surname;
				item.SentinelNo = se.Card.SentinelNumber;
				item.CardType = se.Card.CardType;
			}
			if(se.VP != null){
				item.VPID = se.VP.VisitorPassID;
				item.Name = se.VP.Firstname + " " + se.VP.Surname;
				item.SentinelNo = se.VP.VisitorPassNumber + "";
				item.setRender(se.VP.Photo);
			}
			item.SponsorName = se.SponsorName;
			item.SwipeConfirmed = se.SwipeConfirmed;
			item.SwipeMethod = se.SwipeMethod;
			item.SwipeTime = se.SwipeTime;
			item.SwipeType = se.SwipeType;
			item.LoadedFromCache = se.LoadedFromCache;
			item.UploadedToServer = se.UpLoadedToServer;
			if (se.ProjectID != null && !se.ProjectID.equals(""))
				item.ProjectName = database.GetProject(se.ProjectID).Name;
		
			item.SiteName = database.GetSiteName(se.SiteCode).Name;
		
			if (se.ZoneCode != null && !se.ZoneCode.equals(""))item.ZoneName = database.GetZoneName(se.ZoneCode).Name;
						
			if (se.CompetenceID != null && !se.CompetenceID.equals(""))
				item.CompetenceName = database.GetAwardableComp(se.CompetenceID).Name;
		
			rows.add(item);
		}
		return rows;
	}
	
	/**
	 * Fetches the ConnectivityManager once and caches it. Returns false when there is no active
	 * network, and true when the active network is connected or connecting.
	 */
	public boolean isNetworkAvailable() {
		if(connectivityManager == null) connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	@Override
    public void onCreate() {
        // The receiver is registered before the parent's onCreate, so network broadcasts reach
        // showStatus from app start.
        registerNetworkReceiver();
        super.onCreate();
    }
	
	@Override
	public void onTerminate() {
		// Unregisters the receiver that onCreate registered.
		unregisterNetworkReceiver();
		super.onTerminate();
	}
}
