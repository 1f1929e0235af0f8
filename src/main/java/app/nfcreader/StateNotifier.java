/*
 * Runnable that forwards its message string to the reader's method channel, where kind picks the
 * method: 0 for USB device state, 1 for card state, and any other value for a read UID, with no
 * result callback.
 */
package app.nfcreader;

public final class StateNotifier implements Runnable {
    public final int kind;
    public final ReaderController reader;
    public final String message;

    public StateNotifier(ReaderController reader, String message, int kind) {
        this.kind = kind;
        this.reader = reader;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                reader.channel.invokeMethod("onUsbDeviceStateChanged", this.message, null);
                return;
            case 1:
                reader.channel.invokeMethod("onCardStateChanged", this.message, null);
                return;
            default:
                reader.channel.invokeMethod("onReadUID", this.message, null);
                return;
        }
    }
}
