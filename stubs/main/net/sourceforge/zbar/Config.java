/*
 * Stands in for the ZBar barcode library (net.sourceforge.zbar, native code, not available here):
 * only the members the app calls; decoding is done with ZXing core.
 */
package net.sourceforge.zbar;

public class Config
{
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
