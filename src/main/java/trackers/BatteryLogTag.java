/*
 * Holds only the log tag constant "BatteryTracker"; the private constructor blocks instances.
 */
package trackers;

public final class BatteryLogTag {
    public static final String TAG = "BatteryTracker";

    private BatteryLogTag() {
    }
}
