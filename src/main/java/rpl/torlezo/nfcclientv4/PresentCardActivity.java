/*
 * Runs the card-presenting screen, where a user starts by tapping an NFC smartcard or scanning a
 * QR code, then moves on to site and project selection or to a card display. Background work is
 * done by task objects held in inherited fields; when one finishes, onMessage receives its name
 * and reads the task's Exception and Result. A good read becomes a swipe event stored in
 * AppSession. That event drives the controller team choice in loadTeamForController, then the
 * supervisor login, then navigateAfterCardRead, which clears the task and swipe fields so the next
 * read starts fresh.
 */
package rpl.torlezo.nfcclientv4;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.SessionCardDisplayActivity;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.util.HexCodec;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.SerializableStatusCallback;

/**
 * Accepts task-completion messages through MessageListener. The SerializableStatusCallback hook,
 * showStatus, is left empty, so status text from that route is ignored.
 */
public class PresentCardActivity extends NFCBaseActivity implements SerializableStatusCallback, MessageListener {

    private Button qrCodeButton;
    private TextView promptText;
    private TextView orText;
    private ImageView progressSpinner;
    private ProgressBar progressBar;
    private ImageView validateLogoView;
    private ImageView customerLogoView;
    /**
     * Filled from the setSyncService intent extra in onCreate, which defaults to false. onResume
     * unboxes it, which works because Android always runs onCreate before onResume.
     */
    private Boolean syncServiceMode;



    // region Private methods

    private void navigateAfterCardRead(String message) {

        // Only this branch clears the session and task fields. A non-empty message opens the card
        // display and leaves all current state in place.
        if (message.equals("")) {

            // Only a valid card that is allowed to swipe goes on to site and project selection;
            // any other card is just displayed.
            if ((currentSwipe.Card.CanSwipeCards || currentSwipe.Card.CanSelfSwipe)
                    && !currentSwipe.Card.getIsCancelled()
                    && !currentSwipe.Card.getIsExpired()
                    && !currentSwipe.Card.getIsCSCSExpired()
                    && !currentSwipe.Card.getIsSuspended()
                    && currentSwipe.Card.hasPrimarySponsor()) {
                // The activity finishes here, so going back from site selection does not return to
                // this screen.
                Intent intent = new Intent(this, SelectSiteAndProjectActivity.class);
                intent.putExtra("frompresentcard", true);
                startActivity(intent);
                finish();
            }
            else {
                // This activity is not finished on this path, so returning lands here again and
                // onResume restores the prompt, spinner and logos.
                Intent intent = new Intent(this, SessionCardDisplayActivity.class);
                intent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
                startActivity(intent);
            }

            // clean everything up for next swipe
            session = null;
            // The swipe ID for the display was already read from AppSession on the line above.
            // Clearing currentSwipe here does not affect the event AppSession still holds.
            cardByQRTask = null;
            cardFromCacheTask = null;
            currentSwipe = null;
        }
        else {
            Intent intent = new Intent(this, SessionCardDisplayActivity.class);
            intent.putExtra("swipeid", AppSession.getCurrentSwipeEvent().SwipeID);
            startActivity(intent);
        }
    }



    /**
     * Turns every two hex characters into one byte; for example "0aff" gives {0x0A, (byte)0xFF},
     * where 255 is cast to -1. With an odd length the last character is dropped, and a non-hex
     * pair throws NumberFormatException.
     */
    private byte[] hexToBytes(String s) {
        byte[] arr = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; i++) {
            String bt = s.substring(i * 2, i * 2 + 2);
            byte value = (byte) Integer.parseInt(bt, 16);
            arr[i] = value;
        }
        return arr;
    }



    /**
     * Called only from onCreate, and only in the NFC phone version, so the warning appears once
     * per screen creation rather than on each resume.
     */
    private void warnIfNfcDisabled() {

        if (!isNfcEnabled()) {
            showMessageDialog(
                    getResources().getString(R.string.nfc_disabled_heading),
                    getResources().getString(R.string.nfc_disabled_message));
        }
    }



    /**
     * Precondition: currentSwipe must already be set. The serial numbers are compared after
     * upper-casing, so "ab12" and "AB12" match and the saved team is restored. A null on either
     * side counts as a change, and resetSwipes is then passed the swipe's serial, which may itself
     * be null.
     */
    private void loadTeamForController() {

        // If the card's controller hasn't changed keep the card session, otherwise reset the swipes
        if(currentSwipe.ControllerSerialNo == null || AppPreferences.getCurrentControllerSerialNumber(this) == null || !currentSwipe.ControllerSerialNo.toUpperCase().equals(AppPreferences.getCurrentControllerSerialNumber(this).toUpperCase())){
            ((AppSession) getApplication()).resetSwipes(currentSwipe.ControllerSerialNo);
        }
        else
        {
            ((AppSession) getApplication()).restoreSavedTeam(currentSwipe.ControllerSerialNo);
        }
    }

    // endregion



    // region Callbacks

    @Override
    public void showStatus(String s){}

    /**
     * Each message name is tested in turn against fixed strings. The base class sees the message
     * first through super.onMessage.
     */
    @Override
    public void onMessage(String messageData) {

        super.onMessage(messageData);

        // Supervisor data has arrived, and the code then navigates. navigateAfterCardRead reads
        // currentSwipe.Card, so this relies on a card-read branch below having set currentSwipe
        // first.
        if (messageData.equals("GetSupervisorData")) {
            promptText.setText("Getting " +
                    AppPreferences.getProjectLevelNamePlural(this) +
                    ", " +
                    AppPreferences.getSiteLevelNamePlural(this) + " and " +
                    "Competences from the server. Please wait, this may take " +
                    "a few minutes the first time.\n\n");
            progressSpinner.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (validateLogoView != null)
                validateLogoView.setVisibility(View.GONE);
            if (customerLogoView != null)
                customerLogoView.setVisibility(View.GONE);
            navigateAfterCardRead("");
            this.supervisorDataTask = null;
        }

        // Only hides progress and explains the visitor pass. No swipe is built and no navigation
        // happens.
        if (messageData.equals("VisitorPassLookupTask")) {

            showProgressDialog(false, "", 0);

            showMessageDialog(
                    getResources().getString(R.string.present_card_tvp_title),
                    getResources().getString(R.string.present_card_tvp_description));
        }

        if (messageData.equals("LoadCardFromCache")) {

            showProgressDialog(false, "", 0);

            // A task that ends without an exception can still return a null card, and that case
            // gets the same cache error dialog as a failure.
            if (cardFromCacheTask.Exception == null) {

                SentinelCard card = cardFromCacheTask.Result;
                // The task reference is dropped once its result is taken, so a repeated message
                // cannot reuse this card.
                cardFromCacheTask = null;

                if (card != null) {
                    currentSwipe = createSwipeEvent(card, "QR", "Card Read", null, card.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), null, null, true, null);
                    AppSession.setCurrentSwipeEvent(currentSwipe);

                    // This order matters. The swipe must be stored before loadTeamForController
                    // reads its controller serial, and this path navigates right away instead of
                    // waiting for a GetSupervisorData message.
                    loadTeamForController();
                    logInSupervisor();
                    navigateAfterCardRead("");
                }
                else {
                    showMessageDialog(
                            getResources().getString(R.string.cache_error_title),
                            getResources().getString(R.string.cache_error_message));
                }
            }
            else {

                // An expired token gets the exit dialog. Any other error from the cache task shows
                // the cache error dialog, and the task stays set.
                if ("Token Expired".equals(cardFromCacheTask.Exception.getMessage())) {

                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                }
                else {
                    showMessageDialog(
                            getResources().getString(R.string.cache_error_title),
                            getResources().getString(R.string.cache_error_message));
                }
            }
        }

        // QR code
        if (messageData.equals("GetCardDataByQR")) {

            showProgressDialog(false, "Processing QR Code", 0);

            // A non-null Result means the QR lookup succeeded, and the swipe is built from the
            // task's own fields, such as the serial, XML, photo and competences.
            if (cardByQRTask.Exception == null) {

                if (cardByQRTask.Result != null) {

                    promptText.setText("Getting " +
                            AppPreferences.getProjectLevelNamePlural(this) +
                            ", " +
                            AppPreferences.getSiteLevelNamePlural(this) + " and " +
                            "Competences from the server. Please wait, this may take " +
                            "a few minutes the first time.\n\n");
                    progressSpinner.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    if (validateLogoView != null)
                        validateLogoView.setVisibility(View.GONE);
                    if (customerLogoView != null)
                        customerLogoView.setVisibility(View.GONE);

                    // Supervisor data is requested using the QR code and the serial converted to
                    // bytes; for example a serial of "04A1" is sent as {0x04, (byte)0xA1}.
                    loadSupervisorData("QR", cardByQRTask.QRCode, hexToBytes(cardByQRTask.SerialNumber));

                    // Every cardByQRTask field is read here, before the task is set to null on the
                    // next line.
                    currentSwipe = createSwipeEventWithCard(null, cardByQRTask.SerialNumber, cardByQRTask.XMLData, null, cardByQRTask.PhotoData, cardByQRTask.CompetenceData, null, "QR", cardByQRTask.QRCode, "Card Read", null, AppPreferences.getCurrentTimeMillis(), cardByQRTask.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), null, null, true, null);
                    cardByQRTask = null;

                    AppSession.setCurrentSwipeEvent(currentSwipe);

                    loadTeamForController();
                    logInSupervisor();
                } else {
                    // A success with no result is reported as a QR code error. A failure other
                    // than token expiry uses the connectivity wording instead.
                    showMessageDialog(getResources().getString(R.string.qr_code_error_title), getResources().getString(R.string.qr_code_error_message));
                }
            }
            else {

                if ("Token Expired".equals(cardByQRTask.Exception.getMessage())) {

                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                }
                else {
                    showMessageDialog(
                            getResources().getString(R.string.qr_code_error_title),
                            getResources().getString(R.string.qr_code_error_message_connectivity));
                }
            }
        }

        // Unlike the QR and cache paths, this does not call navigateAfterCardRead after
        // logInSupervisor.
        if (messageData.equals("ReadSmartCardTask")) {

            showProgressDialog(false, "Reading Smartcard", 0);

            if (readSmartcardTask.Exception == null) {

                promptText.setText("Getting " +
                        AppPreferences.getProjectLevelNamePlural(this) +
                        ", " +
                        AppPreferences.getSiteLevelNamePlural(this) + " and " +
                        "Competences from the server. Please wait, this may take " +
                        "a few minutes the first time.\n\n");
                progressSpinner.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                if (validateLogoView != null)
                    validateLogoView.setVisibility(View.GONE);

                if (customerLogoView != null)
                    customerLogoView.setVisibility(View.GONE);
                // The same serial bytes are used twice, once encoded as hex over their full length
                // and once passed raw.
                loadSupervisorData("NFC", HexCodec.toHexString(smartCardHandler.getSerialNoBytes(), smartCardHandler.getSerialNoBytes().length), smartCardHandler.getSerialNoBytes());
                // With no cached card, the swipe is built from the raw data read off the card,
                // including the CSCS XML and CSCS competence data that the QR path passes as null.
                if (readSmartcardTask.CardFromCache == null) {
                    Long timeStamp = null;
                    if (session.isNetworkAvailable())
                        timeStamp = AppPreferences.getCurrentTimeMillis();
                    // The NFC path attaches a timestamp only when the network is available
                    // and otherwise passes null, while the QR path always stamps with the
                    // current time.
                    currentSwipe = createSwipeEventWithCard(null, readSmartcardTask.SerialNumber, readSmartcardTask.XMLData, readSmartcardTask.CSCSXmlData, readSmartcardTask.PhotoData, readSmartcardTask.CompetenceData, readSmartcardTask.CSCSCompetenceData, "NFC", null, "Card Read", null, timeStamp, readSmartcardTask.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), null, null, true, null);
                } else {
                    // A cached card gets a fresh random CardID before it becomes a swipe event, so
                    // each swipe from the cache carries its own ID.
                    readSmartcardTask.CardFromCache.CardID = UUID.randomUUID().toString();
                    currentSwipe = createSwipeEvent(readSmartcardTask.CardFromCache, "NFC", "Card Read", null, readSmartcardTask.CardFromCache.SerialNumber, AppSession.getProjectId(), AppSession.getSiteId(), AppSession.getZoneId(), null, null, true, null);
                }
                // Cleared only after both branches above have read it. AppSession then receives
                // the new swipe before the team and login steps use it.
                readSmartcardTask = null;

                AppSession.setCurrentSwipeEvent(currentSwipe);

                loadTeamForController();
                logInSupervisor();
            } else {

                if ("Token Expired".equals(readSmartcardTask.Exception.getMessage())) {

                    showBroadcastDialog("Security Token Expired", "Press OK to Exit Card Swiper", "TokenExpiredAction");
                }
                else if (("Unable to Select " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                        ("Unable to Authenticate with " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                        ("Unable to Select " + AppPreferences.getProductName(this) + " or CSCS Applet").equals(readSmartcardTask.Exception.getMessage())) {

                    showMessageDialog("Smartcard", "Card not found, it may be part of another scheme (check first two digits of card number match those for your version).");
                    // Every non-token failure clears the task, while a token-expiry failure leaves
                    // it set.
                    readSmartcardTask = null;
                } else if (("Unable to get status for " + AppPreferences.getProductName(this) + " CSCS Datastore 0").equals(readSmartcardTask.Exception.getMessage()) ||
                        "Unable to Authenticate with CSCS Applet".equals(readSmartcardTask.Exception.getMessage()) ||
                        ("Unable to Select CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage()) ||
                        ("Unable to Authenticate with CSCS " + AppPreferences.getProductName(this) + " Applet").equals(readSmartcardTask.Exception.getMessage())) {

                    showMessageDialog("Smartcard", "Smartcard is not known by this service");
                    readSmartcardTask = null;
                } else {

                    // Any unmatched message falls back to a generic retry prompt.
                    showMessageDialog("Smartcard", "There was a problem reading the smartcard - please try again");
                    readSmartcardTask = null;
                }
            }
        }
    }

    // endregion



    // region Overriden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_present_card);

        // A phoneVersion resource of "NFC" picks the NFC prompt and the disabled-NFC warning. Any
        // other value gives a QR-only screen with the "or" text hidden.
        String phoneVersion = getResources().getString(R.string.phoneVersion);
        syncServiceMode = getIntent().getBooleanExtra("setSyncService", false);

        promptText = (TextView) findViewById(R.id.tvPromptMsg);
        orText = (TextView) findViewById(R.id.tvOrMsg);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 4;

        qrCodeButton = (Button) findViewById(R.id.btnQRCode);
        // Starts a QR scan on tap. The button is still wired in sync-service mode, but it is
        // hidden there.
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        // Sync-service mode hides both the "or" text and the QR button, so only NFC can be used.
        if (syncServiceMode) {

            promptText.setText(R.string.present_card_prompt_NFC_SetSyncService);
            orText.setVisibility(View.GONE);
            qrCodeButton.setVisibility(View.GONE);
        }
        else {

            if (phoneVersion.equals("NFC")) {
                promptText.setText(R.string.label_present_card_initial);
            } else {
                promptText.setText("To begin, press below to\nscan a card's QR code");
                orText.setVisibility(View.GONE);
            }
            qrCodeButton.setVisibility(View.VISIBLE);
        }

        // This cast needs the layout's image to be an AnimationDrawable, or it throws
        // ClassCastException. Starting it here keeps the spinner animating for the life of the
        // view.
        progressSpinner = (ImageView) findViewById(R.id.progressBar1);
        ((AnimationDrawable) progressSpinner.getDrawable()).start();

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        validateLogoView = (ImageView) findViewById(R.id.validateLogo);
        customerLogoView = (ImageView) findViewById(R.id.customerLogo);

        // Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException for
        // text it cannot parse, so a stored colour must be in that form.
        if (AppPreferences.getStandardColour(this) != null) {
            qrCodeButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }

        if (phoneVersion.equals("NFC")) {
            warnIfNfcDisabled();
        }
    }



    @Override
    protected void onPause() {

        super.onPause();
    }



    /**
     * Undoes the loading state set in onMessage: the spinner comes back, the progress bar is
     * hidden and the logos are shown again. This matters after returning from the card display.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (syncServiceMode) {
            promptText.setText(R.string.present_card_prompt_NFC_SetSyncService);
        } else if (getResources().getString(R.string.phoneVersion).equals("NFC")) {
            // The NFC prompt here is fixed text, not the resource used in onCreate, so after any
            // resume the screen shows this wording.
            promptText.setText("Present your card using NFC to begin");
        } else {
            promptText.setText("To begin, press below to\nscan a card's QR code");
        }
        progressSpinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

                if (validateLogoView != null)
                    validateLogoView.setVisibility(View.VISIBLE);
                if (customerLogoView != null)
                    customerLogoView.setVisibility(View.VISIBLE);
        // Set to true on every resume. The flag is inherited, and this class never reads it.
        forceRead = true;
    }

    // endregion
}
