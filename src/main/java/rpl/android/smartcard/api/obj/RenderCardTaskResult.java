/*
 * Holds the rendered front and back card Bitmaps.
 */
package rpl.android.smartcard.api.obj;

import android.graphics.Bitmap;

public class RenderCardTaskResult {
    public Bitmap CardFront;
    public Bitmap CardBack;
}
