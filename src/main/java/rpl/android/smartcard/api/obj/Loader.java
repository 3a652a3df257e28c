/*
 * Loads the native library "native-lib" once and exposes its native xz77 method as raw bytes or a
 * UTF-8 string. load must run before either accessor. Otherwise the JVM throws
 * UnsatisfiedLinkError on the first native call.
 */
package rpl.android.smartcard.api.obj;

public class Loader {
    private static boolean loaded = false;
    /**
     * The method is synchronized and uses the static flag, so concurrent or repeated calls load
     * the library only once.
     */
    public static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("native-lib");
            loaded = true;
        }
    }

    public static byte[] loaderInfo(int type) {
        return xz77(type);
    }

    /**
     * Returns "" when the native call gives null or an empty array. A decoding exception is
     * swallowed and also leaves "".
     */
    public static String loaderInfoStr(int type) {
        String ret = "";
        byte[] tmp = xz77(type);
        if ((tmp != null) && (tmp.length > 0)) {
            try {
                ret = new String(tmp, "UTF-8");
            }
            catch (Exception ignored) {}
        }
        return ret;
    }

    // Implemented in native-lib
    public static native byte[] xz77(int type);
}
