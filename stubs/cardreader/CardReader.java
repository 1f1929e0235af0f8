package cardreader;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

/**
 * Stand-in for the ACS reader's vendor SDK and the reader itself, which can't be had here.
 * place and remove do what a hand does with a card.
 */
public class CardReader {
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    /** Hears the card state of the open reader. */
    public interface OnStateChangeListener {
        void onStateChange(int previousState, int currentState);
    }

    private OnStateChangeListener listener;
    private boolean open;
    private byte[] uid;

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void open(UsbDevice device) {
        if (!AcsDeviceChecker.isSupported(device)) {
            throw new IllegalArgumentException("Not an ACS smart card reader: " + device);
        }
        open = true;
    }

    public void close() {
        open = false;
    }

    public byte[] transmit(byte[] command) {
        if (!open || uid == null) {
            throw new IllegalStateException(open ? "No card" : "Reader is closed");
        }
        if (!Arrays.equals(command, GET_UID)) {
            return new byte[] {0x6A, (byte) 0x81};
        }
        byte[] response = Arrays.copyOf(uid, uid.length + 2);
        response[uid.length] = (byte) 0x90;
        return response;
    }

    public void place(byte[] uid) {
        this.uid = uid;
        tell(CARD_ABSENT, CARD_PRESENT);
    }

    public void remove() {
        uid = null;
        tell(CARD_PRESENT, CARD_ABSENT);
    }

    private void tell(int previousState, int currentState) {
        if (open && listener != null) {
            listener.onStateChange(previousState, currentState);
        }
    }
}
