/*
 * Reports whether sound currently goes to earphones, using the AudioManager from the application
 * context. If that service is missing, the answer is no earphones.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.quavovo.hsing.HSingApplication;

/**
 * Where the sound goes out.
 */
public class AudioRouteUtil {

    /**
     * True when the output goes to earphones: a wired headset or headphones, a USB headset, or a
     * Bluetooth headset.
     */
    public static boolean isHeadsetConnected() {
        AudioManager audioManager = (AudioManager) HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        // On API 23 and later, the output device list is scanned. The first wired, USB or
        // Bluetooth headset type found returns true; a speaker or earpiece falls through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        return true;
                    default:
                        break;
                }
            }
            // Here the older flag checks below are not consulted.
            return false;
        }
        // Before API 23, any one of these three AudioManager flags is enough.
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
    }
}
