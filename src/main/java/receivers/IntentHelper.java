package receivers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.stream.IntStream;

public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * The encodings the output takes: the device's own; else, for a plugged HDMI sink, 16-bit PCM and
     * each listed encoding that plays directly for config; else 16-bit PCM alone.
     */
    public static int[] parse(Context context, Intent intent, AudioAttributes config, AudioDeviceInfo device) {
        if (device != null) {
            return device.getEncodings();
        }
        int[] listed = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 1 || listed == null) {
            return new int[] {AudioFormat.ENCODING_PCM_16BIT};
        }
        IntStream direct = IntStream.of(listed).filter(encoding -> encoding != AudioFormat.ENCODING_PCM_16BIT
                && AudioTrack.isDirectPlaybackSupported(new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(48000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build(), config));
        return IntStream.concat(IntStream.of(AudioFormat.ENCODING_PCM_16BIT), direct).toArray();
    }
}
