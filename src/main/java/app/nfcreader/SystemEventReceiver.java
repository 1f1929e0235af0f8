/*
 * Single broadcast receiver whose kind, fixed at construction, picks one of five handlers and the
 * type that target is cast to. Kind 0 drives a USB card reader: attach, detach and permission
 * intents become status messages posted on the reader's handler and become open, close or
 * permission-request calls. Kind 1 turns power, battery or storage intents into a boolean on a
 * state holder. Kind 2 classifies the active network into an integer code, kind 3 parses intents
 * for a callback, and any other kind closes a web view activity on request. A target of the wrong
 * type for its kind fails with a ClassCastException on the first broadcast.
 */
package app.nfcreader;

import logging.AppLogger;

import trackers.PowerStateHolder;
import trackers.PowerLogTag;
import trackers.BatteryLogTag;
import trackers.StorageLogTag;

import checks.ParamChecks;

import platform.TelephonyStateCallback;
import platform.NetworkStateCallback;

import cardreader.AcsDeviceChecker;

import receivers.IntentHelper;
import receivers.ReceiverCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.Objects;

/**
 * Instances hold no mutable state, so each onReceive call works only from the intent, the context
 * and the two final fields.
 */
public final class SystemEventReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: 0 is the USB reader, 1 power state, 2 network type, 3
     * parsed callback, and anything else the web view close.
     */
    public final int kind;
    /**
     * Object the selected branch acts on; its required type depends on kind (ReaderController,
     * PowerStateHolder, NetworkStateCallback, ReceiverCallback or WebViewActivity).
     */
    public final Object target;

    public SystemEventReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Shared scratch value. The USB branch uses it as an action code, where the starting 2
        // means the permission action. The network branch uses it as a network type code, where 2
        // survives for cases that set nothing.
        int code = 2;
        switch (kind) {
            case 0:
                final String action = intent.getAction();
                System.out.println("ACTION " + action);
                // A broadcast with no action throws NullPointerException here rather than reaching
                // the switch below.
                Objects.requireNonNull(action);
                final UsbDevice usbDevice;
                final ReaderController reader =
                        (ReaderController) target;
                // Actions are first mapped to codes: 0 for attach, 1 for detach, 2 for the
                // permission action (left at its initial value) and -1 for anything else, which
                // the default case ignores.
                switch (action) {
                    case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                        code = 0;
                        break;
                    case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                        code = 1;
                        break;
                    case "com.samelement.mifare_nfc_reader.USB_PERMISSION":
                        break;
                    default:
                        code = -1;
                        break;
                }
                switch (code) {
                    case 0:
                        usbDevice = intent.getParcelableExtra("device");
                        // Throws if the controller has no card reader, before the device is
                        // examined.
                        Objects.requireNonNull(reader.getCardReader());
                        // An unsupported device only gets a toast, so no state message is posted
                        // and no permission is requested.
                        if (!AcsDeviceChecker.isSupported(usbDevice)) {
                            Toast.makeText(reader.context, "The connected USB device is not an ACS smart card reader", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        } else {
                            // Attached is posted before the permission request, so listeners see
                            // the device even if opening it in the permission branch fails later.
                            reader.handler.post(new StateNotifier(reader, "Attached", 0));
                            reader.requestPermission(usbDevice);
                        }
                        return;
                    case 1:
                        // Posting only queues the message for the handler's thread, so listeners
                        // are notified independently of whether close succeeds.
                        reader.handler.post(new StateNotifier(reader, "Detached", 0));
                        reader.getCardReader().close();
                        return;
                    case 2:
                        // A denied permission or a missing extra is logged. A granted permission
                        // with no device extra returns silently, and an open failure is logged and
                        // reported to listeners as "Detached", since the reader is unusable.
                        if (intent.getBooleanExtra("permission", false)) {
                            usbDevice = intent.getParcelableExtra("device");
                            if (usbDevice != null) {
                                try {
                                    // A successful open posts no state message from this receiver.
                                    reader.getCardReader().open(usbDevice);
                                    return;
                                } catch (Exception e) {
                                    System.err.println("Error opening USB device: " + e.toString());
                                    reader.handler.post(new StateNotifier(reader, "Detached", 0));
                                    return;
                                }
                            }
                            return;
                        }
                        System.err.println("USB permission not granted");
                        return;
                    default:
                        return;
                }
            case 1:
                // Both parameters are checked before target is cast, and the checks run for every
                // holder type.
                ParamChecks.requireParameter(context, "context");
                ParamChecks.requireParameter(intent, "intent");
                PowerStateHolder holder = (PowerStateHolder) target;
                // holder.type picks the intent family: 0 is power, 1 is battery and anything else
                // is storage. Actions outside the family leave the state untouched.
                switch (holder.type) {
                    case 0:
                        String powerAction = intent.getAction();
                        if (powerAction != null) {
                            AppLogger.get().debug(PowerLogTag.TAG, "Received " + powerAction);
                            switch (powerAction) {
                                // The plug events and the charging actions feed one flag:
                                // connected or charging sets true, and the opposites set false.
                                case "android.intent.action.ACTION_POWER_CONNECTED":
                                    holder.setState(true);
                                    break;
                                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                    holder.setState(false);
                                    break;
                                case "android.os.action.CHARGING":
                                    holder.setState(true);
                                    break;
                                case "android.os.action.DISCHARGING":
                                    holder.setState(false);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (intent.getAction() != null) {
                            AppLogger.get().debug(BatteryLogTag.TAG, "Received " + intent.getAction());
                            String batteryAction = intent.getAction();
                            if (batteryAction != null) {
                                // The hash comparison only narrows the candidates. equals confirms
                                // the exact action, so a string with a colliding hash cannot
                                // change the state.
                                int batteryHash = batteryAction.hashCode();
                                if (batteryHash != -1980154005) {
                                    if (batteryHash == 490310653) {
                                        if (batteryAction.equals("android.intent.action.BATTERY_LOW")) {
                                            holder.setState(false);
                                            // This break leaves the holder.type switch, and
                                            // control then reaches the return after it.
                                            break;
                                        }
                                    }
                                } else if (batteryAction.equals("android.intent.action.BATTERY_OKAY")) {
                                    holder.setState(true);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        if (intent.getAction() != null) {
                            AppLogger.get().debug(StorageLogTag.TAG, "Received " + intent.getAction());
                            String storageAction = intent.getAction();
                            if (storageAction != null) {
                                // Same hash-then-equals check as the battery case: storage OK sets
                                // true and storage low sets false.
                                int storageHash = storageAction.hashCode();
                                if (storageHash != -1181163412) {
                                    if (storageHash == -730838620) {
                                        if (storageAction.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                            holder.setState(true);
                                            break;
                                        }
                                    }
                                } else if (storageAction.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    holder.setState(false);
                                    break;
                                }
                            }
                        }
                        break;
                }
                return;
            case 2:
                // Map the active network to a network type code; 2 is kept for Wi-Fi and subtype 18.
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Code 0 is used both for a missing connectivity service and for a
                // SecurityException while reading the active network.
                if (connectivityManager == null) {
                    code = 0;
                } else {
                    try {
                        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // No active network, or one that is not connected, gives code 1 whatever
                        // its type.
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            code = 1;
                        } else {
                            switch (activeNetworkInfo.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                case ConnectivityManager.TYPE_MOBILE_DUN:
                                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                                    // Mobile networks are graded by subtype. For example, subtype
                                    // 13 gives 5, the same code as WiMAX below, and an unlisted
                                    // subtype gives 6.
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case 1:
                                        case 2:
                                            code = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            code = 4;
                                            break;
                                        case 13:
                                            code = 5;
                                            break;
                                        case 18:
                                            break;
                                        case 20:
                                            // Subtype 20 yields 9 only from Android Q onward; on
                                            // older releases it yields 0.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                code = 9;
                                                break;
                                            }
                                            code = 0;
                                            break;
                                        default:
                                            code = 6;
                                            break;
                                    }
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    break;
                                case ConnectivityManager.TYPE_WIMAX:
                                    code = 5;
                                    break;
                                case ConnectivityManager.TYPE_ETHERNET:
                                    code = 7;
                                    break;
                                default:
                                    code = 8;
                                    break;
                            }
                        }
                    } catch (SecurityException e) {
                        code = 0;
                    }
                }
                NetworkStateCallback networkState = (NetworkStateCallback) target;
                // On Android S and later, a code of 5 is not reported directly. Instead, a
                // TelephonyStateCallback built around the same target is registered on the main
                // executor and then unregistered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && code == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing telephony service throws here and is caught below, like any
                        // RuntimeException from the registration calls.
                        Objects.requireNonNull(telephonyManager);
                        final TelephonyStateCallback telephonyCallback = new TelephonyStateCallback(networkState);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
                        telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                        return;
                    } catch (RuntimeException e) {
                        // The fallback reports the coarse code 5, so the target still receives a
                        // value.
                        NetworkStateCallback.updateNetworkType(5, networkState);
                        return;
                    }
                }
                // All other codes, and code 5 before Android S, are reported straight to the
                // target.
                NetworkStateCallback.updateNetworkType(code, networkState);
                return;
            case 3:
                // The sticky broadcast replayed at registration is skipped, so the callback only
                // sees broadcasts that arrive afterwards.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                ReceiverCallback callback = (ReceiverCallback) target;
                // The callback's own config and device are passed to the parser with the intent,
                // and the parsed result goes back to that same callback.
                callback.onResult(IntentHelper.parse(context, intent, callback.config, callback.device));
                return;
            default:
                // The literal is the receiver of equals, so a null action is handled. Any other
                // action, or none, leaves the activity open.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) target).finish();
                    return;
                }
                return;
        }
    }
}
