/*
 * Converts between hex text and bytes or characters: fromHex reads two hex digits per output
 * character, toSpacedHex prints each byte as two lowercase digits separated by spaces, and toHex
 * writes at most maxLength bytes through the hexDigits table indexed by nibble.
 */
package rpl.android.util;

public class HexConverter {
    private static final byte[] hexDigits = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };
    
    public static String fromHex(String src) {
        StringBuilder sb = new StringBuilder();
        // src must have even length, since an odd length makes the last substring throw; each
        // pair, read in base 16, becomes one char with that code.
        for (int i = 0; i < src.length(); i+=2) {
            String hex = src.substring(i, i+2);
            int in = Integer.parseInt(hex, 16);
            char stringValue = (char)in;
            sb.append(stringValue);
        }
        return sb.toString();
    }
    public static String toSpacedHex(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        for (byte cur : raw) {
            String curString = Integer.toHexString(Integer.valueOf(String.valueOf(cur)));
            // A negative byte widens to an int with leading ones, so -128 gives "ffffff80",
            // trimmed here to "80"; a small value such as 5 gives "5" and is padded to "05".
            curString = curString.replace("ffffff", "");
            if (curString.length() == 1)
                curString = "0" + curString;
            if (sb.length() != 0)
                sb.append(" ");
            sb.append(curString);
        }
        return sb.toString();
    }

    public static String toHex(byte[] raw, int maxLength) {
        int currentLength = 0;
        // When raw is shorter than maxLength, only the filled part of the buffer is returned.
        byte[] hexChars = new byte[maxLength * 2];
        int v;
        int i = 0;
        for (byte cur : raw) {
            if (currentLength >= maxLength)
                break;
            currentLength++;
            v = cur & 0xFF;
            hexChars[i++] = hexDigits[v >>> 4];
            hexChars[i++] = hexDigits[v & 0x0F];
        }
        return new String(hexChars, 0, i);
    }

}
