package trackers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.nfcreader.SystemEventReceiver;

/**
 * Keeps one state from Android's broadcasts; type 0 tracks charging, 1 whether the battery is okay,
 * and any other value whether storage is okay.
 */
public final class PowerStateHolder {
    public final int type;
    /** Null until the first broadcast. */
    public Boolean state;

    public PowerStateHolder(Context context, int type) {
        this.type = type;
        String[] actions;
        switch (type) {
            case 0:
                actions = new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                        BatteryManager.ACTION_CHARGING, BatteryManager.ACTION_DISCHARGING};
                break;
            case 1:
                actions = new String[] {Intent.ACTION_BATTERY_OKAY, Intent.ACTION_BATTERY_LOW};
                break;
            default:
                actions = new String[] {Intent.ACTION_DEVICE_STORAGE_OK, Intent.ACTION_DEVICE_STORAGE_LOW};
                break;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(new SystemEventReceiver(this, 1), filter, Context.RECEIVER_EXPORTED);
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
