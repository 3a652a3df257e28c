/*
 * On each broadcast, reads the current network status text and passes it to the application
 * context, which must implement StatusCallback. Any failure, including a failed cast, is
 * swallowed.
 */
package rpl.torlezo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
  public ConnectivityReceiver() {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String status = NetworkUtils.getNetworkStatusText(context);

      ((StatusCallback) context.getApplicationContext()).showStatus(status);
    } catch (Exception ex) {}
  }
}
