/*
 * Checks the controller end to end through broadcasts. An ACS reader gets a permission request
 * and, once permission is granted, reports attach, card state, UID and detach on the channel.
 * Other or missing devices, and refused or deviceless permissions, leave the channel silent.
 */
package app.nfcreader;

import static app.nfcreader.Example.broadcast;
import static app.nfcreader.Example.device;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
    private static final String ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    private final Application context = RuntimeEnvironment.getApplication();
    private final MethodChannel channel = new MethodChannel("reader");
    /**
     * JUnit builds a new instance for each test, so each test has its own channel, reader and
     * registered receiver.
     */
    private final ReaderController reader = new ReaderController(context, channel);

    /**
     * Place and remove both run before idling, so the UID is read while the card is on and all
     * three notifications arrive together. The method returns the channel's whole log, not just
     * this tap's lines.
     */
    private List<String> tapCard() {
        reader.getCardReader().place(new byte[] {0x04, (byte) 0xE1, 0x7F});
        reader.getCardReader().remove();
        shadowOf(Looper.getMainLooper()).idle();
        return channel.lines;
    }

    private boolean permissionAsked() {
        // FLAG_NO_CREATE returns an existing PendingIntent or null, so this is true only if
        // requestPermission built the same intent.
        return PendingIntent.getBroadcast(context, 0, new Intent(ReaderController.ACTION_USB_PERMISSION)
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;
    }

    @Test
    public void acsReaderIsReportedOpenedReadAndClosed() {
        broadcast(context, ATTACHED, device(0x072F), false);
        assertTrue(permissionAsked());
        broadcast(context, ReaderController.ACTION_USB_PERMISSION, device(0x072F), true);
        tapCard();
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device(0x072F), false);
        // The second tapCard, after detach, must add nothing, because a closed reader tells no
        // listener.
        assertEquals(List.of("reader onUsbDeviceStateChanged Attached", "reader onCardStateChanged Present",
                "reader onReadUID 04E17F", "reader onCardStateChanged Absent",
                "reader onUsbDeviceStateChanged Detached"), tapCard());
    }

    @Test
    public void otherOrMissingDeviceOnlyShowsToast() {
        broadcast(context, ATTACHED, device(0x1234), false);
        broadcast(context, ATTACHED, null, false);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The connected USB device is not an ACS smart card reader", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), channel.lines);
        assertFalse(permissionAsked());
    }

    @Test
    public void deniedOrDevicelessPermissionLeavesReaderClosed() {
        broadcast(context, ReaderController.ACTION_USB_PERMISSION, device(0x072F), false);
        broadcast(context, ReaderController.ACTION_USB_PERMISSION, null, true);
        // Without a granted open the reader stays closed, so the tap produces no lines.
        assertEquals(List.of(), tapCard());
    }
}
