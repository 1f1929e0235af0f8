/*
 * Holds only the log tag constant "PowerTracker"; the private constructor blocks instances.
 */
package trackers;

public final class PowerLogTag {
    public static final String TAG = "PowerTracker";

    private PowerLogTag() {
    }
}
