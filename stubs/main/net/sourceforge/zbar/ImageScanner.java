/*
 * Stands in for the ZBar barcode library (net.sourceforge.zbar, native code, not available here):
 * only the members the app calls; decoding is done with ZXing core.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeSet;

public class ImageScanner
{
    /** ZBar's symbology number for QR codes. */
    private static final int QRCODE = 64;

    /** As in ZBar, every symbology is on until setConfig(0, ENABLE, 0) turns them all off. */
    private boolean allEnabled = true;
    private final TreeSet<Integer> enabled = new TreeSet<Integer>();
    private SymbolSet results = new SymbolSet();

    public ImageScanner()
    {
    }

    /** Only ENABLE has an effect; symbology 0 means all of them. Densities are ignored. */
    public void setConfig(int symbology, int config, int value)
    {
        if (config != Config.ENABLE)
            return;
        if (symbology == 0)
        {
            allEnabled = value != 0;
            enabled.clear();
        }
        else if (value != 0)
            enabled.add(symbology);
        else
            enabled.remove(symbology);
    }

    /** Returns the number of symbols found (0 or 1); they are then in getResults(). */
    public int scanImage(Image image)
    {
        results = new SymbolSet();
        if (image.data == null)
            return 0;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (!allEnabled)
        {
            // only QR codes are decoded when symbologies are chosen one by one
            if (!enabled.contains(QRCODE))
                return 0;
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        try
        {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false);
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // Every format but QR gets type 0 here, while ZBar reports each symbol's own
            // symbology.
            int type = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? QRCODE : 0;
            results.symbols.add(new Symbol(result.getText(), type));
        }
        catch (ReaderException e)
        {
            return 0;
        }
        return results.symbols.size();
    }

    public SymbolSet getResults()
    {
        return results;
    }
}
