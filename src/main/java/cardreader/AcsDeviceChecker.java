package cardreader;

import android.hardware.usb.UsbDevice;

/** Tells ACS smart card readers from other USB devices by their vendor id. */
public final class AcsDeviceChecker {
    public static final int ACS_VENDOR_ID = 0x072F;

    private AcsDeviceChecker() {
    }

    public static boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID;
    }
}
