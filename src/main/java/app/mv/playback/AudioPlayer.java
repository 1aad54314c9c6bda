/*
 * Plays a vocal and an accompaniment raw PCM file together on its own thread, reading 20 ms
 * chunks, passing them through the AudioJNI reverb, pitch-shift and mix calls, and writing the
 * result to a stereo 16-bit AudioTrack. prepare() comes first, since it stores the paths and
 * listener and creates and starts the track that run() writes to; startPlayback() then starts the
 * thread, and stopPlayback() ends it and releases the track. mute, seekTo, setStartOffset and the
 * volume setters change fields that the loop reads on every chunk.
 */
package app.mv.playback;

import JNI.pack.AudioJNI;

import app.audio.AudioController;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioPlayer  extends Thread {

    /**
     * Both callbacks run on the player thread: onProgress after each chunk of file audio is
     * written, onPlayFinished when run() returns with running still set.
     */
    public interface PlayerListener{
        public void onProgress(float progress, int time);
        public void onPlayFinished();
    }
    private AudioTrack track = null;
    int minBufferSize = 0;
    /**
     * Bytes of file audio written so far; silence written while muted is not counted, and a seek
     * replaces the count with the target.
     */
    public long playedBytes = 0;
    public int sampleRate = 44100;
    /**
     * Set by seekTo from another thread and applied by run() only after the next unmuted chunk, so
     * a seek requested while muted waits for unmute.
     */
    private long seekTargetBytes = 0;
    private boolean muted = false;
    private volatile boolean running = false;
    private long totalBytes = 0;
    private int bufferBytes = 0;
    private float mixVolume = 1.0F;
    /**
     * Accompaniment offset in bytes, a multiple of 16 from setStartOffset; negative skips the
     * start of the accompaniment, positive holds it back behind the vocal.
     */
    private int startOffset = 0;//bytes
    private float vocalVolume = 1.0F;
    private float accompanyVolume = 1.0F;
    private float pitchShift = 0.0F;
    private int effectType = 0;
    private String vocalPath;
    private String accompanyPath;
    private PlayerListener progressListener;
    private boolean seekPending;
    private long effectHandle;
    private Object lock = new Object();
    public void setAccompanyVolume(float volume) {
        accompanyVolume = volume;
    }
    public void setVocalVolume(float volume) {
        vocalVolume = volume;
    }
    public void unmute() {
        muted = false;
    }
    /**
     * running must be true before start() or the loop exits at once; a Thread starts only once, so
     * each AudioPlayer plays a single session.
     */
    public void startPlayback() {
        running = true;
        start();
    }
    public void stopPlayback() {
        // Clearing running and the AudioJNI.stopReverb() call share the lock with the per-chunk calls in
        // run(), so none of those runs after this.
        synchronized (lock) {
            running = false;
            AudioJNI.stopReverb();
        }
        long now = System.currentTimeMillis();
        try {
            // Waits up to 2 s for run() to leave its loop, and interrupts the thread if it is
            // still alive.
            join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(isAlive()) {
            this.interrupt();
        }


        Log.i("MVAudioPlayer", "ChorusAudioPlayer free  " + (System.currentTimeMillis() - now));

        synchronized (lock) {
            // The track is released only after that wait, then set to null so a second
            // stopPlayback skips this block.
            if (track != null) {
                if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    track.stop();
                }
                track.release();
                track = null;
            }
        }
    }

    @Override
    public void run() {
        Log.i("MVAudioPlayer", "----Start run----");
        // A seek flagged before the thread began is dropped; offset holds the startOffset the loop
        // last applied, so later changes can be detected.
        seekPending = false;
        int offset = startOffset;
        RandomAccessFile vocalFile = null;
        RandomAccessFile accompanyFile = null;
        try {
            // Buffer size for a 20ms frame
            bufferBytes = sampleRate * 2 * 2 * 20 / 1000;
            // Start reverb
            if (effectType != 100) {
                // At 44100 Hz, 2 channels and 2 bytes per sample, bufferBytes is 44100 × 4 × 20 /
                // 1000 = 3528, so the reverb gets 1764 samples per chunk. For index 100 the engine
                // is still started, with the kRecordingStudio preset, but the loop never calls
                // applyReverb.
                AudioJNI.startReverb(effectType, 0.7F, bufferBytes/2, sampleRate);
            } else {
                // Fall back to the recording-studio preset
                AudioJNI.startReverb(AudioController.reverbPresetToIndex(AudioController.ReverbPreset.kRecordingStudio), 0.7F, bufferBytes/2, sampleRate);
            }
            // Init pitch shifter
            if (pitchShift != 0.0F) {
                // The pitch shifter is opened only for a non-zero pitchShift, and its handle is
                // closed after the loop under the same test.
                effectHandle = AudioJNI.openSoundChanger(sampleRate, 2);
                AudioJNI.applyPitchShift(pitchShift, effectHandle);
            }
            // Open vocal and accompaniment readers
            vocalFile = new RandomAccessFile(vocalPath, "r");
            FileChannel vocalChannel = vocalFile.getChannel();
            FileChannel accompanyChannel = null;
            accompanyFile = new RandomAccessFile(accompanyPath, "r");
            accompanyChannel = accompanyFile.getChannel();
            long accompanyPos;
            ByteBuffer accompanyBuffer = ByteBuffer.allocate(bufferBytes);
            ByteBuffer vocalBuffer = ByteBuffer.allocate(bufferBytes);
            byte[] accompanyChunk = new byte[bufferBytes];
            byte[] vocalChunk = new byte[bufferBytes];
            byte[] silenceChunk = new byte[bufferBytes];
            byte[] effectChunk = null;
            if (pitchShift != 0.0F) {
                effectChunk = new byte[bufferBytes];
            }
            // A negative offset starts the accompaniment that many bytes in: -7056 (40 ms) begins
            // reading at byte 7056. A positive offset is handled inside the loop.
            if (offset < 0L) {
                accompanyPos = -offset;
                accompanyChannel.position(accompanyPos);
            } else {
                accompanyPos = 0L;
            }
            while (running) {
                // Muted chunks write silence without reading either file or advancing playedBytes;
                // the blocking stream write paces the loop, and seeks and offset changes wait
                // until unmute.
                if (muted) {
                    // Write silence when muted
                    track.write(silenceChunk, 0, bufferBytes);
                } else if (vocalChannel.read(vocalBuffer) != -1L) {
                    // Read next vocal chunk
                    vocalBuffer.rewind();
                    vocalBuffer.get(vocalChunk);
                    vocalBuffer.clear();

                    if (pitchShift != 0.0F){
                        // The shifted vocal lands in effectChunk, which the mix below takes as its
                        // vocal input in place of vocalChunk.
                        AudioJNI.changeSoundChunk(vocalChunk, bufferBytes, effectChunk, effectHandle);
                    }
                    // With offset 17632 (100 ms), chunks go out vocal-only while playedBytes is 0
                    // to 14112; at 17640, playedBytes - offset is 8 and mixing starts.
                    if (accompanyChannel != null) {
                        // Handle negative offset by delaying accompaniment
                        if (playedBytes - offset >= 0) {
                            // Read accompaniment chunk
                            int r = accompanyChannel.read(accompanyBuffer);
                            accompanyPos += r;
                            // The loop ends once the accompaniment is exhausted or the bytes read
                            // from it exceed totalBytes, the vocal file's length.
                            if (r != -1 && accompanyPos <= totalBytes) {
                                accompanyBuffer.rewind();
                                accompanyBuffer.get(accompanyChunk);
                                accompanyBuffer.clear();
                                // Apply reverb to accompaniment if needed
                                if (effectType != 100) {
                                    synchronized (lock) {
                                        if (running){
                                            AudioJNI.applyReverb(accompanyChunk);
                                        }
                                    }
                                }
                                // Mix vocal and accompaniment
                                if (pitchShift == 0.0F) {
                                    // vocalChunk is the fifth argument and is the buffer written
                                    // to the track below.
                                    AudioJNI.mixTracks(accompanyChunk, vocalVolume, vocalChunk, accompanyVolume, vocalChunk, mixVolume, bufferBytes / 2);
                                } else {
                                    AudioJNI.mixTracks(accompanyChunk, vocalVolume, effectChunk, accompanyVolume, vocalChunk, mixVolume, bufferBytes / 2);
                                }
                            } else {
                                break; // End of accompaniment
                            }
                        }
                    } else {
                        // Play vocal only: apply reverb if needed
                        if (effectType != 100) {
                            synchronized (lock) {
                                if (running){
                                    AudioJNI.applyReverb(vocalChunk);
                                }
                            }
                        }
                    }
                    // Write mixed audio out
                    playedBytes += bufferBytes;
                    // playedBytes grows by a full chunk even when the last file read was shorter.
                    track.write(vocalChunk, 0, bufferBytes);
                    // Update progress listener
                    if (progressListener != null) {
                        // Progress is played bytes over the vocal file's length; the time uses
                        // 176.4 bytes per ms, so 352800 bytes report 2000 ms.
                        float progress = (float)playedBytes / (float)totalBytes;
                        double timeMs = (double) playedBytes / 176.4;

                        progressListener.onProgress(progress, (int) timeMs);
                    }

                    // Handle seek request
                    if (seekPending) {
                        // The vocal jumps to the target and the accompaniment to target minus
                        // offset, clamped at 0, which keeps their relative lead: target 176400
                        // with offset 17632 puts the accompaniment at 158768.
                        seekPending = false;
                        playedBytes = seekTargetBytes;
                        vocalChannel.position(playedBytes);
                        if (accompanyChannel != null) {
                            accompanyPos = (playedBytes - offset) < 0L ? 0L : playedBytes - offset;
                            accompanyChannel.position(accompanyPos);
                        }
                    }
                    // If startOffset changed, reset accompaniment position
                    if (startOffset != offset) {
                        offset = startOffset;
                        accompanyPos = (playedBytes - offset) < 0L ? 0L : playedBytes - offset;
                        accompanyChannel.position(accompanyPos);
                    }
                } else {
                    break; // End of vocal
                }
            }
            // Cleanup resources
            vocalChannel.close();
            vocalFile.close();
            if (accompanyChannel != null) {
                accompanyChannel.close();
            }
            accompanyFile.close();
            if (pitchShift != 0.0F){
                AudioJNI.closeSoundChanger(effectHandle);
            }
            Log.i("MVAudioPlayer", "recodeData player finished");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(vocalFile);
            closeQuietly(accompanyFile);
        }
        // running is still true when the loop ended by end of file, end of accompaniment or an
        // exception, but false after stopPlayback, so a stop reports no completion.
        if (running) {
            if (progressListener != null) {
                progressListener.onPlayFinished();
            }
        }
    }
    private static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void seekTo(long positionMs) {
        if (!running) {
            return;
        }
        // Converts ms to bytes and floors to a whole chunk: 1010 ms gives 178164 bytes, 178164 /
        // 3528 = 50, so the target is 176400.
        long pos = (long) ((double) positionMs * 176.4) / bufferBytes * bufferBytes;
        seekTargetBytes = pos;
        seekPending = true;
    }
    public void mute() {
        muted = true;
    }
    /**
     * run() writes to the track made here, so this must precede startPlayback; totalBytes, the
     * vocal file's length, drives progress and the accompaniment end check.
     */
    public void prepare(String vocalPath, String accompanyPath, PlayerListener listener, float pitchShift) {
        this.vocalPath = vocalPath;
        this.accompanyPath = accompanyPath;
        progressListener = listener;
        this.pitchShift = pitchShift;

        File vocalFile = new File(vocalPath);
        totalBytes = vocalFile.length();
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        track.play();
    }
    public long getPositionMs() {
        // sampleRate * 4 / 1000.0 is 176.4, as progress uses. So 176400 bytes read here as
        // 1000 ms, as in onProgress.
        return (long) (playedBytes / (sampleRate * 4 / 1000.0));
    }
    public void setStartOffset(int ms) {
        // ms is truncated toward zero to a 20 ms step, turned into bytes and cleared of its low 4
        // bits: 100 ms gives 17640, then 17632; -50 ms gives -40 ms and -7056. The int product
        // stays in range only while the stepped ms is within ±12160.
        int aligned = ms / 20 * 20;
        startOffset = sampleRate * 4 * aligned / 1000 >> 4 << 4;
    }
    public void setEffectType(AudioController.ReverbPreset type) {
        // Map reverb type to library value
        effectType = AudioController.reverbPresetToIndex(type);
        // selectReverbType takes effect at once, even during playback; index 100 is never passed
        // to it.
        if (effectType != 100) {
            AudioJNI.selectReverbType(effectType);
        }
    }

}
