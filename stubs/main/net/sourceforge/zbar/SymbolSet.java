/*
 * Stands in for the ZBar barcode library (net.sourceforge.zbar, native code, not available here):
 * only the members the app calls; decoding is done with ZXing core.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol>
{
    final List<Symbol> symbols = new ArrayList<Symbol>();

    @Override
    public Iterator<Symbol> iterator()
    {
        return symbols.iterator();
    }
}
