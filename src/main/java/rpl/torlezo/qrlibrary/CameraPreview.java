/*
 * Shows a live camera preview inside a ViewGroup that holds one SurfaceView. onMeasure picks the
 * supported preview size closest to the view's measured size, onLayout centres the surface so the
 * picture keeps its aspect ratio, and the surface callbacks bind the camera to the surface and
 * start and stop the preview. A camera must be set through setCamera before surfaceChanged runs,
 * since it reads both camera and previewSize; the frame and autofocus callbacks come from the
 * owning activity.
 */
package rpl.torlezo.qrlibrary;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final String logTag = "CameraPreview";

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Size previewSize;
    List<Size> supportedSizes;
    Camera camera;
    Camera.PreviewCallback previewCallback;
    Camera.AutoFocusCallback autoFocusCallback;

    CameraPreview(Context context, Camera.PreviewCallback previewCb,
                        Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        //unnecessary in android 3.0 and above
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Prefers sizes within 0.1 of the target width to height ratio, closest in height. For a
     * 1280x720 target, 1920x1080 (ratio 1.78, height off by 360) and 1280x720 (off by 0) both
     * qualify, 640x480 (1.33) is skipped, and 1280x720 wins. A null or empty list gives null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        //find size that matches the aspect ratio best
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        //is no perfect ratio is found, go with smallest difference
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            //a fit should be preferred to a fill to prevent the preview image looking zoomed
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // supportedSizes is null until a camera has been set, so no preview size is chosen before
        // then.
        if (supportedSizes != null) {
            previewSize = getOptimalPreviewSize(supportedSizes, width, height);
        }
    }

    /**
     * Passing null keeps the old supportedSizes. requestLayout reruns onMeasure so a preview size
     * is chosen. A surface that stayed alive while the activity was paused gets no new surface
     * callbacks, so the new camera is bound to it and started here.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                surfaceCreated(surfaceHolder);
                surfaceChanged(surfaceHolder, 0, getWidth(), getHeight());
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            //the surface is not created or has been destroyed
            return;
        }
        // Assumes setCamera has supplied the camera and onMeasure has chosen previewSize.
        Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        //changing the preview size can change the layout, so request new layout
        requestLayout();
        camera.setParameters(parameters);

        //set callback before starting the preview
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        // Autofocus is requested after the preview starts; the activity's callback then keeps
        // re-requesting it.
        camera.autoFocus(autoFocusCallback);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(logTag, "IOException caused by setPreviewDisplay()", e);
        }
    }

    /**
     * Only stops the preview; the camera is released by the owning activity in onPause.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
