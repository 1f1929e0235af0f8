/*
 * Covers the power, battery and storage holders, the connectivity mapping and its telephony
 * refinement, HDMI audio encodings with IntentHelper.parse, and closing the web view activity.
 * Helpers send a broadcast and idle the main looper, or set the active network through the
 * Robolectric shadow. Another helper hides one system service behind a ContextWrapper, so the
 * fallback values can be reached.
 */
package app.nfcreader;

import static android.media.AudioFormat.*;
import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import io.flutter.plugins.urllauncher.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import platform.NetworkStateCallback;
import receivers.IntentHelper;
import receivers.ReceiverCallback;
import trackers.PowerStateHolder;

/** The jobs of SystemEventReceiver beside the USB reader, each through the broadcast it hears. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper runs every receiver registered for the action before the caller reads
     * any state.
     */
    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Boolean stateAfter(PowerStateHolder holder, String action) {
        send(action);
        return holder.state;
    }

    @Test
    public void powerTrackerFollowsCharging() {
        PowerStateHolder power = new PowerStateHolder(context, 0);
        // ACTION_BATTERY_LOW is not in the type 0 filter, so state keeps its initial null.
        assertNull(stateAfter(power, Intent.ACTION_BATTERY_LOW));
        assertTrue(stateAfter(power, Intent.ACTION_POWER_CONNECTED));
        assertFalse(stateAfter(power, Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(stateAfter(power, BatteryManager.ACTION_CHARGING));
        assertFalse(stateAfter(power, BatteryManager.ACTION_DISCHARGING));
    }

    @Test
    public void batteryTrackerFollowsBatteryLevel() {
        PowerStateHolder battery = new PowerStateHolder(context, 1);
        assertFalse(stateAfter(battery, Intent.ACTION_BATTERY_LOW));
        assertTrue(stateAfter(battery, Intent.ACTION_BATTERY_OKAY));
    }

    @Test
    public void storageTrackerFollowsStorage() {
        // Type 2 falls into the default branch, which uses the storage filter.
        PowerStateHolder storage = new PowerStateHolder(context, 2);
        assertFalse(stateAfter(storage, Intent.ACTION_DEVICE_STORAGE_LOW));
        assertTrue(stateAfter(storage, Intent.ACTION_DEVICE_STORAGE_OK));
    }

    private void connect(int type, int subtype) {
        // A negative type clears the active network, which the mapping reports as 1, offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                        true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Calls onReceive directly with the given context, so a wrapped context can hide services. No
     * broadcast is sent, so only this direct call updates the callback.
     */
    private int networkType(Context receiving) {
        NetworkStateCallback callback = new NetworkStateCallback(context);
        new SystemEventReceiver(callback, 2).onReceive(receiving, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return callback.networkType;
    }

    private int networkType(int type, int subtype) {
        connect(type, subtype);
        return networkType(context);
    }

    private Context without(String service) {
        return new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                // Returns null for the named service only, which forces the receiver down its
                // no-service path.
                return service.equals(name) ? null : super.getSystemService(name);
            }
        };
    }

    @Test
    public void networkTrackerFollowsConnectivityBroadcast() {
        NetworkStateCallback callback = new NetworkStateCallback(context);
        connect(TYPE_ETHERNET, 0);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        // TYPE_ETHERNET maps to 7 through a real broadcast to the registered receiver.
        assertEquals(7, callback.networkType);
    }

    @Test
    public void networkTypeMapsTypeAndSubtype() {
        assertEquals(2, networkType(TYPE_WIFI, 0));
        assertEquals(3, networkType(TYPE_MOBILE, NETWORK_TYPE_GPRS));
        assertEquals(4, networkType(TYPE_MOBILE, NETWORK_TYPE_UMTS));
        // A mobile connection with subtype IWLAN is expected as 2, the Wi-Fi value, not a cellular
        // one.
        assertEquals(2, networkType(TYPE_MOBILE, NETWORK_TYPE_IWLAN));
        assertEquals(9, networkType(TYPE_MOBILE, NETWORK_TYPE_NR));
        // GSM falls to 6, the other-cellular value.
        assertEquals(6, networkType(TYPE_MOBILE, NETWORK_TYPE_GSM));
        assertEquals(8, networkType(TYPE_BLUETOOTH, 0));
        assertEquals(1, networkType(-1, 0));
        // With no connectivity service the type stays 0, unknown.
        assertEquals(0, networkType(without(Context.CONNECTIVITY_SERVICE)));
    }

    @Test
    public void fourGAsksTelephonyForFiveGAndFallsBackToFourG() {
        // The shadow reports LTE with an NR NSA override, matching the 10 that
        // TelephonyStateCallback writes for that override.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setTelephonyDisplayInfo(
                ShadowTelephonyManager.createTelephonyDisplayInfo(NETWORK_TYPE_LTE,
                        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        assertEquals(10, networkType(TYPE_MOBILE, NETWORK_TYPE_LTE));
        // Without a telephony service, LTE keeps the 4G value 5.
        assertEquals(5, networkType(without(Context.TELEPHONY_SERVICE)));
    }

    /**
     * These attributes are passed as config, and direct playback support is registered for this
     * exact value.
     */
    private static final AudioAttributes MOVIE = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();

    /**
     * Lists AC3 and DTS. parse reads this list only when the state is 1, plugged.
     */
    private static Intent hdmiPlug(int state) {
        return new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {ENCODING_AC3, ENCODING_DTS});
    }

    @Test
    public void audioEncodingsFollowNewHdmiPlugsOnly() {
        context.sendStickyBroadcast(hdmiPlug(1));
        // The sticky plug was sent before registering and encodings stays null, so only later
        // plugs count.
        ReceiverCallback callback = new ReceiverCallback(context, MOVIE, null);
        assertNull(callback.encodings);
        context.sendBroadcast(hdmiPlug(0));
        shadowOf(Looper.getMainLooper()).idle();
        // State 0 makes parse return 16-bit PCM alone and ignore the listed encodings.
        assertArrayEquals(new int[] {ENCODING_PCM_16BIT}, callback.encodings);
    }

    @Test
    public void parseTakesDeviceThenDirectHdmiEncodings() {
        // Only AC3 at 48000 Hz stereo for MOVIE plays directly, which matches parse's query. DTS
        // fails, so the result is PCM and then AC3.
        ShadowAudioTrack.addDirectPlaybackSupport(new AudioFormat.Builder().setEncoding(ENCODING_AC3)
                .setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(), MOVIE);
        assertArrayEquals(new int[] {ENCODING_PCM_16BIT, ENCODING_AC3},
                IntentHelper.parse(context, hdmiPlug(1), MOVIE, null));
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build();
        // Gives the device E-AC3 as its only reported format.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mFormats",
                new int[] {ENCODING_E_AC3});
        // A non-null device wins: its encodings are returned and the intent's list is ignored.
        assertArrayEquals(new int[] {ENCODING_E_AC3}, IntentHelper.parse(context, hdmiPlug(1), MOVIE, device));
    }

    @Test
    public void webViewClosesOnCloseActionOnly() {
        // setupActivity runs onCreate, which registers the close-action receiver.
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        send("other action");
        // A broadcast of any other action reaches none of the activity's receivers, so the
        // activity keeps running.
        assertFalse(activity.isFinishing());
        send("close action");
        assertTrue(activity.isFinishing());
    }
}
