package receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import app.nfcreader.SystemEventReceiver;

/** Follows which audio encodings the output takes, from the HDMI audio plug broadcast. */
public final class ReceiverCallback {
    /** The attributes of the audio being played. */
    public final AudioAttributes config;
    /** The output the audio is routed to, or null when unknown. */
    public final AudioDeviceInfo device;
    public int[] encodings;

    public ReceiverCallback(Context context, AudioAttributes config, AudioDeviceInfo device) {
        this.config = config;
        this.device = device;
        context.registerReceiver(new SystemEventReceiver(this, 3),
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), Context.RECEIVER_EXPORTED);
    }

    public void onResult(int[] encodings) {
        this.encodings = encodings;
    }
}
