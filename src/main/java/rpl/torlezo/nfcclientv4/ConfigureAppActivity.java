/*
 * Configures the app from a remote settings service whose URL comes either from a scanned QR code
 * or from text typed into the screen. Both paths end in fetchAppConfig, which starts a
 * GetAppConfigTask with this activity as its callback. onMessage then reads the task's Exception
 * and Result fields, and applyConfig copies each returned value into AppPreferences. After that it
 * refreshes the home-screen shortcut and hands over to StartUpActivity. The QR path must first
 * pass a camera feature and permission check, which can detour through the runtime permission
 * dialog and re-enter startQrScan.
 */
package rpl.torlezo.nfcclientv4;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import rpl.torlezo.util.SerializableStatusCallback;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.NfcActivity;
import rpl.torlezo.model.ConfigSetting;
import rpl.torlezo.qrlibrary.ZBarScannerActivity;
import rpl.torlezo.web.GetAppConfigResponse;
import rpl.torlezo.web.async.GetAppConfigTask;

public class ConfigureAppActivity extends NfcActivity implements SerializableStatusCallback, MessageListener {

    /**
     * The most recently started config task. applyConfig and onMessage read its Exception and
     * Result fields, so it must still refer to the finished task when the completion message
     * arrives; it is cleared only after a successful apply.
     */
    protected GetAppConfigTask configTask;
    private TextView titleText;
    private TextView subtitleText;
    private Button proceedButton, qrButton;
    /**
     * Application object cast to AppSession; used here only to ask whether the network is
     * available before a QR-driven fetch.
     */
    protected AppSession session;
    private TextView syncServiceUrlText;

    /**
     * Stores every config value through AppPreferences, reading them from configTask.Result rather
     * than from the parameter. The shortcut calls at the end must stay after these writes:
     * installShortcut reads the product name and large icon from preferences, so moving it earlier
     * would build the shortcut from the previous configuration.
     */
    private void applyConfig(GetAppConfigResponse config) {

        // Each value is wrapped in a fresh ConfigSetting and only its Value field is passed on;
        // the wrapper is not kept.
        ConfigSetting syncServiceUrlSetting = new ConfigSetting();
        syncServiceUrlSetting.Value = configTask.Result.SyncServiceURL;

        // Set the sync service URL
        AppPreferences.setCurrentUrl(this, syncServiceUrlSetting.Value);

        ConfigSetting cscsUrlSetting = new ConfigSetting();
        cscsUrlSetting.Value = configTask.Result.CSCSURL;

        // Set the CSCS service URL
        AppPreferences.setCscsServiceUrl(this, cscsUrlSetting.Value);

        ConfigSetting torleZoAidSetting = new ConfigSetting();
        torleZoAidSetting.Value = configTask.Result.TorleZoAID;

        // Set site AID
        AppPreferences.setTorleZoAid(this, torleZoAidSetting.Value);

        ConfigSetting torleZoForCscsAidSetting = new ConfigSetting();
        torleZoForCscsAidSetting.Value = configTask.Result.TorleZoForCSCSAID;

        // Set CSCS AID
        AppPreferences.setTorleZoForCscsAid(this, torleZoForCscsAidSetting.Value);

        ConfigSetting torleZoCardTypesSetting = new ConfigSetting();
        torleZoCardTypesSetting.Value = configTask.Result.TorleZoCardTypes;

        // Set site card types
        AppPreferences.setTorleZoCardTypes(this, torleZoCardTypesSetting.Value);

        ConfigSetting cscsCardTypesSetting = new ConfigSetting();
        cscsCardTypesSetting.Value = configTask.Result.CSCSCardTypes;

        // Set CSCS card types
        AppPreferences.setCscsCardTypes(this, cscsCardTypesSetting.Value);

        ConfigSetting torleZoMacReadKeySetting = new ConfigSetting();
        torleZoMacReadKeySetting.Value = configTask.Result.TorleZoMACReadKey;

        // Set site MAC read key
        AppPreferences.setTorleZoMacReadKey(this, torleZoMacReadKeySetting.Value);

        ConfigSetting torleZoSessionReadKeySetting = new ConfigSetting();
        torleZoSessionReadKeySetting.Value = configTask.Result.TorleZoSessionReadKey;

        // Set site session read key
        AppPreferences.setTorleZoSessionReadKey(this, torleZoSessionReadKeySetting.Value);

        ConfigSetting torleZoForCscsMacReadKeySetting = new ConfigSetting();
        torleZoForCscsMacReadKeySetting.Value = configTask.Result.TorleZoForCSCSMACReadKey;

        // Set site-for-CSCS MAC read key
        AppPreferences.setTorleZoForCscsMacReadKey(this, torleZoForCscsMacReadKeySetting.Value);

        ConfigSetting torleZoForCscsSessionReadKeySetting = new ConfigSetting();
        torleZoForCscsSessionReadKeySetting.Value = configTask.Result.TorleZoForCSCSSessionReadKey;

        // Set site-for-CSCS session read key
        AppPreferences.setTorleZoForCscsSessionReadKey(this, torleZoForCscsSessionReadKeySetting.Value);

        ConfigSetting cscsMacReadKeySetting = new ConfigSetting();
        cscsMacReadKeySetting.Value = configTask.Result.CSCSMACReadKey;

        // Set CSCS MAC read key
        AppPreferences.setCscsMacReadKey(this, cscsMacReadKeySetting.Value);

        ConfigSetting cscsSessionReadKeySetting = new ConfigSetting();
        cscsSessionReadKeySetting.Value = configTask.Result.CSCSSessionReadKey;

        // Set CSCS session read key
        AppPreferences.setCscsSessionReadKey(this, cscsSessionReadKeySetting.Value);

        ConfigSetting productNameSetting = new ConfigSetting();
        productNameSetting.Value = configTask.Result.ProductName;

        // Set the product name
        AppPreferences.setProductName(this, productNameSetting.Value);

        ConfigSetting productNumberNameSetting = new ConfigSetting();
        productNumberNameSetting.Value = configTask.Result.ProductNumberName;

        AppPreferences.setProductNumberName(this, productNumberNameSetting.Value);

        ConfigSetting clientNameSetting = new ConfigSetting();
        clientNameSetting.Value = configTask.Result.ClientName;

        // Set the client name
        AppPreferences.setClientName(this, clientNameSetting.Value);

        ConfigSetting standardColourSetting = new ConfigSetting();
        standardColourSetting.Value = configTask.Result.StandardColour;

        // Set the standard colour
        AppPreferences.setStandardColour(this, standardColourSetting.Value);

        // Check device type
        if (this.getResources().getString(R.string.phoneVersion).equals("NFC")) {

            // When the phoneVersion string resource is exactly "NFC", the plain icons are stored;
            // any other value stores the QR variants under the same three preference setters. Code
            // that later reads the icons therefore needs no device-type branch.
            ConfigSetting iconSmallSetting = new ConfigSetting();
            iconSmallSetting.Value = configTask.Result.IconSmall;

            // Set the small icon
            AppPreferences.setIconSmall(this, iconSmallSetting.Value);

            ConfigSetting iconMediumSetting = new ConfigSetting();
            iconMediumSetting.Value = configTask.Result.IconMedium;

            // Set the medium icon
            AppPreferences.setIconMedium(this, iconMediumSetting.Value);

            ConfigSetting iconLargeSetting = new ConfigSetting();
            iconLargeSetting.Value = configTask.Result.IconLarge;

            AppPreferences.setIconLarge(this, iconLargeSetting.Value);

        } else {

            ConfigSetting iconSmallSetting = new ConfigSetting();
            iconSmallSetting.Value = configTask.Result.IconSmallQR;

            // Set the small icon
            AppPreferences.setIconSmall(this, iconSmallSetting.Value);

            ConfigSetting iconMediumSetting = new ConfigSetting();
            iconMediumSetting.Value = configTask.Result.IconMediumQR;

            // Set the medium icon
            AppPreferences.setIconMedium(this, iconMediumSetting.Value);

            ConfigSetting iconLargeSetting = new ConfigSetting();
            iconLargeSetting.Value = configTask.Result.IconLargeQR;

            AppPreferences.setIconLarge(this, iconLargeSetting.Value);

        }

        // The card and screen images and the level names below are stored the same way whatever
        // the device type.
        ConfigSetting imageCardFrontSetting = new ConfigSetting();
        imageCardFrontSetting.Value = configTask.Result.ImageCardFront;

        AppPreferences.setImageCardFront(this, imageCardFrontSetting.Value);

        ConfigSetting imageExampleCardFrontSetting = new ConfigSetting();
        imageExampleCardFrontSetting.Value = configTask.Result.ImageExampleCardFront;

        AppPreferences.setImageExampleCardFront(this, imageExampleCardFrontSetting.Value);

        ConfigSetting imageSwipeInSetting = new ConfigSetting();
        imageSwipeInSetting.Value = configTask.Result.ImageSwipeIn;

        AppPreferences.setImageSwipeIn(this, imageSwipeInSetting.Value);

        ConfigSetting imageCurrentTeamSetting = new ConfigSetting();
        imageCurrentTeamSetting.Value = configTask.Result.ImageCurrentTeam;

        AppPreferences.setImageCurrentTeam(this, imageCurrentTeamSetting.Value);

        ConfigSetting imageSwipeOutSetting = new ConfigSetting();
        imageSwipeOutSetting.Value = configTask.Result.ImageSwipeOut;

        AppPreferences.setImageSwipeOut(this, imageSwipeOutSetting.Value);

        ConfigSetting imageSpotCheckSetting = new ConfigSetting();
        imageSpotCheckSetting.Value = configTask.Result.ImageSpotCheck;

        AppPreferences.setImageSpotCheck(this, imageSpotCheckSetting.Value);

        ConfigSetting imageSelectProjectsSetting = new ConfigSetting();
        imageSelectProjectsSetting.Value = configTask.Result.ImageSelectProjects;

        AppPreferences.setImageSelectProjects(this, imageSelectProjectsSetting.Value);

        ConfigSetting imageCompetenceSetting = new ConfigSetting();
        imageCompetenceSetting.Value = configTask.Result.ImageCompetence;

        AppPreferences.setImageCompetence(this, imageCompetenceSetting.Value);

        ConfigSetting projectLevelNameSetting = new ConfigSetting();
        projectLevelNameSetting.Value = configTask.Result.ProjectLevelName;

        AppPreferences.setProjectLevelName(this, projectLevelNameSetting.Value);

        ConfigSetting projectLevelNamePluralSetting = new ConfigSetting();
        projectLevelNamePluralSetting.Value = configTask.Result.ProjectLevelNamePlural;

        AppPreferences.setProjectLevelNamePlural(this, projectLevelNamePluralSetting.Value);

        ConfigSetting siteLevelNameSetting = new ConfigSetting();
        siteLevelNameSetting.Value = configTask.Result.SiteLevelName;

        AppPreferences.setSiteLevelName(this, siteLevelNameSetting.Value);

        ConfigSetting siteLevelNamePluralSetting = new ConfigSetting();
        siteLevelNamePluralSetting.Value = configTask.Result.SiteLevelNamePlural;

        AppPreferences.setSiteLevelNamePlural(this, siteLevelNamePluralSetting.Value);

        ConfigSetting zoneLevelNameSetting = new ConfigSetting();
        zoneLevelNameSetting.Value = configTask.Result.ZoneLevelName;

        AppPreferences.setZoneLevelName(this, zoneLevelNameSetting.Value);

        ConfigSetting zoneLevelNamePluralSetting = new ConfigSetting();
        zoneLevelNamePluralSetting.Value = configTask.Result.ZoneLevelNamePlural;

        AppPreferences.setZoneLevelNamePlural(this, zoneLevelNamePluralSetting.Value);

        // These three fields are reference types, since toString is called on them, so each must
        // be non-null here. parseBoolean turns the string back into a boolean and yields true only
        // for "true" in any letter case.
        ConfigSetting allowTeamSwipeOutsSetting = new ConfigSetting();
        allowTeamSwipeOutsSetting.Value = configTask.Result.AllowTeamSwipeOuts.toString();

        AppPreferences.setAllowTeamSwipeouts(this, Boolean.parseBoolean(allowTeamSwipeOutsSetting.Value));

        ConfigSetting fatigueManagementActiveSetting = new ConfigSetting();
        fatigueManagementActiveSetting.Value = configTask.Result.FatigueManagementActive.toString();

        AppPreferences.setFatigueManagementActive(this, Boolean.parseBoolean(fatigueManagementActiveSetting.Value));

        // The rest period goes through toString and Integer.parseInt, so a value of 8 is stored as
        // 8. A string that is not a plain integer would throw NumberFormatException before the
        // shortcut steps run.
        ConfigSetting fatigueManagementMinRestSetting = new ConfigSetting();
        fatigueManagementMinRestSetting.Value = configTask.Result.FatigueManagementMinRestPeriodInHours.toString();

        AppPreferences.setFatigueManagementMinRestPeriodInHours(this, Integer.parseInt(fatigueManagementMinRestSetting.Value));

        // Remove previous shortcuts
        removeShortcuts();

        // Install the launcher shortcut
        installShortcut();
    }

    /**
     * The trimmed text field or the raw QR payload arrives here as the service URL. It is passed
     * with the session's API token, and the new task replaces any earlier one in configTask.
     */
    private void fetchAppConfig(String syncServiceURL) {
        configTask = new GetAppConfigTask(this, AppSession.getApiToken(), syncServiceURL);
        configTask.execute();
    }

    /**
     * Installs a home-screen shortcut to StartUpActivity. Any
     * failure is caught and ignored, so a missing icon or an unresolved launcher activity just
     * means no shortcut is added.
     */
    private void installShortcut() {

        try {

            // Shortcut label source: when the bespokeVersion resource is "True", the label of this
            // package's launcher activity is used; otherwise the product name just written by
            // applyConfig is used.
            String productNameToUse = "";

            if (this.getResources().getString(R.string.bespokeVersion).equals("True")) {

                Intent i = new Intent();
                i.setPackage(getApplicationContext().getPackageName());
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // resolveActivity can return null when no launcher activity matches. The loadLabel
                // call would then throw, and the catch below means no shortcut is sent.
                ResolveInfo r = getPackageManager().resolveActivity(i, 0);
                productNameToUse = (String) r.loadLabel(getPackageManager());

            } else {

                productNameToUse = AppPreferences.getProductName(this);

            }

            Intent shortcutIntent = new Intent(getApplicationContext(), StartUpActivity.class);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, productNameToUse);
            // The stored large icon is scaled to 200 by 200 pixels without filtering. If
            // getIconLarge returns null, createScaledBitmap throws and the shortcut is skipped.
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(AppPreferences.getIconLarge(this), 200, 200, false));
            // The shortcut request is a plain broadcast with this action string, so whether a
            // shortcut appears depends on the launcher handling it.
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);

        } catch (Exception ex) {

        }

    }

    /**
     * Sends up to three uninstall broadcasts for StartUpActivity shortcuts, each under a different
     * label: a fixed literal, the launcher activity's label and the stored product name. They run
     * in order inside one try, so an exception in the second step also stops the third broadcast.
     */
    private void removeShortcuts() {

        try {

            Intent shortcutIntent = new Intent(getApplicationContext(), StartUpActivity.class);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SkillGuard");
            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);

            Intent shortcutIntent2 = new Intent(getApplicationContext(), StartUpActivity.class);

            Intent i = new Intent();
            i.setPackage(getApplicationContext().getPackageName());
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // Same launcher lookup as in installShortcut; a null result throws on loadLabel and
            // ends the method through the catch.
            ResolveInfo r = getPackageManager().resolveActivity(i, 0);

            String appName = (String) r.loadLabel(getPackageManager());

            Intent removeIntent2 = new Intent();
            removeIntent2.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent2);
            removeIntent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            removeIntent2.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(removeIntent2);

            Intent shortcutIntent3 = new Intent(getApplicationContext(), StartUpActivity.class);

            Intent removeIntent3 = new Intent();
            removeIntent3.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent3);
            // Called from applyConfig after setProductName, so this removes a shortcut carrying
            // the newly stored product name before installShortcut adds it again.
            removeIntent3.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppPreferences.getProductName(this));
            removeIntent3.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(removeIntent3);

        } catch (Exception ex) {

        }

    }

    /**
     * Status text passed through the callback interface is not shown on this screen.
     */
    @Override
    public void showStatus(String message) {
    }

    /**
     * Only the "ConfigureAppByQR" action is handled, and other actions are ignored. It runs for
     * typed URLs too, because both paths start the same task type with this activity as listener.
     */
    @Override
    public void onMessage(String action) {

        if (action.equals("ConfigureAppByQR")) {

            // The first argument is false here, whereas onActivityResult passes true before the
            // fetch starts.
            showProgressDialog(false, "Processing QR Code", 0);

            // configTask is dereferenced at once, so it must be non-null when this message
            // arrives. An exception and a null result both lead to the same message dialog.
            if (this.configTask.Exception == null) {

                if (this.configTask.Result != null) {

                    applyConfig(this.configTask.Result);

                    // Cleared only on success; after a failure the old task stays in place until
                    // the next fetch replaces it.
                    configTask = null;

                    // Launch start-up activity
                    Intent homeIntent = new Intent(this, StartUpActivity.class);
                    startActivity(homeIntent);
                    // Finishing removes this screen from the back stack, so the back key in
                    // StartUpActivity does not return to configuration.
                    finish();//finishing activity

                } else {
                    showPlainMessageDialog("Unable to Configure App", "The server did not respond with config data. Please check the URL.");
                }

            } else {
                showPlainMessageDialog("Unable to Configure App", "The server did not respond with config data. Please check the URL.");
            }

        }

    }

    /**
     * Starts the QR scanner. It only does so once the camera is
     * present and permission has been granted. Otherwise the permission request leads back here
     * through onRequestPermissionsResult.
     */
    public void startQrScan() {

        try {

            if (checkCameraAccess()) {

                //ZBAR: scan QR codes only
                Intent intent = new Intent(this, ZBarScannerActivity.class);
                intent.putExtra("SCAN_MODES", new int[]{64});
                // Request code 0 matches the first case in onActivityResult; code 1 is accepted
                // there as well.
                startActivityForResult(intent, 0);

            }

        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true only when the device reports a camera feature and CAMERA permission is already
     * granted. When permission is missing, it starts the system request and returns false, and the
     * answer arrives asynchronously in onRequestPermissionsResult. Any exception shows a toast and
     * also returns false.
     */
    public boolean checkCameraAccess() {

        boolean can_access = false;

        try {

            //CHECK FEATURE
            Boolean hasFeature = Boolean.valueOf(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));

            //NO REAR CAMERA
            if (!(hasFeature.booleanValue())) {
                Toast.makeText(this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                can_access = true;
            } else {
                // This request code must match the case in onRequestPermissionsResult, or a
                // granted permission would not restart the scan.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 6426);
            }

        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return can_access;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        // Scanner results are handled for request codes 0 and 1. Other codes, and any result code
        // other than RESULT_OK (a cancelled scan, for example), do nothing.
        switch (requestCode) {

            case 0:
            case 1:
                if (resultCode == RESULT_OK) {

                    // The scanned text is used directly as the sync service URL, with no trimming,
                    // unlike the typed path.
                    String qrCode = intent.getStringExtra("SCAN_RESULT");

                    showProgressDialog(true, "Processing QR Code", 0);

                    // Does the phone have a network connection?
                    if (session.isNetworkAvailable()) {
                        // The network check applies only to the QR path; the Proceed button calls
                        // fetchAppConfig without it.
                        fetchAppConfig(qrCode);
                    } else {
                        // The app cannot function without the network
                        showPlainMessageDialog("Unable to configure app", "App must be online");
                    }

                }

                break;
        }

    }

    /**
     * Wires the two entry points: the QR button goes through the camera check, and the Proceed
     * button fetches from the trimmed URL text. The session cast assumes the application class is
     * AppSession, or a ClassCastException is thrown.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_configure_app);

        titleText = (TextView) this.findViewById(R.id.TextView03);
        subtitleText = (TextView) this.findViewById(R.id.TextView01);

        // Get the app
        session = (AppSession) getApplicationContext();

        // Scan QR
        qrButton = (Button) this.findViewById(R.id.btnQRCode);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrScan();
            }
        });
        syncServiceUrlText = (TextView) this.findViewById(R.id.txtSyncServiceURL);
        proceedButton = (Button) this.findViewById(R.id.btnProceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchAppConfig(syncServiceUrlText.getText().toString().trim());
            }
        });
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // unrecognised strings. Only a null preference is skipped here.
        if (AppPreferences.getStandardColour(this) != null) {
            syncServiceUrlText.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reached after the permission dialog started by checkCameraAccess. On grant, startQrScan runs
     * again and this time passes the check; a denial or an empty result array shows the toast
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 6426:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startQrScan();

                } else {
                    Toast.makeText(this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
                }

                break;

        }

    }

    @Override
    protected void onResume() {

        // session is restored here if it is null, so that onActivityResult, which can run before
        // onResume, and later calls still have the application object.
        if (session == null)
            session = (AppSession) getApplicationContext();

        super.onResume();

    }
}
