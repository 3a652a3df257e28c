/*
 * Serializable lookup result whose photo arrives as Base64 text in Photo and is decoded on demand
 * by loadPhoto into Thumbnail.
 */
package rpl.torlezo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.Serializable;

public class ManualLookupResult implements Serializable
{
    public String SentinelNumber;
    public String Name;
    public int CanSwipe;
    /**
     * Transient, so a deserialized copy has no bitmap until loadPhoto runs again.
     */
    public transient Bitmap Thumbnail;
    public String Photo;
    public String QRCode;

    public boolean getCanSwipe()
    {
        return CanSwipe == 1;
    }

    public void loadPhoto()
    {
        try
        {
            byte[] buffer = Base64.decode(Photo, Base64.DEFAULT);
            Thumbnail = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }
        catch(Exception ex)
        {
            // Bad or null Photo data is logged and leaves Thumbnail unchanged.
            Log.e("ManualLookupResult", "Error decoding serialised photo data", ex);
        }
    }
}
