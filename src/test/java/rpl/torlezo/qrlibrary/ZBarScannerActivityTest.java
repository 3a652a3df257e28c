package rpl.torlezo.qrlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rpl.torlezo.host.AppHost;

/** A camera preview frame holding a QR code gives SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class ZBarScannerActivityTest {

    @Test
    public void qrFrameGivesScanResult() throws Exception {
        Intent intent = new Intent().putExtra("SCAN_MODES", new int[] {64});
        ZBarScannerActivity activity = Robolectric.buildActivity(ZBarScannerActivity.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame has width × height × 3 / 2 bytes, e.g. 640×480 gives 460800. An all-zero frame
        // holds no code, so scanning goes on.
        activity.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        assertFalse(activity.isFinishing());

        activity.onPreviewFrame(AppHost.qrFrame("http://127.0.0.1:8080", size.width, size.height), camera);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1:8080", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void certificateScannerOpensTheCamera() {
        Activity activity = Robolectric.buildActivity(CertificateScannerActivity.class).setup().get();
        // The camera field is set during setup. Null here means the camera did not open.
        assertTrue(ReflectionHelpers.getField(activity, "camera") != null);
        assertFalse(activity.isFinishing());
    }
}
