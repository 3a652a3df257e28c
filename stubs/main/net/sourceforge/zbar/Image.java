/*
 * Stands in for the ZBar barcode library (net.sourceforge.zbar, native code, not available here):
 * only the members the app calls; decoding is done with ZXing core.
 */
package net.sourceforge.zbar;

/** A grey-scale frame ("Y800"; an NV21 preview frame also fits, only its first width*height bytes are read). */
public class Image
{
    final int width;
    final int height;
    byte[] data;

    /**
     * The format argument is ignored here, unlike ZBar.
     */
    public Image(int width, int height, String format)
    {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
