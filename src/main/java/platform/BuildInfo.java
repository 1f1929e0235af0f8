package platform;

import android.os.Build;

public final class BuildInfo {
    /** The running Android API level. */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    private BuildInfo() {
    }
}
