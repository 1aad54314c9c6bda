/*
 * Plays a finished take by mixing the voice PCM file with the accompaniment PCM file into an
 * AudioTrack. open measures the playable voice length: the file size, clamped by the byte count
 * AudioFileWriter saved in recorderInfoPath. It then builds and starts a 16-bit stereo track and
 * sets the mix gain, and play runs the loop on this thread. The loop reads 20 ms chunks from both
 * files and applies reverb to the voice and optional pitch shift to the accompaniment. It mixes
 * them, writes the result out, and picks up seek and start-offset changes between chunks.
 * stopPlayback ends the loop and frees the track, and the FrameGate from open receives the
 * outcome.
 */
package app.audio;

import JNI.pack.AudioJNI;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 通过合并本地pcm文件来播放作品
 */
public class AudioPlayer extends Thread {

    private AudioTrack audioTrack = null;
    int minBufferSize = 0;
    /**
     * Bytes sent to the track, counted in whole 20 ms chunks. Seeks overwrite it.
     */
    public long playedBytes = 0;
    private boolean playing = false;
    /**
     * 24000 until open sets the real rate. The chunk size and setStartOffset use whatever value is
     * current.
     */
    public int sampleRate = 24000;
    private long seekPosition = 0;
    private boolean paused = false;
    private boolean finished = false;
    private boolean running = false;
    /**
     * Playable voice bytes: the voice file length, lowered to the saved length when that is
     * smaller.
     */
    private long totalBytes = 0;
    private int bufferSize_20ms;

    /**
     * Set by open. It receives allow(...) once run finishes.
     */
    private FrameGate listener = null;
    /**
     * Overwritten by open from refLevel.
     */
    private float gainFactor = 1.0f;
    /**
     * The playback byte position where the voice starts. A negative value skips that many voice
     * bytes at the start.
     */
    private int startOffset = 0;
    /**
     * A preset index from reverbPresetToIndex, where 100 means no reverb.
     */
    private int reverbType = 0;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    private float pitchShift = 0.0f;
    private long effectHandle;

    /**
     * Both gains must lie in 0.0 to 2.0 inclusive. In the mix, left scales the voice and right
     * scales the accompaniment.
     */
    public void setVolume(float left, float right) {
        if (left > 2.0 || left < 0.0 || right > 2.0 || right < 0.0)
            throw new RuntimeException();

        leftVolume = left;
        rightVolume = right;
    }

    public long getPositionMs() {
        // At 44100 Hz the divisor is 176.4, so 176400 bytes reads as 1000 ms.
        long milli = (long) (playedBytes / (sampleRate * 4 / 1000.0)); // 已播放字节数
        // / (采样频率*每帧4个字节 / 1000毫秒)。
        return milli;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * open must come first, because run writes to the track and uses the sample rate that open
     * set.
     */
    public void play() {
        running = true;
        start();
    }

    public void stopPlayback() {
        AppLogger.info("AudioPlayer", "----call stop----");
        running = false;
        long startTime = System.currentTimeMillis();
        try {
            // Gives run up to 2 seconds to leave its loop and stop the track itself before the
            // track is released below. A thread still alive is interrupted, which ends a paused
            // sleep.
            join(2000); // 在2秒之内播放线程会停止播放。
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.isAlive()) {
            this.interrupt();
            AppLogger.error("AudioPlayer", "call free, but thread is alive ");
        }
        /**
         * 关闭混响效果
         */
        AudioJNI.stopReverb();
        long endTime = System.currentTimeMillis();
        long totalTime = endTime - startTime;
        AppLogger.info("AudioPlayer", "AudioPlayer free  " + totalTime);
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();// 释放内存空间。
            audioTrack = null;
        }
    }

    public void run() {

        AppLogger.info("AudioPlayer", "----Start run----");
        long skip = seekPosition;
        int pos = startOffset;
        RandomAccessFile input1 = null;
        RandomAccessFile input2 = null;

        try {
            // 20 ms of 16-bit stereo: 3528 bytes at 44100 Hz, or 1920 bytes at the default 24000.
            bufferSize_20ms = sampleRate * 2 * 2 * 20 / 1000;
            // With 100 the reverb engine still starts with the studio preset, but applyReverb is
            // skipped on every chunk.
            if (reverbType != 100) {
                AudioJNI.startReverb(reverbType, 0.7f, bufferSize_20ms / 2,
                        sampleRate);
            } else {
                AudioJNI.startReverb(
                        AudioController.reverbPresetToIndex(AudioController.ReverbPreset.kRecordingStudio),
                        0.7f, bufferSize_20ms / 2, sampleRate);
            }

            // Pitch shift only touches the accompaniment. data3 receives the shifted copy, while
            // data2 remains the array written to the track.
            if (pitchShift != 0.0f) {
                effectHandle = AudioJNI.openSoundChanger(sampleRate, 2);
                AudioJNI.applyPitchShift(pitchShift, effectHandle);
            }

            // Accompaniment
            input2 = new RandomAccessFile(
                    ApiConfig.accompanyPcmPath, "r");
            FileChannel inc2 = input2.getChannel();

            // Singing recording
            input1 = new RandomAccessFile(
                    ApiConfig.recorderPcmPath, "r");
            FileChannel inc1 = input1.getChannel();

            ByteBuffer byteBuffer1 = ByteBuffer.allocate(bufferSize_20ms);
            ByteBuffer byteBuffer2 = ByteBuffer.allocate(bufferSize_20ms);

            byte[] data1 = new byte[bufferSize_20ms]; // 存放人声
            byte[] data2 = new byte[bufferSize_20ms]; // 存放伴奏
            byte[] data3 = null;

            if (pitchShift != 0.0f) {
                data3 = new byte[bufferSize_20ms];
            }

            long len2 = 0;

            // A negative offset means that many voice bytes are skipped before playback starts.
            // len2 counts voice bytes consumed, which are checked against totalBytes.
            if (pos < 0) {
                len2 = -pos;
                inc1.position(len2);
            }

            while (running) {
                if (paused) {
                    // Polls every 200 ms while paused.
                    Thread.sleep(200);
                } else {
                    int num2 = inc2.read(byteBuffer2);
                    // The end of the accompaniment file ends playback.
                    if (num2 != -1) {
                        ((Buffer) byteBuffer2).rewind();
                        byteBuffer2.get(data2);
                        ((Buffer) byteBuffer2).clear();

                        if (pitchShift != 0.0f) {

                            AudioJNI.changeSoundChunk(data2, bufferSize_20ms, data3, effectHandle);
                        }

                        if (inc1 == null) {

                            if (reverbType != 100) {
                                AudioJNI.applyReverb(data2);
                            }

                        } else {

                            // 人声偏移之前只播放伴奏
                            if (playedBytes - pos >= 0) {

                                // Reached once playedBytes reaches the start offset. For example,
                                // an offset of 35280 bytes (200 ms at 44100 Hz) sends the first 10
                                // chunks with accompaniment only.
                                int num1 = inc1.read(byteBuffer1);
                                len2 += num1;
                                // Playback also stops at the end of the voice file, or once the
                                // voice bytes consumed pass the clamped totalBytes.
                                if (num1 == -1 || len2 > totalBytes) {
                                    break;
                                }
                                ((Buffer) byteBuffer1).rewind();
                                byteBuffer1.get(data1);
                                ((Buffer) byteBuffer1).clear();

                                if (reverbType != 100) {
                                    AudioJNI.applyReverb(data1); // 为人声调用音频层的DSP即混响。
                                }

                                // The mix result lands in data2, the array that is then written to
                                // the track.
                                if (pitchShift == 0.0f)
                                    AudioJNI.mixTracks(data1, leftVolume, data2,
                                            rightVolume, data2, gainFactor,
                                            bufferSize_20ms / 2); // 混音2个数组
                                else
                                    AudioJNI.mixTracks(data1, leftVolume, data3,
                                            rightVolume, data2, gainFactor,
                                            bufferSize_20ms / 2); // 混音2个数组

                            }

                        }

                        // Advances by a full chunk even when the last accompaniment read was
                        // short.
                        playedBytes += bufferSize_20ms;
                        audioTrack.write(data2, 0, bufferSize_20ms);

                        // A position set by seek() is applied after the current chunk. The
                        // accompaniment jumps to the new byte position, and the voice jumps to
                        // that position minus the start offset, floored at 0.
                        if (seekPosition != skip) {
                            playedBytes = seekPosition;
                            skip = seekPosition;

                            inc2.position(playedBytes);
                            if (inc1 != null) {
                                long jump = playedBytes - pos;

                                if (jump < 0) {
                                    jump = 0;
                                }

                                inc1.position(jump);
                                len2 = jump;
                            }
                        } // seek end

                        // A start offset changed through setStartOffset during playback re-aligns
                        // the voice the same way.
                        if (pos != startOffset) {
                            pos = startOffset;

                            if (inc1 != null) {

                                long jump = playedBytes - pos;

                                if (jump < 0) {
                                    jump = 0;
                                }

                                inc1.position(jump);
                                len2 = jump;
                            }

                        }

                    } else {
                        break;
                    }
                }

            }

            // Reached only when the loop ends without an exception. Otherwise finished stays
            // false.
            audioTrack.stop();
            inc2.close();
            input2.close();
            if (inc1 != null)
                inc1.close();
            input1.close();

            if (pitchShift != 0.0f) {
                AudioJNI.closeSoundChanger(effectHandle);
            }

            playing = false;
            finished = true;
            AppLogger.info("AudioPlayer",
                    "recodeData player finished");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Covers the exception paths. On the normal path the files are already closed, and
            // closing them again does nothing.
            closeQuietly(input2);
            closeQuietly(input1);
        }

        // Outcomes: a loop that ended on its own while running reports true. One ended by
        // stopPlayback reports false, as does an exception while running.
        if (!running) {
            listener.allow(!finished);
        } else {
            listener.allow(finished);
        }

        AppLogger.info("AudioPlayer", "----End run----");
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file == null)
            return;
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void seek(int parts) {
        // parts is in ten-thousandths of totalBytes. For example, 3333 of 1000000 bytes gives
        // 333300, aligned down to 333296; the loop applies it after its next chunk.
        seekPosition = (parts * totalBytes / 10000) >> 4 << 4; // 对齐到16字节。
    }

    public void open(FrameGate gate, int sampleRate, int refLevel,
                     float pitchShift) {

        File inputFile = new File(ApiConfig.recorderPcmPath);
        totalBytes = inputFile.length();
        RandomAccessFile input = null;

        try {
            input = new RandomAccessFile(ApiConfig.recorderInfoPath, "r");
            long length = input.readLong();
            input.close();
            input = null;
            AppLogger.debug("AudioPlayer", "file size : "
                    + totalBytes + " ,real size: " + length);

            // If the info file can't be read, totalBytes stays the full file length.
            if (totalBytes > length)
                totalBytes = length;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(input);
        }

        this.pitchShift = pitchShift;
        this.listener = gate;
        this.sampleRate = sampleRate;
        minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
                AudioFormat.CHANNEL_OUT_FRONT_LEFT
                        | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT);
        // A stereo 16-bit streaming track at the given rate. It starts playing at once so that
        // run's writes are heard as they arrive.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate,
                AudioFormat.CHANNEL_OUT_FRONT_LEFT
                        | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        if (audioTrack != null)
            playing = true;

        finished = false;

        // The gain is 13000 divided by a refLevel in 1 to 32767; for example, 6500 gives 2.0. Any
        // other refLevel gives 0.45.
        if (refLevel > 0 && refLevel <= 32767) {
            gainFactor = (float) (13000.0 / refLevel);
        } else {
            gainFactor = 0.45f;
        }
    }

    public long getDuration() {
        // Uses an integer divisor, which is 176 at 44100 Hz, so 1764000 bytes reads as 10022 ms.
        long milli = totalBytes * 1 / (sampleRate * 4 / 1000); // 音频数据长度，源于pcm文件所以就是音频的长度
        // / (采样频率*每帧4个字节 / 1000毫秒)。
        return milli;
    }

    public void setStartOffset(int milliseconds) {
        // 对齐到20ms，再转换为16字节对齐的字节偏移
        milliseconds = (milliseconds / 20) * 20;
        // Example at 44100 Hz: 1234 ms rounds to 1220, which gives 215208 bytes, aligned down to
        // 215200. It uses the current sampleRate, so call it after open.
        int offset = (int) ((long) sampleRate * 4 * milliseconds / 1000);
        startOffset = ((offset >> 4) << 4);
    }

    public void setPaused(boolean paused) {
        // run checks this flag at the top of each loop pass, so a pause takes effect after the
        // current chunk.
        this.paused = paused;
        if (this.paused)
            this.playing = false;
        else
            this.playing = true;
    }

    public void setReverbType(AudioController.ReverbPreset reverbPreset) {
        // Can change during playback because run reads reverbType on every chunk. 100 (kNoReverb)
        // skips selectReverbType.
        this.reverbType = AudioController.reverbPresetToIndex(reverbPreset);

        if (reverbType != 100) {
            AudioJNI.selectReverbType(reverbType);
        }
    }
}
