/*
 * Classifies the active network as wifi, mobile or offline through ConnectivityManager and maps
 * that class to display text.
 */
package rpl.torlezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
  /**
   * These codes are local to this class and are not ConnectivityManager's type constants.
   */
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
  public static int TYPE_OFFLINE = 0;

  public static int getNetworkType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // No active network yields null and thus TYPE_OFFLINE; other network kinds such as ethernet
    // also fall through to offline.
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

    if ((networkInfo != null))  {
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        return TYPE_WIFI;

      if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        return TYPE_MOBILE;
    }

    return TYPE_OFFLINE;
  }

  public static String getNetworkStatusText(Context context) {
    String result = null;
    int type = getNetworkType(context);

    if (type == TYPE_WIFI)
      result = " Wifi connected";
    else if (type == TYPE_MOBILE)
      result = " Mobile data enabled";
    else if (type == TYPE_OFFLINE)
      result = " Offline";

    return result;
  }
}
