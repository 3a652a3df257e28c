package rpl.torlezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.nfcclientv4.ConfigureAppActivity;
import rpl.torlezo.nfcclientv4.PresentCardActivity;
import rpl.torlezo.nfcclientv4.R;
import rpl.torlezo.nfcclientv4.SelectSiteAndProjectActivity;
import rpl.torlezo.qrlibrary.ZBarScannerActivity;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.async.AuthenticateTask;
import rpl.torlezo.web.async.GetSkillGuardRenderPackTask;
import rpl.torlezo.web.async.LoadDenyReasonsTask;
import standin.StandInServer;

/**
 * The shared test host: the stand-in server, and the app brought to the states a user reaches
 * (configured, database open, supervisor logged in) through the app's own screens and tasks.
 * Call an AppHost method before building activities: it makes AsyncTasks run in place.
 */
public final class AppHost {
    /**
     * Started once and shared by every test in the JVM.
     */
    private static StandInServer server;

    private AppHost() {
    }

    private static Application app() {
        // Every public method passes through here, so AsyncTasks run on the calling thread before
        // any activity starts one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server, started once (port from -Dstandin.port, default a free one). */
    public static synchronized StandInServer server() {
        app();
        if (server == null)
            server = StandInServer.start(Integer.getInteger("standin.port", 0));
        return server;
    }

    /** Runs the main looper and the AsyncTasks until nothing is pending. */
    public static void runTasks() {
        app();
        // The pool is watched as well as the looper, because work handed to it runs off the main
        // thread and can post back to the looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 2000 rounds with a 5 ms sleep each, about 10 s of sleeping, before giving up.
        for (int i = 0; i < 2000; i++) {
            // Runs what is posted before checking, so callbacks from finished tasks are not left
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            // All three must hold in the same round; a finishing task may post to the looper after
            // the pool has emptied.
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("tasks still running");
    }

    /** The network state AppSession.isNetworkAvailable and NetworkUtils read. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // offline: no active network (null), as Android reports it; NetworkUtils reads only the type
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The permissions the app asks for, granted as a user grants them, on a device with a camera and NFC on. */
    public static void grantPermissions() {
        // The features are declared before the NFC adapter is fetched and switched on.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.NFC);
    }

    /** The user types the server's URL on ConfigureAppActivity and presses Proceed; applyConfig stores it. */
    public static void configure() {
        String url = server().baseUrl();
        ConfigureAppActivity activity = Robolectric.buildActivity(ConfigureAppActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txtSyncServiceURL)).setText(url);
        activity.findViewById(R.id.btnProceed).performClick();
        runTasks();
        // The stored URL is the proof that the screen accepted it; otherwise the failure carries
        // the screen's text.
        if (!url.equals(AppPreferences.getCurrentUrl(activity)))
            throw new IllegalStateException("not configured: " + text(activity));
    }

    /** AppSession.database opened as StartUpActivity opens it, and the API token from AuthenticateTask. */
    public static NetworkRailDatabaseAdapter openDatabase() {
        Application app = app();
        // SQLCipher's native libraries must be loaded before the adapter opens the encrypted
        // database.
        SQLiteDatabase.loadLibs(app);
        AppSession.database = new NetworkRailDatabaseAdapter(app, AppPreferences.getCipherPassword(app),
                AppPreferences.getProductName(app));
        AppSession.database.open();
        Listener host = new Listener(app);
        AuthenticateTask task = new AuthenticateTask(host, AppPreferences.getCurrentUrl(app), "APPNAME", "TorleZo");
        task.execute();
        runTasks();
        // Result is read only after runTasks, once the task has finished.
        AppSession.setApiToken(task.Result);
        return AppSession.database;
    }

    /** The deny reasons downloaded and stored as StartUpActivity's LoadDenyReasonsTask step does. */
    public static void loadDenyReasons() {
        Application app = app();
        LoadDenyReasonsTask task = new LoadDenyReasonsTask(new Listener(app), AppSession.getApiToken(), AppPreferences.getCurrentUrl(app));
        // Passes the stored last-updated stamp, the epoch start when nothing is stored yet.
        task.execute(new String[] {AppSession.database.Get_DenyReasons_LastUpdated()});
        runTasks();
        // A null Result leaves the stored reasons and their stamp as they were.
        if (task.Result != null)
            AppSession.database.Update_DenyReasons(task.Result, AppPreferences.getCurrentTimeMillis());
    }

    /** The SkillGuard render pack downloaded and stored as StartUpActivity's GetSkillGuardRenderPackTask step does. */
    public static void loadRenderPack() {
        Application app = app();
        GetSkillGuardRenderPackTask task = new GetSkillGuardRenderPackTask(new Listener(app), AppSession.getApiToken(),
                AppPreferences.getCurrentUrl(app), AppPreferences.getSkillGuardRenderPack(app));
        task.execute(new String[0]);
        runTasks();
        // The pack is kept only when the task raised nothing and returned one; otherwise the
        // stored pack stays.
        if (task.Exception == null && task.RenderPack != null)
            AppPreferences.setSkillGuardRenderPack(app, task.RenderPack);
    }

    /**
     * The supervisor (100001) presents the QR code of his card on PresentCardActivity, and chooses
     * P1 / S1 / Z1 on SelectSiteAndProjectActivity; returns the MainMenuActivity intent.
     */
    public static Intent loginSupervisor() {
        // Skipped when a URL is already stored, so a test that set its own keeps it.
        if (AppPreferences.getCurrentUrl(app()) == null)
            configure();
        // Comes first because it also fetches the API token.
        openDatabase();
        PresentCardActivity present = Robolectric.buildActivity(PresentCardActivity.class).setup().get();
        present.findViewById(R.id.btnQRCode).performClick();
        scanQr(present, "QR-SUP-100001");
        Intent next = shadowOf(present).getNextStartedActivity();
        // Any other next screen means the card was refused; the screen's text is put in the
        // failure.
        if (next == null || !next.getComponent().getClassName().equals(SelectSiteAndProjectActivity.class.getName()))
            throw new IllegalStateException("supervisor not accepted: " + text(present));
        Activity select = Robolectric.buildActivity(SelectSiteAndProjectActivity.class, next).setup().get();
        runTasks();
        // Chosen in this order, each after the previous selection's tasks have run, because choose
        // runs them.
        choose(select, R.id.projectSpinner, "P1");
        choose(select, R.id.siteSpinner, "S1");
        choose(select, R.id.zoneSpinner, "Z1");
        select.findViewById(R.id.btnProceed).performClick();
        runTasks();
        // Null if Proceed started nothing.
        return shadowOf(select).getNextStartedActivity();
    }

    /**
     * The scanner the screen has just started for a result (ZBarScannerActivity) is shown a camera
     * preview frame holding the QR code; its result goes back to the screen, whose tasks then run.
     */
    public static void scanQr(Activity screen, String text) {
        // The screen must have just started an activity for a result; otherwise this fails on a
        // null.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan).setup().get();
        // The scanner's own camera field is read so the frame matches the preview size it set.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame goes straight to the preview callback, as a camera would deliver it.
        scanner.onPreviewFrame(qrFrame(text, size.width, size.height), camera);
        // Whatever result the scanner set is passed back, so a failed decode also reaches the
        // screen.
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        runTasks();
    }

    /** An NV21 frame: the QR code drawn in the luminance plane, grey chroma after it. */
    public static byte[] qrFrame(String text, int w, int h) {
        // NV21 is w*h luminance bytes followed by w*h/2 interleaved chroma bytes; 640x480 gives
        // 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the picture is grey scale.
        Arrays.fill(frame, (byte) 128);
        // The square code fits the shorter side; 640x480 gives 480.
        int side = Math.min(w, h);
        BitMatrix qr;
        try {
            qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                frame[y * w + x] = x < side && y < side && qr.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /** Selects the spinner entry whose code is given (CompetenceItem.getCode()). */
    public static void choose(Activity activity, int spinnerId, String code) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (code.equals(((rpl.torlezo.coreui.CompetenceItem) spinner.getItemAtPosition(i)).getCode())) {
                spinner.setSelection(i);
                // Lets the tasks the selection starts finish before returning.
                runTasks();
                return;
            }
        // An unknown code fails with the screen's text.
        throw new IllegalStateException(code + " not offered: " + text(activity));
    }

    /** The title, then the other shown texts of a screen, one a line, then those of a dialog still showing. */
    public static String text(Activity activity) {
        // The title is written first; collect skips any view whose text equals it, so it is not
        // repeated.
        String title = String.valueOf(activity.getTitle());
        StringBuilder out = new StringBuilder(title);
        collect(activity.getWindow().getDecorView(), out, title);
        // Only the latest dialog, and only while it is showing; a dismissed dialog's text is left
        // out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("\n[dialog]");
            collect(dialog.getWindow().getDecorView(), out, title);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out, String title) {
        // Hidden views and everything under them are left out, so only what a user sees is
        // matched.
        if (!view.isShown())
            return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        // Empty texts add no lines.
        if (text.length() > 0 && !text.toString().equals(title))
            out.append('\n').append(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out, title);
    }

    /** A context that hears a task's message. */
    private static final class Listener extends android.content.ContextWrapper implements MessageListener {
        Listener(Context base) {
            super(base);
        }

        public void onMessage(String message) {
        }
    }
}
