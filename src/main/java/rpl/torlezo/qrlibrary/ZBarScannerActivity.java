/*
 * Scans barcodes from live camera frames and returns the first non-empty one to the calling
 * activity. Each preview frame is wrapped as a greyscale ZBar image and scanned; on a hit the
 * preview is stopped and the text and symbol type go back in the result intent. The caller may
 * restrict the symbol types through a SCAN_MODES int array extra. Camera ownership follows the
 * activity lifecycle, opening in onResume and releasing in onPause, with the same one-second
 * autofocus loop driven by the handler.
 */
package rpl.torlezo.qrlibrary;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarScannerActivity extends Activity implements Camera.PreviewCallback, ZBarConstants {

    private Camera camera;
    private ImageScanner scanner;

    private Handler handler;

    private CameraPreview cameraPreview;

    static {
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
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // Without SCAN_MODES the scanner keeps its default symbol types; with it, symbol 0 turns
        // every type off first, so only the listed types stay on, and an empty array leaves none
        // on.
        int[] scanModes = getIntent().getIntArrayExtra("SCAN_MODES");
        if (scanModes != null) {
            //disable all symbols by default
            scanner.setConfig(0, Config.ENABLE, 0);
            for (int scanMode : scanModes) {
                scanner.setConfig(scanMode, Config.ENABLE, 1);
            }
        }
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
        // The frame callback is removed before release so onPreviewFrame is not called with a
        // released camera.
        if (camera != null) {
            cameraPreview.setCamera(null);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();

        // Y800 makes ZBar read the buffer as 8-bit greyscale, so only the leading width by height
        // luminance bytes of the preview frame are used.
        Image image = new Image(previewSize.width, previewSize.height, "Y800");
        image.setData(data);

        // scanImage returns the number of symbols found, so zero skips the result loop.
        if (scanner.scanImage(image) != 0) {
            SymbolSet syms = scanner.getResults();
            for (Symbol sym : syms) {
                String symData = sym.getData();
                // Symbols with empty data are skipped, and the first one with data ends the scan.
                if (!TextUtils.isEmpty(symData)) {
                    // The callback is cleared and the preview stopped before finishing so no later
                    // frame produces a second result.
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("SCAN_RESULT", symData);
                    // The symbol type goes back with the data so the caller can tell which barcode
                    // format was read.
                    dataIntent.putExtra("SCAN_RESULT_TYPE", sym.getType());
                    setResult(Activity.RESULT_OK, dataIntent);
                    finish();
                    break;
                }
            }
        }
    }

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a runnable that was posted before onPause and runs after the camera
            // is released.
            if(camera != null) {
                try {
                    camera.autoFocus(autoFocusCallback);
                }
                catch (Exception e) {
                    // Swallow exception
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                // Each focus result, success or not, schedules the next attempt one second later,
                // keeping focus current while the activity is resumed.
                handler.postDelayed(focusRunnable, 1000L);
            }
            catch (Exception e) {
                // Swallow exception
            }
        }
    };
}
