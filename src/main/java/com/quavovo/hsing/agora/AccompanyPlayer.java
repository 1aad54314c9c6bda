/*
 * Feeds two streams of decoded audio to AgoraImpl.pushData: an accompaniment track decoded by the
 * native decoder and resampled to 44100 Hz when needed, and a warm-up clip decoded from an asset
 * with MediaCodec. Each decoder runs on its own thread and writes into its own ring, outRing or
 * warmRing. One long-lived thread, started by the constructor, drains both rings in 2048-byte
 * chunks every 10 ms. Volatile flags steer the threads: stopped and suspended govern the track
 * decode, generation lets a newer playAccompany retire an older decode, and released is checked by
 * the draining loop, the decode loops and writeOutput. After release, getInstance builds a fresh
 * instance with a new draining thread.
 */
package com.quavovo.hsing.agora;

import JNI.pack.AudioJNI;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.StateCallback;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.utils.AudioRouteUtil;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.ToastUtils;

import app.audio.RingBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class AccompanyPlayer implements Runnable, StateCallback {
    private static volatile AccompanyPlayer instance;
    private volatile boolean stopped;
    /**
     * bufferA receives each chunk read from warmRing and bufferB each chunk from outRing; both are
     * 2048 bytes, the unit pushed to AgoraImpl.
     */
    private byte[] bufferA;
    private volatile boolean suspended;
    private byte[] bufferB;
    private RingBuffer warmRing;
    private boolean enabled;
    private volatile boolean ready;
    private RingBuffer outRing;
    /**
     * Counts accompaniment bytes written to outRing for the current track; getTotalBytes returns
     * it only once ready is set.
     */
    private volatile long totalBytes;
    /**
     * Starts true and is cleared in the constructor just before the draining thread starts;
     * otherwise run would exit at once.
     */
    private volatile boolean released = true;
    /**
     * Bumped by each playAccompany; a decode thread keeps running only while its captured value
     * still matches.
     */
    private volatile int generation;
    private Thread decodeThread;

    // 伴奏播放管理类（解码、重采样和发送）是否销毁

    private AccompanyPlayer() {
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        enabled = true;
        stopped = true;
        suspended = false;
        ready = false;

        //监听耳机的插拔
        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            // Registers for headset and mic changes, which onState passes on to AgoraImpl.
            service.addStateCallback(this);
        }

        warmRing = new RingBuffer(200 * 2048);
        outRing = new RingBuffer(200 * 2048);

        released = false;
        new Thread(AccompanyPlayer.this, "SoundDecoder").start();
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is built even when several
     * threads call this at once.
     */
    public static AccompanyPlayer getInstance() {
        if (instance == null) {
            synchronized (AccompanyPlayer.class) {
                if (instance == null) {
                    instance = new AccompanyPlayer();
                }
            }
        }
        return instance;
    }

    public void stop() {
        // Ends the current track's decode loop; the warm-up clip and the draining thread keep
        // running.
        this.stopped = true;
    }

    @Override
    public void run() {
        while (!released) {
            // Each 10 ms pass sends at most one chunk from each ring; a chunk goes out only when
            // its readInto returns true, and a stream with none is passed as null with length 0.
            if (warmRing.availableBytes() > 0 || outRing.availableBytes() > 0) {
                boolean hasWarm = warmRing.readInto(bufferA);
                boolean hasListen = outRing.readInto(bufferB);
                if (hasWarm && hasListen) {
                    AgoraImpl.pushData(bufferB, bufferB.length, bufferA, bufferA.length);
                } else if (hasWarm) {
                    AgoraImpl.pushData(null, 0, bufferA, bufferA.length);
                } else if (hasListen) {
                    AgoraImpl.pushData(bufferB, bufferB.length, null, 0);
                }
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        // Setting released ends the draining loop, and the rings are emptied so nothing left over
        // is sent. Clearing instance makes the next getInstance build a new player.
        released = true;
        warmRing.skip(warmRing.availableBytes());
        outRing.skip(outRing.availableBytes());
        instance = null;
        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.removeStateCallback(this);
        }
    }

    public long getTotalBytes() {
        // Returns -1 while a decode is still running, so callers can tell an unfinished length
        // from a real one.
        if (ready) {
            return totalBytes;
        }
        return -1L;
    }

    public void pause() {
        // The decode loop sleeps in 10 ms steps without reading input until resume clears this.
        this.suspended = true;
    }

    public void resume() {
        this.suspended = false;
    }

    public void playAccompany(String path, boolean isSingerOnRight, boolean isExportPlay) {
        // outRing is emptied here so the old track stops sounding at once, and again in the new
        // thread after the previous decoder has exited, since that one may still write before it
        // sees the new generation.
        outRing.skip(outRing.availableBytes());
        stopped = false;
        ready = false;
        totalBytes = 0L;
        this.suspended = false;
        // Capturing the new generation here lets the previous decode loop see the mismatch and
        // leave; only the thread whose gen still matches at the end sets ready.
        final int gen = ++generation;
        final Thread previous = decodeThread;

        AudioManager audioManager = (AudioManager) HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Counts a wired headset or one reported by AudioRouteUtil as plugged in.
        boolean pluggedIn = audioManager.isWiredHeadsetOn() || AudioRouteUtil.isHeadsetConnected();
        AgoraImpl.setHeadsetState(pluggedIn);


        decodeThread = new Thread("playAccompanyThraed") {
            @Override
            public void run() {
                super.run();
                // Waits for the previous track's decode thread to leave before the shared
                // decoder and outRing are used again.
                if (previous != null) {
                    try {
                        // An interrupted join is only logged; the new decode then goes ahead.
                        previous.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                outRing.skip(outRing.availableBytes());
                totalBytes = 0L;
                boolean isResample = false;
                int sampleRate = 44100;

                //导出播放时先将数据写到temps文件
                String realPath = path;

                // For one configured app name an export play first writes the track to temps.hsing
                // under rootPath, and decoding reads that file instead.
                if (ApiConfig.appName.equals("gosing")) {
                    if (isExportPlay) {
                        AudioJNI.exportBeatFile(HSingApplication.getInstance(), path, ApiConfig.rootPath + "temps.hsing");
                        realPath = ApiConfig.rootPath + "temps.hsing";
                    }
                }

                AudioJNI.startLameDecoder();
                RandomAccessFile in = null;
                try {
                    in = new RandomAccessFile(realPath, "r");
                    byte[] head = new byte[4];
                    in.read(head);
                    in.seek(0L);
                    // When the first three bytes match, a leading tag is skipped. Bytes 6 to 8 are
                    // folded in base 128, then byte 9 and the 10-byte header are added; bytes 0,
                    // 0, 2, 1 give 2 × 128 + 1 + 10 = 267, and reading resumes at offset 267.
                    if (head[0] == 73 && head[1] == 68 && head[2] == 51) {
                        byte[] idData = new byte[10];
                        in.read(idData);
                        int tag_size = 0;
                        int i = 6;
                        while (i < 9) {
                            tag_size = (tag_size + idData[i]) * 128;
                            ++i;
                        }
                        tag_size += idData[9] + 10;
                        in.seek(tag_size);
                    }
                    byte[] inBuf = new byte[0x68];
                    byte[] outBuf = new byte[0x5000];
                    RingBuffer inRemain = new RingBuffer(24000 * 4);
                    byte[] pcmData = new byte[0x2710];
                    byte[] tmpBuf = null;
                    boolean first = true;
                    int barrierSize = 0;
                    int decodeBytes;

                    // Leaves on release, stop, a newer playAccompany or the end of the file; while
                    // paused it only sleeps.
                    while (!released && !stopped && gen == generation) {
                        if (suspended) {
                            Thread.sleep(10L);
                            continue;
                        }
                        if (in.read(inBuf) == -1) {
                            break;
                        }
                        decodeBytes = AudioJNI.decodeLame(inBuf, outBuf);
                        // The output rate is fixed from the first frame that reports one; frames
                        // before that are dropped, and once set it is not checked again.
                        if (first) {
                            int decodedRate = AudioJNI.querySampleRate();
                            if (decodedRate <= 0) {
                                continue;
                            }
                            // Resampling input is cut into chunks of decodedRate/5 bytes, rounded
                            // down to whole 4-byte frames, e.g. 48000 gives 9600-byte chunks.
                            barrierSize = decodedRate / 5 / 4 * 4;
                            if (decodedRate != 44100) {
                                isResample = true;
                                AudioJNI.startResample(2, decodedRate, 44100);
                            }
                            sampleRate = decodedRate;
                            first = false;
                        }

                        if (decodeBytes <= 0) {
                            continue;
                        }
                        // Within each 4-byte frame the first two bytes are copied over the last
                        // two, so both halves carry the same sample.
                        if (isSingerOnRight) {
                            int i = 0;
                            while (i < decodeBytes) {
                                outBuf[i + 2] = outBuf[i];
                                outBuf[i + 3] = outBuf[i + 1];
                                i = i + 4;
                            }
                        }

                        if (44100 == sampleRate) {
                            AccompanyPlayer.this.writeOutput(outBuf, decodeBytes);
                        } else {
                            // Decoded bytes pile up in inRemain and go to the resampler only in
                            // whole barrierSize chunks; a shorter remainder waits for the next
                            // frame.
                            inRemain.writeRange(outBuf, 0, decodeBytes);
                            if (tmpBuf == null) {
                                tmpBuf = new byte[barrierSize];
                            }
                            while (inRemain.availableBytes() >= barrierSize) {
                                inRemain.readInto(tmpBuf);
                                int n = AudioJNI.resampleAudio(tmpBuf, tmpBuf.length, pcmData);
                                if (n > 0) {
                                    AccompanyPlayer.this.writeOutput(pcmData, n);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (isResample) {
                    AudioJNI.stopResample();
                }

                AudioJNI.stopLameDecoder();
                // An old generation leaves totalBytes and ready to the newer thread. The current
                // one rounds the count down to whole 2048-byte chunks, e.g. 10000 becomes 8192,
                // then marks the length ready.
                if (gen == generation) {
                    AccompanyPlayer.this.totalBytes -= AccompanyPlayer.this.totalBytes % 2048;
                    AccompanyPlayer.this.ready = true;
                }
            }
        };
        decodeThread.start();
    }

    /**
     * Overwrites ApiConfig.warmMp3Path with the asset's bytes. warmUp decodes from that file.
     */
    private void copyAsset(String fileName) {
        try {
            InputStream is = HSingApplication.getInstance().getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(new File(ApiConfig.warmMp3Path));
            int len;
            byte[] buf = new byte[0x1000];
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here offset is the number of bytes to write from the start of buffer. It waits until outRing
     * has more than that free, or until release, then counts the bytes into totalBytes.
     */
    private void writeOutput(byte[] buffer, int offset) {
        while (!released && outRing.freeSpace() <= offset) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        totalBytes += offset;
        outRing.writeRange(buffer, 0, offset);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void warmUp(final String fileName) {
        // Old warm-up audio is dropped so the new clip starts at once.
        warmRing.skip(warmRing.availableBytes());

        AudioManager audioManager = (AudioManager) HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        boolean pluggedIn = audioManager.isWiredHeadsetOn() || AudioRouteUtil.isHeadsetConnected();
        AgoraImpl.setHeadsetState(pluggedIn);


        new Thread("PlayWarmThread") {
            @Override
            public void run() {
                super.run();
                copyAsset(fileName);

                MediaExtractor mediaExtractor = new MediaExtractor();
                MediaCodec mediaCodec = null;
                try {
                    mediaExtractor.setDataSource(ApiConfig.warmMp3Path);

                    // The first track whose MIME type starts with audio is chosen; if none does,
                    // mediaCodec stays null and the decode error path runs.
                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat format = mediaExtractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("audio")) {
                            mediaExtractor.selectTrack(i);
                            mediaCodec = MediaCodec.createDecoderByType(mime);
                            mediaCodec.configure(format, null, null, 0);
                            break;
                        }
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    setEnabled(true);
                    return;
                }

                if (mediaCodec == null) {
                    ToastUtils.showText(HSingApplication.getInstance(), "decode error");
                    setEnabled(true);
                    return;
                }
                mediaCodec.start();

                // Each pass feeds one input sample, or the end-of-stream flag once the extractor
                // has no more, then drains all outputs that are ready. The loop ends when no input
                // buffer frees up within 10 ms, which also happens after end of stream.
                while (!released) {
                    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                    ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                    MediaCodec.BufferInfo mainBufferInfo = new MediaCodec.BufferInfo();
                    int inputIndex = mediaCodec.dequeueInputBuffer(10000);
                    if (inputIndex < 0) {
                        break;
                    }
                    ByteBuffer inputBuffer = inputBuffers[inputIndex];
                    inputBuffer.clear();
                    int inputIndex2 = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (inputIndex2 < 0) {
                        mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mediaExtractor.advance();
                    } else {
                        mediaCodec.queueInputBuffer(inputIndex, 0, inputIndex2, 0, 0);
                        mediaExtractor.advance();
                    }

                    // The inner loop stops on any negative result, which covers both a timeout and
                    // the format or buffer change notices.
                    for (int outputIndex = mediaCodec.dequeueOutputBuffer(mainBufferInfo, 10000); outputIndex >= 0;
                            outputIndex = mediaCodec.dequeueOutputBuffer(mainBufferInfo, 10000)) {
                        ByteBuffer outputBuffer = outputBuffers[outputIndex];
                        int limit = mainBufferInfo.size;
                        if (limit > 0) {
                            byte[] outBuf = new byte[limit];
                            outputBuffer.get(outBuf);
                            outputBuffer.clear();
                            // Waits for warmRing to have more room than the decoded block before
                            // pushing it, so no warm-up data is dropped.
                            while (warmRing.freeSpace() <= limit) {
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            warmRing.pushData(outBuf);
                        }
                        mediaCodec.releaseOutputBuffer(outputIndex, false);
                    }
                }
                // enabled is set true on this exit and on both early returns.
                setEnabled(true);
                //释放资源
                mediaCodec.flush();  // clear buffer.
                mediaCodec.release();  // release mediacodec immediately.
                mediaExtractor.release();  // release mediaextractor immediately.
            }
        }.start();
    }

    @Override
    public void onState(boolean hasHeadset, boolean hasMic) {
        // Passes each headset change reported by the service straight to AgoraImpl.
        AgoraImpl.setHeadsetState(hasHeadset);
    }
}
