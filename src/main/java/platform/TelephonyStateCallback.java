/*
 * Writes a network type into a shared NetworkStateCallback each time telephony reports new display
 * info: 10 for an NR NSA or NR advanced override, otherwise 5.
 */
package platform;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

/** Tells 4G (5) from 5G non-standalone (10) by the display's override network type. */
public final class TelephonyStateCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    private final NetworkStateCallback target;

    public TelephonyStateCallback(NetworkStateCallback target) {
        this.target = target;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
        int override = displayInfo.getOverrideNetworkType();
        // Any other override, including none, counts as 4G.
        boolean nsa = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
        NetworkStateCallback.updateNetworkType(nsa ? 10 : 5, target);
    }
}
