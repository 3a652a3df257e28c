/*
 * Opens the camera in a full-screen CameraPreview while resumed and releases it when paused, with
 * an image scanner set up in onCreate. Autofocus runs in a loop: each focus result posts
 * focusRunnable on the main-thread handler a second later, which asks for focus again, and the
 * loop ends once onPause sets camera to null.
 */
package rpl.torlezo.qrlibrary;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;

public class CertificateScannerActivity extends Activity implements Camera.PreviewCallback, ZBarConstants {

    private Camera camera;
    private ImageScanner scanner;

    private Handler handler;

    private CameraPreview cameraPreview;

    static {
        // The native iconv library is loaded when the class is first initialised, before any
        // scanner is created.
        System.loadLibrary("iconv");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        handler = new Handler();

        setupScanner();
        cameraPreview = new CameraPreview(this, this, autoFocusCallback);
        setContentView(cameraPreview);
    }

    public void setupScanner() {
        scanner = new ImageScanner();
        // Density 3 makes the scanner sample every third row and column.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        cameraPreview.setCamera(camera);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview's camera is cleared and the frame callback removed before release, so no
            // frame reaches this activity after the camera is gone.
            cameraPreview.setCamera(null);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {


    }

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked because a runnable posted before onPause can still run after the camera is
            // released and set to null.
            if(camera != null) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                // Posting rather than calling autoFocus here spaces focus requests one second
                // apart instead of restarting focus at once.
                handler.postDelayed(focusRunnable, 1000L);
            } catch (Exception e) {
            }
        }
    };
}
