/*
 * Writes an MP4 through Mp4Recorder on a worker thread, interleaving size-prefixed frames from one
 * file, passed to onVideoFrame, with 2048-byte PCM chunks passed to feedAudio. In mix mode the
 * audio is a reverbed vocal mixed through AudioJNI with an accompaniment that may be
 * pitch-shifted; otherwise it is the single file at ApiConfig.composePcmPath. Set volumes, pitch
 * and effect before startRecording, which reads chunkSize from a header file and starts the
 * worker; stopRecording ends it early. The listener gets progress on each audio chunk and
 * onFinished when Mp4Recorder reports completion.
 */
package app.mv.recording;

import JNI.pack.AudioJNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import app.audio.AudioController;
import app.codec.ByteUtils;
import app.codec.RawFileReader;
import app.codec.Mp4Recorder;

import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;

public class MvComposer implements Mp4Recorder.RecorderListener {
    private String songPath;
    private Mp4Recorder mixer = null;
    private Thread worker;
    private long effectHandle;
    private File vocalFile;
    private File accompanyFile;
    private File headerFile;
    private File tempFile;
    private File mixOutputFile;
    private RawFileReader vocalReader;
    private RawFileReader accompanyReader;
    private RawFileReader mainReader;
    private long totalBytes;
    private long playedBytes;
    private int chunkSize;
    /**
     * Number of calls allowed after an audio source runs out; startRecording resets it to 8.
     */
    private int tailFrames = 8;
    private int durationSec;
    /**
     * framesDone counts audio chunks handled; its ratio to totalFrames is the reported progress.
     */
    private long framesDone;
    private long totalFrames;
    private volatile boolean running = true;
    /**
     * Video frames fed so far, against which the main loop paces audio.
     */
    private int chunksRead = 0;
    private int trackId;
    private boolean mixEnabled;
    private byte[] pcmBuffer = new byte[100 * 1024];
    private byte[] vocalBuffer  = null;
    private byte[] accompanyBuffer = null;
    private byte[] effectBuffer = null;
    private byte[] mixBuffer = null;
    private byte[] silenceBuffer = null;
    private float vocalVolume = 1.0F;
    private float accompanyVolume = 1.0F;
    private boolean passThrough = false;
    private AudioController.ReverbPreset effectType = AudioController.ReverbPreset.kRecordingStudio;
    private float pitchShift = 0.0F;
    RecordListener listener;
    private RawFileReader singleReader = null;
    public interface RecordListener{
        void onProgress(float progress, int trackId);
        void onFinished(int trackId);
    }

    Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            // 创建MP4混音器
            mixer = new Mp4Recorder(MvComposer.this, durationSec);
            mixer.start(songPath, headerFile, tempFile);

            // 打开视频帧文件
            byte[] chunkHeader = new byte[4];
            openMainReader();

            // 准备音频流（混音或单轨）
            long audioDelayMs = durationSec * 44100L / 1000 * 2 * 2;
            prepareStreams(audioDelayMs);

            // Must follow prepareStreams, which sets totalBytes. This is audio bytes per video
            // chunk: 17640000 bytes with a chunkSize of 2500 give 7056. A chunkSize of 0 throws
            // ArithmeticException. The inner audio loop lets audio run 50 chunks (102400 bytes,
            // about 0.58 s) ahead of the video's share. framesDone advances on every audio chunk,
            // with or without a listener.
            long audioBytesRead = totalBytes / chunkSize;
            boolean vocalFinished = false;
            boolean audioFinished = false;

            // 主循环：视频和音频交替写入
            while (running) {
                // 视频：每次读一帧
                if (!vocalFinished) {
                    vocalFinished = feedVocal(chunkHeader);
                }
                // 音频：写到跟上视频进度为止
                while ((!audioFinished) && (framesDone - 50L) * 2048L < chunksRead * audioBytesRead) {
                    Log.e("ttttttt", "audiobytes = ");
                    audioFinished = mixNextChunk(2048, audioDelayMs);
                }
                // Once the frame file ends, all remaining audio, tail silence included, is written
                // in one pass.
                if (vocalFinished) {
                    // 视频已完，只剩音频
                    while (!audioFinished) {
                        audioFinished = mixNextChunk(2048, audioDelayMs);
                    }
                }
                // A cleared running flag also ends this loop, and the cleanup below still runs, so
                // the recorder is stopped either way.
                if (audioFinished && vocalFinished) break;
            }

            // 清理所有读取器
            releaseMainReader();
            releaseAll();

            // 停止混音器，生成 MP4
            if (mixer != null) {
                mixer.stop();
                mixer = null;
            }

            System.currentTimeMillis();
        }
    };
    public MvComposer(Context context, int durationSec, RecordListener listener, int trackId, boolean mixEnabled) {
        this.listener = listener;
        this.durationSec = durationSec;
        this.trackId = trackId;
        this.mixEnabled = mixEnabled;
    }

    /**
     *   Open the video frame reader
     */
    private void openMainReader() {
        // Each record in mixOutputFile is a 4-byte size followed by that many bytes, as feedVocal
        // reads them.
        mainReader = new RawFileReader(mixOutputFile);
        mainReader.open();
    }

    /**
     *   Finish the audio stream and close the audio readers
     */
    private void releaseAll() {
        if(mixer != null) {
            // A null chunk ends the recorder's audio stream; it is sent before the readers close.
            mixer.feedAudio(null, 0);
        }
        if (vocalReader != null) {
            vocalReader.close();
            vocalReader = null;
        }
        if (accompanyReader != null) {
            accompanyReader.close();
            accompanyReader = null;
        }
        if (singleReader != null) {
            singleReader.close();
            singleReader = null;
        }
        // Stop reverb if it was started
        if (mixEnabled &&
                AudioController.reverbPresetToIndex(effectType) != 100) {
            AudioJNI.stopReverb();
        }
    }

    /**
     *   Close main video reader only
     */
    private void releaseMainReader() {
        if (mainReader != null) {
            mainReader.close();
            mainReader = null;
        }
    }

    public void setVocalVolume(float volume) {
        vocalVolume = volume;
    }

    public void setPitchShift(float shift) {
        pitchShift = shift;
    }

    public Bitmap getThumbnail() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // songPath is set only by startRecording; the retriever is released even when reading
            // the frame fails.
            retriever.setDataSource(songPath);
            return retriever.getFrameAtTime(0);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *   Stop the worker and signal running=false
     */
    public void stopRecording() {
        // The worker sees the cleared flag at its next loop check and still does its cleanup; the
        // wait is capped at 2 s and worker is dropped either way.
        running = false;
        try {
            if (worker != null) {
                worker.join(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        worker = null;
        Log.e("MVComposer", "record finish ....");
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onAudioWritten() {

    }

    @Override
    public void onFinished() {
        if (listener != null) {
            listener.onFinished(trackId);
        }
    }

    /**
     *   Validate parameters, read the chunk size, launch worker thread
     */
    public void startRecording(String headerPath,
                               File hdr,
                               File temp,
                               File out,
                               File vocal, File accompany) {
        // If any argument is null, nothing happens and no error is raised; counters and running
        // are reset so the instance can record again.
        if (headerPath != null && hdr!= null && temp!= null && out!= null && vocal!= null && accompany!= null) {
            songPath = headerPath;
            chunksRead =0;
            tailFrames = 8;
            running = true;
            mixOutputFile = out;
            vocalFile = vocal;
            accompanyFile = accompany;
            headerFile = hdr;
            tempFile = temp;
            byte[] header = new byte[4];
            RawFileReader r = new RawFileReader(hdr);
            r.open();
            r.read(header);
            // The header file's first 4 bytes, converted by ByteUtils.toInt, become chunkSize.
            chunkSize = ByteUtils.toInt(header);
            r.close();
            worker = new Thread(recordTask);
            worker.start();
        }
    }



    public void setAccompanyVolume(float volume) {
        accompanyVolume = volume;
    }
    /**
     *   Set reverb effect type
     */
    public void setEffectType(AudioController.ReverbPreset type) {
        effectType = type;
    }
    /**
     *   Read one video frame; return true if EOF
     */
    private boolean feedVocal(byte[] header) {
        boolean finished = false;
        // A full 4-byte header means another frame; a short or failed read ends the video stream
        // with a null frame.
        int cmd = mainReader.read(header);
        if (cmd == 4) {
            int size = ByteUtils.toInt(header);
            // Grows beyond the initial 100 KiB to fit a larger frame and keeps that size for later
            // frames.
            if (size > pcmBuffer.length) {
                pcmBuffer = new byte[size];
            }
            int length = mainReader.readRange(pcmBuffer, 0, size);
            mixer.onVideoFrame(pcmBuffer, length);
            ++chunksRead;
        } else {
                finished = true;
                mixer.onVideoFrame(null,0);
        }
        return finished;
    }
    /**
     *   Prepare single-track or mixed streams, reverb, etc.
     */
    private void prepareStreams(long delayBytes) {
        if (mixEnabled) {
            // Open vocal and accompaniment readers
            vocalReader = new RawFileReader(vocalFile);
            vocalReader.open();
            accompanyReader = new RawFileReader(accompanyFile);
            accompanyReader.open();

            playedBytes = 0;
            // Compute total duration in audio chunks
            totalBytes = accompanyReader.available();
            framesDone = 0;
            totalFrames = totalBytes / 2048L + 1;

            // Start reverb if needed
            if (AudioController.reverbPresetToIndex(effectType) != 100) {
                // 1024 samples is half of one 2048-byte chunk.
                AudioJNI.startReverb(
                    AudioController.reverbPresetToIndex(effectType),
                    0.7F,
                    1024,
                    44100);
            }
            // Initialize pitch shifter if needed
            if (pitchShift != 0.0F) {
                effectHandle = AudioJNI.openSoundChanger(44100, 2);
                AudioJNI.applyPitchShift(pitchShift, effectHandle);
            }
            // Skip vocal reader if delayBytes is negative
            if (delayBytes < 0L) {
                // A negative delay drops that many leading vocal bytes in a single read.
                byte[] skip = new byte[(int)-delayBytes];
                vocalReader.read(skip);
            }
            // Allocate buffers
            vocalBuffer  = new byte[2048];
            silenceBuffer = new byte[2048];
            accompanyBuffer = new byte[2048];
            mixBuffer = new byte[2048];
            if (pitchShift != 0.0F) {
                effectBuffer = new byte[2048];
            }
        } else {
            // This path reads only ApiConfig.composePcmPath; vocalFile and accompanyFile are
            // not used.
            singleReader = new RawFileReader(new File(ApiConfig.composePcmPath));
            singleReader.open();
            framesDone = 0;
            totalBytes = singleReader.available();
            // Same chunk count formula as mix mode.
            totalFrames = singleReader.available() / 2048 + 1;
            vocalBuffer = new byte[2048];
            silenceBuffer = new byte[2048];
        }
    }

    /**
     *   Mix/pass one chunk from vocal+accomp or single path
     */
    private boolean mixNextChunk(int bytesPerFrame, long delayBytes) {
        boolean finished = false;
        if (listener != null) {
            AppLogger.debug("MVComposer", " audio index : " + framesDone + " total frame : " + totalFrames);
            // framesDone advances before any read, so calls that only feed tail silence or end the
            // stream still count toward progress.
            long f = ++framesDone;
            listener.onProgress((float)f / (float)totalFrames, trackId);
        } else {
            ++framesDone;
        }
        if (mixEnabled) {

            int read = accompanyReader.read(accompanyBuffer);

            // With tailFrames at 8, seven calls feed silence and the eighth returns true.
            if (read <= 0) {
                // Continue writing silence for remaining tail frames
                if (--tailFrames > 0) {
                    mixer.feedAudio(silenceBuffer, bytesPerFrame);
                } else {
                    finished = true;
                }
            } else {
                // Delay vocal if accompaniment starts later
                if (playedBytes - delayBytes >= 0L) {
                    int v = vocalReader.read(vocalBuffer);
                    // Once the vocal runs out, nothing more is fed, yet reading continues until
                    // the accompaniment ends.
                    if (v > 0) {
                        // Apply reverb to vocal chunk if reverb is enabled
                        if (AudioController.reverbPresetToIndex(effectType) != 100) {
                            // Reverb goes onto the vocal here, before mixing.
                            AudioJNI.applyReverb(vocalBuffer);
                        }
                        // pass the vocal through unmixed, or mix it with the accompaniment
                        if (passThrough) {
                            mixer.feedAudio(vocalBuffer, v);
                        } else {
                            if (pitchShift != 0.0F) {
                                // Apply pitch shift to accompaniment, then mix with vocal
                                AudioJNI.changeSoundChunk(accompanyBuffer, bytesPerFrame, effectBuffer, effectHandle);
                                // The count is read / 2, so a short final accompaniment read mixes
                                // and feeds only the bytes actually read.
                                AudioJNI.mixTracks(vocalBuffer, vocalVolume, effectBuffer, accompanyVolume, mixBuffer, 1.0F, read / 2);
                            } else {
                                // Mix vocal and accompaniment directly
                                AudioJNI.mixTracks(vocalBuffer, vocalVolume, accompanyBuffer, accompanyVolume, mixBuffer, 1.0F, read / 2);
                            }

                            mixer.feedAudio(mixBuffer, read);
                        }
                    }
                }
                // Advances by accompaniment bytes read whether or not anything was fed, which is
                // what the delay check measures.
                playedBytes += read;
            }
        } else {
            // Single-track path
            int r = singleReader.read(vocalBuffer);
            // Single-track chunks are fed as read, followed by up to seven silent chunks before
            // the stream ends.
            if (r > 0) {
                mixer.feedAudio(vocalBuffer, r);
            } else if (--tailFrames > 0){
                mixer.feedAudio(silenceBuffer, bytesPerFrame);
            } else {
                finished = true;
            }
        }
        return finished;
    }
}
