package platform;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.nfcreader.SystemEventReceiver;

/**
 * Keeps the type of the active network: 0 unknown, 1 offline, 2 Wi-Fi, 3 2G, 4 3G, 5 4G, 6 other
 * cellular, 7 Ethernet, 8 other, 9 5G standalone, 10 5G non-standalone.
 */
public final class NetworkStateCallback {
    public int networkType;

    public NetworkStateCallback(Context context) {
        context.registerReceiver(new SystemEventReceiver(this, 2),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
    }

    public static void updateNetworkType(int networkType, NetworkStateCallback target) {
        target.networkType = networkType;
    }
}
