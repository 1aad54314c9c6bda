/*
 * Probes the camera and microphone by briefly opening each device and releasing it, reporting
 * false on any exception or when recording doesn't start.
 */
package com.quavovo.hsing.utils;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class DeviceCapabilityChecker {

    /**
     * 检测摄像头是否可用
     *
     * @return false 为不可用,true为可用
     */
    public static boolean isCameraAvailable() {
        Camera camera = null;
        try {
            // Opening the default camera and reading its parameters both fail when the device is
            // missing or held elsewhere; the release in the catch frees a camera that opened but
            // then failed.
            camera = Camera.open();
            camera.getParameters();
            camera.release();
            camera = null;
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            return false;
        }
        return true;
    }

    /**
     * 检测麦克风是否可用
     *
     * @return false 为不可用,true为可用
     */
    public static boolean isMicAvailable() {
        AudioRecord audioRecord = null;
        try {
            int frequency = 22050;
            int channelConfig =  AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioEncoding);
            // Uses 22050 Hz mono 16-bit with the minimum buffer; a recorder still stopped after
            // startRecording counts as unavailable.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfig, audioEncoding, bufferSize);
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    audioRecord.release();
                    return false;
                } else {
                    audioRecord.release();
                    audioRecord = null;
                }
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            return false;
        }
        return true;
    }
}
