/*
 * Stands in for the ZBar barcode library (net.sourceforge.zbar, native code, not available here):
 * only the members the app calls; decoding is done with ZXing core.
 */
package net.sourceforge.zbar;

public class Symbol
{
    private final String data;
    private final int type;

    Symbol(String data, int type)
    {
        this.data = data;
        this.type = type;
    }

    public String getData()
    {
        return data;
    }

    public int getType()
    {
        return type;
    }
}
