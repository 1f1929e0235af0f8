/*
 * Builds a card reader, registers a broadcast receiver for USB attach, detach and
 * permission-result actions, and turns the reader's card-state changes into notifications posted
 * to the main thread. When a card arrives, it sends the PC/SC get-data command, checks the
 * trailing 90 00 status and posts the UID as hex. When the card leaves, it posts only the state.
 * The receiver and the notifiers are each handed this controller, which exposes its context,
 * channel and handler to them.
 */
package app.nfcreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cardreader.CardReader;

import io.flutter.plugin.common.MethodChannel;

/**
 * Joins the USB smart card reader to the Flutter channel: it hears the reader's USB broadcasts and
 * reports the card state and each card's UID.
 */
public final class ReaderController {
    /**
     * The constructor's filter and requestPermission's PendingIntent must both use this action,
     * and the tests rebuild the same intent to check for the PendingIntent.
     */
    public static final String ACTION_USB_PERMISSION = "com.samelement.mifare_nfc_reader.USB_PERMISSION";
    private static final String TAG = "ReaderController";
    /** PC/SC get data: the UID of the card. */
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    public final Context context;
    public final MethodChannel channel;
    /**
     * Every notification is posted to this main-looper handler, so channel calls leave the
     * listener's thread and keep their posting order.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final CardReader cardReader = new CardReader();

    public ReaderController(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
        // The listener is set before the receiver is registered, and only currentState is used.
        cardReader.setOnStateChangeListener((previousState, currentState) -> onCardState(currentState));
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(new SystemEventReceiver(this, 0), filter, Context.RECEIVER_EXPORTED);
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void requestPermission(UsbDevice device) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // Request code 0 and this exact intent identify the PendingIntent, so asking again reuses
        // the existing one.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).requestPermission(device, permissionIntent);
    }

    private void onCardState(int state) {
        boolean present = state == CardReader.CARD_PRESENT;
        // The state is posted before the UID, so the channel sees Present first and then the UID.
        handler.post(new StateNotifier(this, present ? "Present" : "Absent", 1));
        if (!present) {
            return;
        }
        try {
            // This runs synchronously inside the listener call, while the card is still on.
            // transmit throws when there is no card or the reader is closed, and the catch below
            // handles that.
            byte[] response = cardReader.transmit(GET_UID);
            // The last two bytes are the status word. For example, a 3-byte UID 04 E1 7F gives a
            // 5-byte response, so length is 3, bytes 3 and 4 are 90 00, and "04E17F" is posted.
            int length = response.length - 2;
            // Checking length < 0 first rejects any response shorter than two bytes before it is
            // indexed.
            if (length < 0 || response[length] != (byte) 0x90 || response[length + 1] != 0x00) {
                // On failure the whole response is logged, status bytes included.
                Log.w(TAG, "Get UID failed: " + hex(response, response.length));
                return;
            }
            handler.post(new StateNotifier(this, hex(response, length), 2));
        } catch (RuntimeException e) {
            Log.e(TAG, "Get UID failed", e);
        }
    }

    /**
     * Returns the first length bytes as uppercase two-digit hex; a length of 0 gives an empty
     * string.
     */
    private static String hex(byte[] bytes, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }
}
