/*
 * Builds a controller on the Robolectric application context and drives it with USB broadcasts and
 * card taps. After each step it idles the main looper, so the receiver and any posted
 * notifications run before the next step.
 */
package app.nfcreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part, then broadcasts what the phone would when an ACS reader is
 * plugged in, a card is put on it and taken off, and the reader is unplugged.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Only the vendor id varies. 0x072F matches AcsDeviceChecker's id, and any other value gives a
     * device that the checker rejects.
     */
    static UsbDevice device(int vendorId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2200, 0, 0, 0, "ACS", "ACR122U", "1.0",
                new UsbConfiguration[0], "0", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
    }

    static void broadcast(Context context, String action, UsbDevice device, boolean granted) {
        context.sendBroadcast(new Intent(action)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling delivers the broadcast to the registered receivers and runs whatever they post
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        MethodChannel channel = new MethodChannel("nfc_reader");
        // The constructor registers the USB receiver, so it must run before the first broadcast.
        ReaderController reader = new ReaderController(context, channel);
        UsbDevice acr = device(0x072F);

        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, acr, false);
        broadcast(context, ReaderController.ACTION_USB_PERMISSION, acr, true);
        // place calls the listener at once, and the listener reads the UID; the posted notifiers
        // run only at the idle below.
        reader.getCardReader().place(new byte[] {0x04, (byte) 0xA2, 0x1B, 0x3C});
        shadowOf(Looper.getMainLooper()).idle();
        reader.getCardReader().remove();
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, acr, false);
    }
}
