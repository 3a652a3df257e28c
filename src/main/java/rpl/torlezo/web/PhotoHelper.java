package rpl.torlezo.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rpl.torlezo.util.MediaUtils;

/**
 * Shrinks photos from the server before they are kept with a card or pass.
 */
public class PhotoHelper
{
    /**
     * Scales the image to 600x600 and returns it as JPEG. Bytes that are not an image throw, and
     * callers fall back to their placeholder.
     */
    public static byte[] resizeImageTo600x600(byte[] imageData)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        return MediaUtils.compressBitmap(bitmap, 600, 600, 70);
    }
}
