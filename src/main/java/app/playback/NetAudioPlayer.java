/*
 * Plays live voice pulled from the native mic layer: a local stream and, when a host id is set, a
 * host stream. Each stream is Opus-decoded and written to a 44.1 kHz stereo AudioTrack.
 * startPlayback starts the playback thread, and stop clears running and waits up to 2 s; that
 * thread builds and releases the track and decoders itself. Each pass mixes or picks a stream,
 * fills gaps with silence and paces itself by frameIntervalMs. Flags set from other threads
 * (muted, hostMuted, paused, hostId) steer each pass, and Listener reports the host voice
 * appearing or stopping, plus a stamp value on every pass.
 */
package app.playback;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;
import JNI.pack.OpusDecoderJNI;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class NetAudioPlayer {
    /**
     * Created and released by the playback thread, not by startPlayback or stop.
     */
    private AudioTrack track;
    /**
     * When set, one silence chunk replaces decoded audio on each data pass, and idle passes never
     * back off.
     */
    private boolean muted = false;
    /**
     * The host stream is fetched only for ids above 0.
     */
    private int hostId = -1;
    private Thread playThread;
    private volatile boolean running;
    /**
     * Set when the host changes and cleared when a host packet calibrates the jitter gap; that
     * calibrating packet is not played.
     */
    private boolean needHostSync = true;
    private Listener listener;
    /**
     * Drops decoded host audio; with hostMuted also set, the loop only sleeps.
     */
    private boolean paused = false;
    /**
     * Drops local audio on the play path.
     */
    private boolean hostMuted = false;
    /**
     * Target milliseconds per pass; it starts at 21, close to one 3840-byte silence chunk (960
     * frames / 44100 ≈ 21.8 ms), and is then set from decoded packet size.
     */
    private long frameIntervalMs = 21;

    public void muteHost() {
        hostMuted = true;
    }

    public void resume() {
        paused = false;
    }

    public void unmuteHost() {
        hostMuted = false;
    }

    /**
     * Waits at most 2 s, so the thread may still be releasing the track after this returns.
     */
    public void stop() {
        running = false;
        try {
            playThread.join(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        /**
         * Called with true when host packets start arriving and false after 1.5 s without them.
         */
        void onHostVoiceChanged(boolean earphones);

        /**
         * Receives the second stamp value of the latest local packet, on every pass.
         */
        void onVoiceLevel(int volume);
    }

    /**
     * Each call starts a new thread; running is set before start so the loop does not exit at
     * once.
     */
    public void startPlayback(Listener callback) {
        paused = false;
        hostMuted = false;
        this.listener = callback;
        playThread = new Thread(playRunnable);
        running = true;
        playThread.start();
    }

    public void pause() {
        paused = true;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Only a different id forces recalibration of the host jitter gap.
     */
    public void setHostId(int id) {
        if (hostId != id) {
            needHostSync = true;
        }
        hostId = id;
    }

    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Read once: the number of silence chunks written on each idle pass.
            int timeGap = KRoomJNI.getTimeGap();
            long delay = 0;
            int offset = 0;
            int size = 0;
            long prevDoEventTime = 0;
            int doEvent = 0;
            int headsetCount = 0;
            boolean needLocalSync = true;
            // Zeroed 3840-byte chunk used for all silence writes.
            byte[] ret = new byte[3840];
            int[] micStamp = new int[3];
            int[] userStamp = new int[3];
            byte[] packet = new byte[4096];
            byte[] userPacket = new byte[4096];
            byte[] decoded = new byte[48000];
            byte[] userDecoded = new byte[48000];
            // One decoder per stream, so their decoding states stay separate.
            long opusHandle = OpusDecoderJNI.create(48000, 2);
            long userOpusHandle = OpusDecoderJNI.create(48000, 2);
            // 12, 2 and the final 1 are the values of CHANNEL_OUT_STEREO, ENCODING_PCM_16BIT and
            // MODE_STREAM.
            int streamBufSize = AudioTrack.getMinBufferSize(44100, 12, 2);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 12, 2, streamBufSize, 1);
            track.setStereoVolume(1f, 1f);
            track.play();

            // 预先写入静音数据
            {
                int written = 0;
                // Pre-fills silence until within two chunks of the buffer size; a 14144-byte
                // buffer stops after 2 chunks, since 7680 ≥ 14144 - 7680.
                if (streamBufSize > 3840 * 2) {
                    while (written < streamBufSize - 3840 * 2) {
                        written += track.write(ret, 0, 3840);
                    }
                }
            }
            // startTime and the pass counter size form the pacing clock.
            long startTime = System.currentTimeMillis();

            // Cleared after an idle back-off so the next data pass re-prefills the track and
            // restarts the pacing clock.
            boolean prefillEachTurn = true;
            while (running) {
                // With both flags set, no packets are read at all; the loop only sleeps 50 ms.
                if (paused && hostMuted) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Local copy so a whole pass uses one id even if setHostId runs meanwhile.
                int hostId = NetAudioPlayer.this.hostId;
                int dataSize = KMicJNI.getVoiceData(packet, micStamp);
                if (dataSize != 0) {
                    offset = micStamp[1];
                }

                int userDataSize = 0;
                if (hostId > 0) {
                    userDataSize = KMicJNI.getHostVoiceData(userPacket, userStamp, hostId);
                }

                // doEvent 1 means the host was reported present. The timer starts on the first
                // pass without host data, and after more than 1500 ms of such passes absence is
                // reported; any host packet resets it.
                if (doEvent != 0 && userDataSize == 0) {
                    if (prevDoEventTime == 0) {
                        prevDoEventTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - prevDoEventTime > 1500) {
                        listener.onHostVoiceChanged(false);
                        doEvent = 0;
                        prevDoEventTime = 0;
                    }
                }

                if (userDataSize > 0) {
                    prevDoEventTime = 0;
                }

                if (userDataSize > 0 && doEvent == 0) {
                    listener.onHostVoiceChanged(true);
                    doEvent = 1;
                }

                // Idle pass. Unless muted, consecutive idle passes are counted, and after 100 each
                // one sleeps 100 ms without writing silence or advancing the pacing counter.
                // Before that, timeGap silence chunks keep the track fed.
                if (dataSize == 0 && userDataSize == 0) {
                    if (!muted) {
                        headsetCount++;
                        if (headsetCount > 100) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            prefillEachTurn = false;
                            continue;
                        }
                    }

                    for (int i = 0; i < timeGap; ++i) {
                        track.write(ret, 0, 3840);
                    }
                } else {
                    // Back from a back-off: the track is refilled and the clock restarted, so
                    // pacing does not try to catch up on the idle time.
                    if (!prefillEachTurn) {
                        prefill(track, ret, streamBufSize, 3840);
                        startTime = System.currentTimeMillis();
                        size = 0;
                        prefillEachTurn = true;
                    }

                    int decodedSize = OpusDecoderJNI.decode(opusHandle, packet, dataSize, decoded);
                    int hostDecodedSize = OpusDecoderJNI.decode(userOpusHandle, userPacket, userDataSize, userDecoded);
                    Log.d("KNetAudioPlayer", " decode voice dada len : " + decodedSize + " ,time stamp : " + micStamp[1]);

                    // On the first calibration, when both streams still need sync, nothing is
                    // played; only streams that delivered a packet are calibrated.
                    if (needLocalSync && needHostSync) {
                        headsetCount = 0;
                        if (dataSize > 0) {
                            updateJitterGap(decodedSize, 0);
                            needLocalSync = false;
                        }
                        if (userDataSize > 0) {
                            needHostSync = false;
                            updateJitterGap(hostDecodedSize, hostId);
                        }
                    } else {
                        // A calibrating packet is zeroed here so it is not played.
                        if (needLocalSync && dataSize > 0) {
                            updateJitterGap(decodedSize, 0);
                            dataSize = 0;
                            needLocalSync = false;
                        }
                        if (needHostSync && userDataSize > 0) {
                            needHostSync = false;
                            updateJitterGap(hostDecodedSize, hostId);
                            hostDecodedSize = 0;
                        }
                        // hostMuted clears the local size and paused clears the host size, so the
                        // branches below choose from what remains.
                        if (hostMuted) {
                            dataSize = 0;
                        }
                        if (paused) {
                            hostDecodedSize = 0;
                        }
                        if (muted) {
                            track.write(ret, 0, 3840);
                        } else if (dataSize > 0 && doEvent != 0) {
                            {
                                // Mixes over the longer stream: byte counts are halved to
                                // interleaved 16-bit samples, and the shorter stream is padded
                                // with zeros.
                                int numFrames = decodedSize > hostDecodedSize ? decodedSize : hostDecodedSize;
                                numFrames /= 2;
                                int[] mixedFrame32 = new int[numFrames];
                                short[] mixedFrame = new short[numFrames];
                                int maxVal = 0;
                                {
                                    final double eigenValue = 0.3;
                                    for (int i = 0; i < numFrames; ++i) {
                                        short data1 = 0;
                                        if (i * 2 + 1 < decodedSize) {
                                            int data10 = decoded[i * 2] & 0xff;
                                            data1 = (short)(((decoded[i * 2 + 1] & 0xff) << 8) | data10);
                                        }
                                        short userData = 0;
                                        if (i * 2 + 1 < hostDecodedSize) {
                                            int data11 = userDecoded[i * 2] & 0xff;
                                            userData = (short)(((userDecoded[i * 2 + 1] & 0xff) << 8) | data11);
                                        }
                                        // Local at 0.3 plus host: a local 20000 with a host 30000
                                        // gives 36000, above 32767, so all samples are scaled by
                                        // 32767.5 / 36000 and that one becomes 32767; proportions
                                        // between samples are kept.
                                        if (hostDecodedSize > 0) {
                                            mixedFrame32[i] = (int)(eigenValue * data1 + userData);
                                        } else {
                                            mixedFrame32[i] = data1;
                                        }

                                        if (Math.abs(mixedFrame32[i]) > maxVal) {
                                            maxVal = Math.abs(mixedFrame32[i]);
                                        }
                                    }
                                }
                                float coefficient = 1.0f;
                                if (maxVal > 0x7fff) {
                                    coefficient = 32767.50F / maxVal;
                                }
                                for (int i = 0; i < numFrames; ++i) {
                                    mixedFrame[i] = (short)((float)mixedFrame32[i] * coefficient);
                                }
                                // 播放混音数据
                                track.write(mixedFrame, 0, mixedFrame.length);
                            }
                        } else if (dataSize > 0) {
                            // 本地数据有效
                            track.write(decoded, 0, decodedSize);
                        } else if (doEvent != 0) {
                            // 只有主播数据有效，播主播数据
                            track.write(userDecoded, 0, hostDecodedSize);
                        }
                        // Only non-calibration data passes reset the idle counter.
                        headsetCount = 0;
                    }
                }

                if (delay > 0) {
                    Log.d("KNetAudioPlayer", "play per frame use time : " + (System.currentTimeMillis() - delay));
                }
                delay =  System.currentTimeMillis();

                // After pass n, sleeps until n * frameIntervalMs has elapsed since startTime, if
                // more than 5 ms ahead: at 21 ms, pass 10 with 190 ms elapsed sleeps 20 ms. Late
                // passes get no sleep, so the loop catches up.
                ++size;
                if (frameIntervalMs * size > System.currentTimeMillis() - startTime) {
                    long time = frameIntervalMs * size - (System.currentTimeMillis() - startTime);
                    if (time > 5) {
                        Log.d("KNetAudioPlayer", "audio play should wait time : " + time);
                        try {
                            Thread.sleep(time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (listener != null) {
                    listener.onVoiceLevel(offset);
                }
            }

            // Cleanup runs on the playback thread once running is false.
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }

            OpusDecoderJNI.destroy(opusHandle);
            OpusDecoderJNI.destroy(userOpusHandle);
        }

        // Converts decoded bytes to ms at 44100 Hz and 4 bytes per frame: 3840 bytes gives 21.77
        // ms. frameIntervalMs truncates that to 21, while the native layer gets the exact float
        // with the stream's id (0 for local).
        private void updateJitterGap(int decoded, int hostId) {
            float msecond = decoded / 44100.0F / 4.0F * 1000.0F;
            frameIntervalMs = (long) msecond;
            KMicJNI.setJitterGap(msecond, hostId);
        }

        // Same silence pre-fill as at thread start, reused after an idle back-off.
        private void prefill(AudioTrack track, byte[] ret, int streamBufSize, int writeLen) {
            int written = 0;
            if (streamBufSize > writeLen * 2) {
                while (written < streamBufSize - writeLen * 2) {
                    written += track.write(ret, 0, writeLen);
                }
            }
        }
    };

    Runnable oldPlayRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] packet = new byte[16384];
            byte[] ret = new byte[3840];
            int[] stamp = new int[3];
            long opusHandle = OpusDecoderJNI.create(48000, 2);

            byte[] decoded = new byte[48000];
            int size = 0;
            int bufSize = AudioTrack.getMinBufferSize(44100, 3, 2);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 3, 2, bufSize, 1);
            track.setStereoVolume(1f, 1f);
            track.play();

            if (bufSize > ret.length * 2) {
                while (size < bufSize - ret.length * 2) {
                    size += track.write(ret, 0, ret.length);
                }
            }

            int headsetCount = 0;
            int timeStamp = 0;
            while (running) {
                int dataSize = KMicJNI.getVoiceData(packet, stamp);
                if (dataSize != 0) {
                    timeStamp = stamp[1];
                }

                if (dataSize == 0) {
                    headsetCount++;
                    if (headsetCount > 100) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        track.write(ret, 0, ret.length);
                    }
                } else {
                    headsetCount = 0;

                    int decodedSize = OpusDecoderJNI.decode(opusHandle, dataSize > 0 ? packet : null, dataSize, decoded);
                    Log.d("KNetAudioPlayer", " decode voice dada len : " + decodedSize + " ,time stamp : " + stamp[1]);
                    track.write(decoded, 0, decodedSize);
                }

                if (listener != null) {
                    listener.onVoiceLevel(timeStamp);
                }
            }

            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }

            OpusDecoderJNI.destroy(opusHandle);
        }
    };
}
