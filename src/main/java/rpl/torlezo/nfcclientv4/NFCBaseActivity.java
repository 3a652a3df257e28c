/*
 * Base for the screens that read cards, holding the session, the database adapter, the card
 * handler and the last task of each kind for subclasses to read. Card input arrives through
 * onNewIntent for an IsoDep tag and through onActivityResult for the QR scanner and the manual
 * lookup. Each path starts an async task with this activity as its listener. The create*SwipeEvent
 * helpers all end in saveSwipeEvent, which stamps and stores the swipe. onCreate must run before
 * any lookup because it sets session and database, and the token-expired receiver is registered
 * only between onResume and onPause.
 */
package rpl.torlezo.nfcclientv4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;

import java.util.UUID;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.ManualLookupActivity;
import rpl.torlezo.coreui.NfcActivity;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.AwardableComp;
import rpl.torlezo.model.CompanyName;
import rpl.torlezo.model.CompetenceName;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.ProjectName;
import rpl.torlezo.model.ProjectSite;
import rpl.torlezo.model.ScheduledComp;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.SiteName;
import rpl.torlezo.model.SiteZone;
import rpl.torlezo.model.SupervisorData;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.VisitorPass;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.model.ZoneName;
import rpl.torlezo.qrlibrary.ZBarScannerActivity;
import rpl.torlezo.smartcard.NRSmartCardHandler;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.GetCardDataByQRTask;
import rpl.torlezo.web.async.GetLatestCardDataByCardNumberTask;
import rpl.torlezo.web.async.GetSupervisorDataTask;
import rpl.torlezo.web.async.LoadCardFromCacheTask;
import rpl.torlezo.web.async.ReadSmartcardTask;
import rpl.torlezo.web.async.VisitorPassLookupTask;

/**
 * Card-reading pipeline shared by the screens that take a card: an NFC tag, a scanned QR code or a
 * manual lookup starts a task, and the task reports back through onMessage. Subclasses call
 * super.onMessage first and then read the finished task from its field.
 */
public class NFCBaseActivity extends NfcActivity implements MessageListener
{
    /** Request codes: the QR scanner, and the manual lookup (which returns "sentinelNo"). */
    protected static final int SCAN_REQUEST = 0;
    protected static final int MANUAL_LOOKUP_REQUEST = 2;

    /**
     * Set by subclasses. logInSupervisor and updateSwipeSponsors read it, and logInSupervisor
     * dereferences it and its Card without a check, so both must be set before it is called.
     */
    protected SwipeEvent currentSwipe;
    protected AppSession session;
    protected NetworkRailDatabaseAdapter database;
    protected NRSmartCardHandler smartCardHandler;
    /**
     * Set by subclasses and passed negated to ReadSmartcardTask in onNewIntent.
     */
    protected boolean forceRead;

    /**
     * Each field keeps only the most recent task of its kind, so a subclass's onMessage reads
     * Result or Exception from the task that just reported. Starting a new lookup replaces the
     * field.
     */
    protected ReadSmartcardTask readSmartcardTask;
    protected LoadCardFromCacheTask cardFromCacheTask;
    protected VisitorPassLookupTask visitorPassTask;
    protected GetCardDataByQRTask cardByQRTask;
    protected GetLatestCardDataByCardNumberTask cardByNumberTask;
    protected GetSupervisorDataTask supervisorDataTask;

    /**
     * OK in the "Security Token Expired" dialog leaves the card swiper through the start-up
     * screen, which authenticates again.
     */
    private BroadcastReceiver tokenExpiredReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent restart = new Intent(context, StartUpActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a screen
            // that still holds the expired token.
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restart);
            finish();
        }
    };

    protected boolean isNfcEnabled()
    {
        // getDefaultAdapter returns null on devices without NFC, which counts here as disabled.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        return adapter != null && adapter.isEnabled();
    }

    protected void startScan()
    {
        Intent intent = new Intent(this, ZBarScannerActivity.class);
        // QR codes only, as in ConfigureAppActivity
        intent.putExtra("SCAN_MODES", new int[]{64});
        startActivityForResult(intent, SCAN_REQUEST);
    }

    protected void openManualLookup()
    {
        startActivityForResult(new Intent(this, ManualLookupActivity.class), MANUAL_LOOKUP_REQUEST);
    }

    /**
     * A visitor pass code starts with "TVP". Other codes are card QR codes, looked up on the
     * server when online and in the card cache when offline.
     */
    private void lookupQRCode(String code)
    {
        showProgressDialog(true, "Processing QR Code", 0);

        // Upper-casing makes the prefix test case-insensitive, so "tvp..." is also treated as a
        // visitor pass. Visitor passes go to the server whatever the network state.
        if (code.toUpperCase().startsWith("TVP")) {
            visitorPassTask = new VisitorPassLookupTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this));
            visitorPassTask.execute(code);
        }
        else if (session.isNetworkAvailable()) {
            cardByQRTask = new GetCardDataByQRTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this));
            cardByQRTask.execute(code);
        }
        else {
            // Offline QR lookups resolve against the local card cache through the shared database
            // adapter.
            cardFromCacheTask = new LoadCardFromCacheTask(this, database);
            cardFromCacheTask.execute(code);
        }
    }

    private void lookupCardNumber(String cardNumber)
    {
        showProgressDialog(true, "Processing Card Number", 0);
        cardByNumberTask = new GetLatestCardDataByCardNumberTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this));
        // The flag is set before execute so the task sees it when it runs. Manual lookups always
        // go to the server, with no offline fallback.
        cardByNumberTask.FromManualLookup = true;
        cardByNumberTask.execute(cardNumber);
    }

    /**
     * The supervisor's card has been identified: starts the download of the supervisor's projects,
     * sites, zones and competences, reported as "GetSupervisorData" (also when it fails).
     */
    protected void loadSupervisorData(String method, String id, byte[] serial)
    {
        // method and id are used only for this log entry.
        AppSession.logInfo("Authenticate " + method, id);
        supervisorDataTask = new GetSupervisorDataTask(this, AppSession.getApiToken(), AppPreferences.getCurrentUrl(this));
        // The card serial is sent as hex over its full length. serial must not be null, or
        // serial.length throws.
        supervisorDataTask.execute(HexCodec.toHexString(serial, serial.length));
    }

    /**
     * Logs in the supervisor whose swipe is currentSwipe and turns on logInfo; the card's number
     * keys the supervisor's saved selections and pending competences.
     */
    protected void logInSupervisor()
    {
        AppSession.setLoggedIn(true);
        AppSession.setSupervisorId(currentSwipe.Card.SentinelNumber);
        AppPreferences.setInfoLoggingEnabled(true);
    }

    protected boolean hasSponsor()
    {
        // Each link of the chain is checked, so a missing swipe, a missing card or a card with no
        // sponsor all give false.
        return currentSwipe != null && currentSwipe.Card != null && currentSwipe.Card.hasPrimarySponsor();
    }

    /**
     * Stores the card's primary sponsor on the current swipe; false when the card has none.
     */
    protected boolean updateSwipeSponsors()
    {
        if (!hasSponsor())
            return false;
        currentSwipe.SponsorName = currentSwipe.Card.getPrimarySponsor();
        // The stored row is found by SwipeID, so it stays in step with the in-memory swipe.
        database.UpdateSwipeSponsors(currentSwipe.SwipeID, currentSwipe.SponsorName);
        return true;
    }

    protected SentinelCard createSentinelCard(String serialNumber, String xml, String cscsXml, byte[] photo, String competences, String cscsCompetences)
    {
        // The name tables are read from the database on every call, so a new card resolves its
        // codes against the most recently stored supervisor data.
        return new SentinelCard(serialNumber, xml, cscsXml, photo, competences, cscsCompetences,
                database.GetSiteNames(), database.GetProjectNames(), database.GetCompanyNames(), database.GetZoneNames(),
                database.GetCompetenceNames(), database.GetCompetenceGroupNames(), AppPreferences.getProductName(this));
    }

    /**
     * Swipe for a card taken from the cache.
     */
    protected SwipeEvent createSwipeEvent(SentinelCard card, String method, String type, String batchId, String controllerSerial,
            String projectId, String siteCode, String zoneCode, String competenceId, String competenceExpiry, boolean confirmed, String result)
    {
        SwipeEvent swipe = new SwipeEvent();
        swipe.Card = card;
        // Only this path marks the swipe as loaded from cache. Passing time null makes it take the
        // current time.
        swipe.LoadedFromCache = true;
        return saveSwipeEvent(swipe, null, method, type, batchId, controllerSerial, projectId, siteCode, zoneCode, competenceId, competenceExpiry, confirmed, result);
    }

    /**
     * Swipe for a card just read; with card null it is built from the card data.
     */
    protected SwipeEvent createSwipeEventWithCard(SentinelCard card, String serialNumber, String xml, String cscsXml, byte[] photo,
            String competences, String cscsCompetences, String method, String qrCode, String type, String batchId, Long time,
            String controllerSerial, String projectId, String siteCode, String zoneCode, String competenceId, String competenceExpiry,
            boolean confirmed, String result)
    {
        SwipeEvent swipe = new SwipeEvent();
        swipe.Card = card != null ? card : createSentinelCard(serialNumber, xml, cscsXml, photo, competences, cscsCompetences);
        // A null qrCode leaves the card's QRCode as it is.
        if (qrCode != null)
            swipe.Card.QRCode = qrCode;
        return saveSwipeEvent(swipe, time, method, type, batchId, controllerSerial, projectId, siteCode, zoneCode, competenceId, competenceExpiry, confirmed, result);
    }

    /**
     * confirmed is unboxed when it is passed to saveSwipeEvent, so it must not be null. The swipe
     * has no Card, so saveSwipeEvent assigns no card id or sponsor.
     */
    protected SwipeEvent createVisitorSwipeEvent(VisitorPass pass, String method, String type, Boolean confirmed, String result, String batchId,
            String controllerSerial, String projectId, String siteCode, String zoneCode, String competenceId, String competenceExpiry)
    {
        SwipeEvent swipe = new SwipeEvent();
        swipe.VP = pass;
        return saveSwipeEvent(swipe, null, method, type, batchId, controllerSerial, projectId, siteCode, zoneCode, competenceId, competenceExpiry, confirmed, result);
    }

    /**
     * Fills in the swipe and stores it, so the display screens can load it by SwipeID. Without a
     * time the swipe takes the current time. Each swipe gets its own card row.
     */
    private SwipeEvent saveSwipeEvent(SwipeEvent swipe, Long time, String method, String type, String batchId, String controllerSerial,
            String projectId, String siteCode, String zoneCode, String competenceId, String competenceExpiry, boolean confirmed, String result)
    {
        // An explicit time, such as one recorded on the card read, takes precedence; otherwise the
        // GMT timestamp at save time is used.
        swipe.SwipeTime = time != null ? time : DateUtils.getGmtTimestamp();
        swipe.SwipeMethod = method;
        swipe.SwipeType = type;
        swipe.BatchID = batchId;
        swipe.ControllerSerialNo = controllerSerial;
        swipe.ProjectID = projectId;
        swipe.SiteCode = siteCode;
        swipe.ZoneCode = zoneCode;
        swipe.CompetenceID = competenceId;
        swipe.CompetenceExpiryDate = competenceExpiry;
        swipe.SwipeConfirmed = confirmed;
        swipe.SwipeResult = result;
        if (swipe.Card != null) {
            // Any earlier CardID is overwritten, so a card object reused for a second swipe gets a
            // new id.
            swipe.Card.CardID = UUID.randomUUID().toString();
            swipe.SponsorName = swipe.Card.getPrimarySponsor();
        }
        // Insertion comes after every field is set, so the stored row matches the returned object.
        database.InsertSwipeEvent(swipe);
        return swipe;
    }

    /**
     * Replaces the stored projects, sites, zones, names and competences with the downloaded ones.
     */
    private void storeSupervisorData(SupervisorData data)
    {
        // Deletion is keyed by the downloaded data. Projects are cleared for each supervisor id in
        // the download, and sites and competences for each downloaded project id. Rows for
        // projects or sites not in the download are left untouched.
        if (data.Projects != null)
            for (Project p : data.Projects) {
                database.DeleteAllProjects(p.SupervisorID);
                database.DeleteAllProjectSites(p.ProjectID);
                database.DeleteAllProjectCompetences(p.ProjectID);
            }
        if (data.ProjectSites != null)
            for (ProjectSite s : data.ProjectSites) {
                database.DeleteAllSiteZones(s.SiteCode, true);
                database.DeleteAllSiteCompetences(s.SiteCode);
            }
        // These tables are cleared unconditionally, even when the download carries no entries for
        // them, which leaves them empty.
        database.DeleteAllProjectNames();
        database.DeleteAllCompanyNames();
        database.DeleteAllSiteNames();
        database.DeleteAllZoneNames();
        database.DeleteAllCompetenceNames();
        database.DeleteAllScheduledComps();
        database.DeleteAllAwardableComps();

        // All deletes run before any insert. Otherwise a later DeleteAllProjects for a supervisor
        // id would remove projects inserted earlier in the same pass.
        if (data.Projects != null) for (Project p : data.Projects) database.Insert_Project(p);
        if (data.ProjectSites != null) for (ProjectSite s : data.ProjectSites) database.Insert_ProjectSite(s);
        if (data.SiteZones != null) for (SiteZone z : data.SiteZones) database.Insert_SiteZone(z);
        if (data.ProjectCompetences != null) for (ProjectCompetence c : data.ProjectCompetences) database.Insert_ProjectCompetence(c);
        if (data.SiteCompetences != null) for (SiteCompetence c : data.SiteCompetences) database.Insert_SiteCompetence(c);
        if (data.ZoneCompetences != null) for (ZoneCompetence c : data.ZoneCompetences) database.Insert_ZoneCompetence(c);
        if (data.ProjectNames != null) for (ProjectName n : data.ProjectNames) database.Insert_ProjectName(n);
        if (data.CompanyNames != null) for (CompanyName n : data.CompanyNames) database.Insert_CompanyName(n);
        if (data.SiteNames != null) for (SiteName n : data.SiteNames) database.Insert_SiteName(n);
        if (data.ZoneNames != null) for (ZoneName n : data.ZoneNames) database.Insert_ZoneName(n);
        if (data.CompetenceNames != null) for (CompetenceName n : data.CompetenceNames) database.Insert_CompetenceName(n);
        if (data.AwardableComps != null) for (AwardableComp c : data.AwardableComps) database.Insert_AwardableComp(c);
        if (data.ScheduledComps != null) for (ScheduledComp c : data.ScheduledComps) database.Insert_ScheduledComp(c);
    }

    @Override
    public void onMessage(String message)
    {
        // Data is stored only when the task finished without an exception and with a result; a
        // failed download leaves the stored data unchanged. Subclasses call super first, so the
        // data is in place before they act on the message.
        if (message.equals("GetSupervisorData") && supervisorDataTask != null
                && supervisorDataTask.Exception == null && supervisorDataTask.Result != null)
            storeSupervisorData(supervisorDataTask.Result);
    }

    /**
     * A tag delivered by the foreground dispatch is read with the TorleZo applet ids from the
     * preferences; the read reports "ReadSmartCardTask".
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Intents without a tag, or with a tag that does not support IsoDep, are ignored without
        // showing the progress dialog.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null)
            return;

        // A new handler is created for each tap, so smartCardHandler always refers to the most
        // recent tag.
        smartCardHandler = new NRSmartCardHandler(isoDep, false, AppPreferences.getProductName(this));
        smartCardHandler.setTorleZoAIDs(AppPreferences.getTorleZoAid(this), AppPreferences.getTorleZoForCscsAid(this));

        showProgressDialog(true, "Reading Smartcard", 0);
        readSmartcardTask = new ReadSmartcardTask(this, null, null, database, !forceRead, 0, AppPreferences.getProductName(this));
        readSmartcardTask.execute(smartCardHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan or lookup, or a result without data, starts nothing.
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == SCAN_REQUEST)
            lookupQRCode(data.getStringExtra("SCAN_RESULT"));
        else if (requestCode == MANUAL_LOOKUP_REQUEST)
            lookupCardNumber(data.getStringExtra("sentinelNo"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be AppSession.
        session = (AppSession) getApplicationContext();
        // The adapter is read from a static field on AppSession, so every screen shares the same
        // instance.
        database = AppSession.database;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // PresentCardActivity clears session after each read
        session = (AppSession) getApplicationContext();

        // Listens for the "TokenExpiredAction" broadcast only while this screen is in the
        // foreground.
        IntentFilter filter = new IntentFilter("TokenExpiredAction");
        // RECEIVER_NOT_EXPORTED, available from API 33, stops other apps' broadcasts from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(tokenExpiredReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(tokenExpiredReceiver, filter);
    }

    @Override
    protected void onPause()
    {
        // Unregistering mirrors the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(tokenExpiredReceiver);
        super.onPause();
    }
}
