/*
 * Holds one indexed data store whose content is kept as Base64 text.
 */
package rpl.android.smartcard.api.obj;

import android.util.Base64;

import rpl.android.util.HexConverter;

public class CardDataDataStore {
    public int index;

    //Base64 Encoded String
    public String dataStore;

    /**
     * Returns "" when dataStore is null. Otherwise it Base64-decodes the content, renders it as
     * spaced hex, removes the spaces and converts the hex back to text through
     * HexConverter.fromHex. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public String GetAsciiText() {
        String result1 = "";

        if (dataStore != null) {
            result1 = HexConverter.fromHex(HexConverter.toSpacedHex(Base64.decode(dataStore, Base64.DEFAULT)).replace(" ", ""));
        }
        return result1;
    }
}
