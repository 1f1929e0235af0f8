/*
 * Holds only the log tag constant "StorageTracker"; the private constructor blocks instances.
 */
package trackers;

public final class StorageLogTag {
    public static final String TAG = "StorageTracker";

    private StorageLogTag() {
    }
}
