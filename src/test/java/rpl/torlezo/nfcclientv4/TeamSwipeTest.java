/*
 * Drives the app's main-menu flows end to end under Robolectric: team swipe in and out by card
 * tap, QR scan and visitor pass, refused swipes, an offline self swipe out, competence awards and
 * pending competences. Every test starts from the main menu of a logged-in supervisor, built in
 * the @Before method. Helpers then follow each started intent, build that screen and run its
 * queued tasks before the test acts on it. Outcomes are checked in the session's team list and in
 * the swipes the server received, counted from uploadedBefore so that uploads made during setup
 * are ignored.
 */
package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.AwardCompetencesActivity;
import rpl.torlezo.coreui.EvidencePreviewActivity;
import rpl.torlezo.coreui.ManualLookupActivity;
import rpl.torlezo.coreui.PendingCompetencesActivity;
import rpl.torlezo.coreui.SwipeCardDisplayActivity;
import rpl.torlezo.coreui.SwipeInActivity;
import rpl.torlezo.coreui.SwipeVPDisplayActivity;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.model.DenyReason;
import rpl.torlezo.model.SwipeEventListItem;
import standin.ShadowStandInIsoDep;
import standin.StandInCard;
import standin.StandInServer;

/** From the main menu: team swipe in and out, award a competence, pending competences. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class TeamSwipeTest {
    /**
     * Serial the server must receive in SerialNumber for the worker's swipes, whether the worker
     * card is tapped or its QR code is scanned.
     */
    private static final String WORKER_SERIAL = "47905100000000000000002000020001";

    private StandInServer server;
    private MainMenuActivity menu;
    /**
     * Number of server uploads already present once setup has finished; uploads() skips that many
     * entries.
     */
    private int uploadedBefore;

    @Before
    public void loginSupervisor() {
        // Order matters here: permissions and external storage come first, then the server and
        // login, and the menu is built only after the deny reasons are loaded.
        AppHost.grantPermissions();
        // as on a device, the public directories (DCIM) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        server = AppHost.server();
        Intent menuIntent = AppHost.loginSupervisor();
        // The deny dialog fills its spinner from database.List_DenyReasons, so the reasons must be
        // stored before any card screen opens.
        AppHost.loadDenyReasons();
        menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        // Finishes the work the menu queued on opening before the server's upload count is taken
        // as the baseline.
        AppHost.runTasks();
        uploadedBefore = server.uploadedSwipes().size();
    }

    @After
    public void removeCard() {
        // Tests insert a card with StandInCard.insert; removing it afterwards keeps the next test
        // from seeing a card already present.
        StandInCard.remove();
    }

    private Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity consumes the intent, so repeated calls walk through the starts in
        // order; on failure the assert message is the text AppHost.text reads from the screen,
        // which shows what appeared instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(AppHost.text(from), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen `from` has just started, as the user then sees it. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // setup() takes the screen through create, start and resume, and runTasks then completes
        // what it queued. A swipe-out card screen calls confirmSwipe inside onCreate, so it is
        // already finishing when this returns.
        T a = Robolectric.buildActivity(type, started(from, type)).setup().get();
        AppHost.runTasks();
        return a;
    }

    /** The team list reached from a main-menu tile through SwipeInActivity. */
    private ActivityController<SwipeListActivity> listFromMenu(int tile, boolean throughSwipeIn) {
        // With throughSwipeIn the tile opens SwipeInActivity, which must in turn start the list;
        // otherwise the tile must start the list itself.
        menu.findViewById(tile).performClick();
        Intent intent = throughSwipeIn ? started(next(menu, SwipeInActivity.class), SwipeListActivity.class) : started(menu, SwipeListActivity.class);
        // The controller is returned, not the activity, so that callers can drive the list's
        // lifecycle later.
        ActivityController<SwipeListActivity> list = Robolectric.buildActivity(SwipeListActivity.class, intent).setup();
        AppHost.runTasks();
        return list;
    }

    /** The list's Main menu button closes it. */
    private void backToMenu(ActivityController<SwipeListActivity> list) {
        // The Main menu button must finish the list; the controller then takes it to destroy so
        // that it is not left alive while the next list is opened.
        list.get().findViewById(R.id.btnMainMenu).performClick();
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
    }

    private void tap(SwipeListActivity list, StandInCard card) {
        // The card is inserted before the tap intent is delivered, since handling the intent reads
        // from the card present at that moment.
        StandInCard.insert(card);
        list.onNewIntent(StandInCard.tapIntent());
        AppHost.runTasks();
    }

    private void scan(Activity list, String code) {
        // The QR button starts a scan; AppHost.scanQr then returns the given code to the screen as
        // the scan result.
        list.findViewById(R.id.btnQRCode).performClick();
        AppHost.scanQr(list, code);
    }

    private void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        AppHost.runTasks();
    }

    /** The card or pass screen `from` started, its deny dialog open, sent to the background as Android saves it. */
    private void backgroundWithDenyDialog(Activity from, Class<? extends Activity> type) {
        // Opens the started screen, presses Deny to show its reason dialog, and then saves its
        // state as Android does when the app goes to the background.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started(from, type)).setup();
        AppHost.runTasks();
        click(screen.get(), R.id.btnDenySwipe);
        Bundle state = new Bundle();
        screen.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        // writeToParcel throws if any value in the saved state cannot be written, so the test
        // fails when the open dialog leaves such a value in the state.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    /** The swipes the server received during the test, "SwipeEvent" each. */
    private List<String> uploadedEvents() {
        // Each upload's "SwipeEvent" field holds the swipe type, for example "Swipe In" or "Access
        // Denied - Manual".
        List<String> out = new ArrayList<String>();
        for (JsonObject s : uploads())
            out.add(s.get("SwipeEvent").getAsString());
        return out;
    }

    private List<JsonObject> uploads() {
        List<JsonObject> all = server.uploadedSwipes();
        // subList gives a view of only the entries added after setup.
        return all.subList(uploadedBefore, all.size());
    }

    private int team() {
        // Size of the session's team: confirmSwipe adds a confirmed swipe in and removes a
        // confirmed swipe out.
        return ((AppSession) menu.getApplication()).getSwipeEvents().size();
    }

    @Test
    public void teamSwipesInByCardAndVisitorPassAndOutAgain() {
        // The Swipe In tile leads through SwipeInActivity to the team list for this batch.
        ActivityController<SwipeListActivity> start = listFromMenu(R.id.imgSwipeIn, true);
        SwipeListActivity list = start.get();
        // Tapping the worker card opens the card screen; its text lists the card's competences.
        tap(list, StandInCard.worker());
        SwipeCardDisplayActivity card = next(list, SwipeCardDisplayActivity.class);
        assertTrue(AppHost.text(card).contains("Personal Track Safety"));
        // Confirming stores the swipe, adds it to the team, uploads it, and closes the screen once
        // the upload reports back.
        click(card, R.id.btnConfirmSwipe);
        assertTrue(card.isFinishing());

        // Scanning a visitor pass code opens the pass screen instead of the card screen.
        scan(list, "TVP-300003");
        SwipeVPDisplayActivity pass = next(list, SwipeVPDisplayActivity.class);
        assertTrue(AppHost.text(pass).contains("Vera Visitor"));
        click(pass, R.id.btnConfirmSwipe);
        assertTrue(pass.isFinishing());
        // Pausing and resuming the list makes it reload its batch, which now holds both confirmed
        // swipes.
        start.pause().resume();
        ListAdapter batch = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, batch.getCount());
        // Newest first: the pass, confirmed second, is at position 0 and the worker's card at
        // position 1.
        assertEquals("Vera Visitor", ((SwipeEventListItem) batch.getItem(0)).Name);
        assertEquals("Ben Worker", ((SwipeEventListItem) batch.getItem(1)).Name);
        assertEquals(2, team());
        backToMenu(start);

        // Swipe Out tile: the worker's card is swiped out at once
        ActivityController<SwipeListActivity> out = listFromMenu(R.id.imgSwipeOut, true);
        tap(out.get(), StandInCard.worker());
        // Because this is a swipe out, the card screen hides Confirm and Deny and confirms in
        // onCreate, so it is finishing as soon as it opens; the team drops from 2 to 1.
        assertTrue(next(out.get(), SwipeCardDisplayActivity.class).isFinishing());
        assertEquals(1, team());
        backToMenu(out);

        // Current Team tile: swipe out all of the site, after the fatigue warning
        SwipeListActivity current = listFromMenu(R.id.imgSwipeIn, false).get();
        // Swipe out all of the site first shows an alert, and pressing its positive button goes
        // ahead and swipes out the one remaining team member.
        current.findViewById(R.id.btnSwipeOutAllSite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runTasks();
        assertEquals(0, team());
        // Upload order follows the test: the two swipes in, the worker's swipe out, then the pass
        // removed by swipe out all as "Visitor Team Swipe Out".
        assertEquals(List.of("Swipe In", "Visitor Swipe In", "Swipe Out", "Visitor Team Swipe Out"), uploadedEvents());
        // Index 2 is the worker's swipe out, which must still carry the card's serial.
        assertEquals(WORKER_SERIAL, uploads().get(2).get("SerialNumber").getAsString());
        assertEquals("VP-300003", uploads().get(3).get("VisitorPassID").getAsString());
    }

    @Test
    public void refusedSwipesAreDeniedAndUploaded() {
        SwipeListActivity list = listFromMenu(R.id.imgSwipeIn, true).get();
        // Forgotten card opens ManualLookupActivity for a result; returning sentinelNo "200003"
        // gives the list a card to look up.
        list.findViewById(R.id.btnForgottenCard).performClick();
        Intent lookup = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ManualLookupActivity.class.getName(), lookup.getComponent().getClassName());
        shadowOf(list).receiveResult(lookup, Activity.RESULT_OK, new Intent().putExtra("sentinelNo", "200003"));
        AppHost.runTasks();
        SwipeCardDisplayActivity expired = next(list, SwipeCardDisplayActivity.class);
        // That card comes back with error info, so the screen shows "Card Expired", hides Confirm
        // and relabels Deny as OK.
        assertTrue(AppHost.text(expired).contains("Card Expired"));
        assertEquals(View.GONE, expired.findViewById(R.id.btnConfirmSwipe).getVisibility());
        // OK denies as a system denial, using the auto deny reason id the screen was given.
        click(expired, R.id.btnDenySwipe);

        scan(list, "QR-WRK-200002");
        SwipeCardDisplayActivity worker = next(list, SwipeCardDisplayActivity.class);
        // With no error info, Deny opens the reason dialog under the tag "reasonsdialog" instead
        // of denying at once.
        click(worker, R.id.btnDenySwipe);
        View dialog = ((DialogFragment) worker.getSupportFragmentManager().findFragmentByTag("reasonsdialog")).getView();
        Spinner reasons = dialog.findViewById(R.id.spnReasons);
        // The spinner holds DenyReason objects; the loop selects the one described as "No PPE".
        for (int i = 0; i < reasons.getCount(); i++)
            if (((DenyReason) reasons.getItemAtPosition(i)).ReasonDescription.equals("No PPE"))
                reasons.setSelection(i);
        AppHost.runTasks();
        // Yes passes the picked reason back through showStatus, which calls deny as a manual
        // denial and then dismisses the dialog.
        dialog.findViewById(R.id.btnYes).performClick();
        AppHost.runTasks();

        assertTrue(worker.isFinishing());
        // Denied swipes never join the team, so it stays empty.
        assertEquals(0, team());
        assertEquals(List.of("Access Denied - System", "Access Denied - Manual"), uploadedEvents());
        JsonObject system = uploads().get(0), manual = uploads().get(1);
        // A system denial carries the reason id given to the screen and uploads SwipeOutcome
        // false.
        assertEquals("750AFA76-427D-4639-B424-F9E67102BE21", system.get("DenyReasonID").getAsString());
        assertFalse(system.get("SwipeOutcome").getAsBoolean());
        // The manual denial carries the id of the reason picked in the spinner.
        assertEquals("3C6E0B8A-1D2F-4E5A-9B7C-000000000002", manual.get("DenyReasonID").getAsString());
        assertEquals(WORKER_SERIAL, manual.get("SerialNumber").getAsString());

        // the app goes to the background while a deny dialog is open
        scan(list, "QR-WRK-200002");
        // Both the card screen and the pass screen must save their state with the deny dialog open
        // without failing.
        backgroundWithDenyDialog(list, SwipeCardDisplayActivity.class);
        scan(list, "TVP-300003");
        backgroundWithDenyDialog(list, SwipeVPDisplayActivity.class);
    }

    @Test
    public void selfSwiperOpeningSwipeOutOfflineIsSwipedOutAtOnce() {
        // The current user's card is marked as able to self swipe, and the device is taken
        // offline, before the Swipe Out tile is used.
        AppSession.getCurrentSwipeEvent().Card.CanSelfSwipe = true;
        AppHost.online(false);
        // Baseline of swipes stored locally but not yet uploaded.
        int stored = AppSession.database.ListNotUpoadedSwipeEvents().size();
        SwipeListActivity list = listFromMenu(R.id.imgSwipeOut, true).get();
        // Offline, the list stays open, and exactly one new swipe typed "Self Swipe Out" is left
        // waiting for upload.
        assertFalse(list.isFinishing());
        List<String> notUploaded = AppSession.database.ListNotUpoadedSwipeEvents();
        assertEquals(stored + 1, notUploaded.size());
        assertTrue(notUploaded.stream().anyMatch(id -> "Self Swipe Out".equals(AppSession.database.LoadSwipeEvent(id).SwipeType)));
    }

    @Test
    public void competenceAwardRidesOnTheNextSwipes() throws Exception {
        menu.findViewById(R.id.imgAwardCompetences).performClick();
        AwardCompetencesActivity award = next(menu, AwardCompetencesActivity.class);
        // Choosing the "CAT-HEALTH" category shows the expiry date field.
        AppHost.choose(award, R.id.awardCompetenceCategorySpinner, "CAT-HEALTH");
        TextView expiry = award.findViewById(R.id.editExpiryDate);
        assertEquals(View.VISIBLE, expiry.getVisibility());
        // Proceeding with the expiry date empty is refused with "Expiry Date is invalid."; a valid
        // date then lets the flow continue.
        click(award, R.id.btnProceed);
        assertTrue(AppHost.text(award).contains("Expiry Date is invalid."));
        expiry.setText("31/12/2030");
        click(award, R.id.btnProceed);

        SwipeListActivity list = next(award, SwipeListActivity.class);
        // The list opened for an award is titled "Award Competence", and swipes confirmed in it
        // upload as awards.
        assertEquals("Award Competence", list.getTitle().toString());
        scan(list, "QR-WRK-200002");
        click(next(list, SwipeCardDisplayActivity.class), R.id.btnConfirmSwipe);

        // a visitor's award, with an evidence photo taken by the camera app
        scan(list, "TVP-300003");
        SwipeVPDisplayActivity pass = next(list, SwipeVPDisplayActivity.class);
        // Clearing earlier starts makes the next started-for-result intent the camera request.
        shadowOf(pass).clearNextStartedActivities();
        pass.findViewById(R.id.btnAddCertificate).performClick();
        Intent camera = shadowOf(pass).getNextStartedActivityForResult().intent;
        // The camera's output Uri has the content scheme, as from a FileProvider.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // the camera app writes the photo where the app's FileProvider puts that Uri
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), photo.getLastPathSegment());
        // A 400 by 300 bitmap saved as JPEG at quality 80 plays the camera's photo.
        try (OutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        // A camera app returns RESULT_OK with an empty intent, since the photo is already written
        // to the output Uri.
        shadowOf(pass).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(AppHost.text(pass).contains("Evidence added."));
        // Tapping the evidence image opens a preview that shows the photo.
        pass.findViewById(R.id.imageViewEvidence).performClick();
        EvidencePreviewActivity preview = next(pass, EvidencePreviewActivity.class);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.imageViewEvidence).getVisibility());
        // Award uploads the visitor swipe together with the photo as its Certificate.
        click(pass, R.id.btnAward);

        // Both awards carry the chosen competence id, and the card award also carries the expiry
        // date entered above.
        assertEquals(List.of("Award Competence", "Visitor Award Competence"), uploadedEvents());
        JsonObject card = uploads().get(0), visitor = uploads().get(1);
        assertEquals(WORKER_SERIAL, card.get("SerialNumber").getAsString());
        assertEquals("AC-FA", card.get("CompetenceID").getAsString());
        assertEquals("31/12/2030", card.get("CompetenceExpiryDate").getAsString());
        assertEquals("AC-FA", visitor.get("CompetenceID").getAsString());
        assertFalse(visitor.get("Certificate").getAsString().isEmpty());
        assertTrue(server.data().get("awardedCompetences").toString().contains("First Aid"));
    }

    @Test
    public void pendingCompetenceIsMarkedCompleteThenAwarded() {
        menu.findViewById(R.id.imgPendingCompetences).performClick();
        PendingCompetencesActivity pending = next(menu, PendingCompetencesActivity.class);
        // Each pending row shows the competence, the site and the due date on separate lines.
        assertTrue(AppHost.text(pending).contains("Site Induction\nDepot\nDue "));
        ListView rows = pending.findViewById(R.id.pendingCompsList);
        shadowOf(rows).performItemClick(0);
        // Delete marks the selected competence as complete and leaves the button enabled.
        click(pending, R.id.btnDelete);
        assertTrue(AppHost.text(pending).contains("Marked as Complete."));
        assertTrue(pending.findViewById(R.id.btnDelete).isEnabled());

        shadowOf(rows).performItemClick(0);
        // Awarding the same row opens a swipe list, and the tapped card's confirmation uploads a
        // single award.
        click(pending, R.id.btnAward);
        SwipeListActivity list = next(pending, SwipeListActivity.class);
        tap(list, StandInCard.worker());
        click(next(list, SwipeCardDisplayActivity.class), R.id.btnConfirmSwipe);

        assertEquals(List.of("Award Competence"), uploadedEvents());
        // The award carries the pending row's competence id and site code along with the worker's
        // serial.
        assertEquals("AC-IND", uploads().get(0).get("CompetenceID").getAsString());
        assertEquals("S1", uploads().get(0).get("SiteCode").getAsString());
        assertEquals(WORKER_SERIAL, uploads().get(0).get("SerialNumber").getAsString());
    }
}
