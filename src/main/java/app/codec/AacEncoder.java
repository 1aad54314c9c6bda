/*
 * Encodes 16-bit PCM to AAC-LC with a MediaCodec encoder on a worker thread that start creates.
 * encode copies each buffer into a queue. The worker takes buffers from that queue, spreads them
 * over codec input buffers with timestamps counted from the samples queued so far, and hands each
 * output frame to the callback, with an ADTS header in front when the config asks for one. stop
 * queues an end marker, which the worker turns into end-of-stream input; when the codec echoes it,
 * the worker releases the codec and reports onAudioEncodeFinished.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AAC-LC encoder over MediaCodec. PCM buffers passed to encode are queued and encoded on the
 * encoder's own thread; each encoded frame, the codec configuration first, goes to the callback
 * from that thread.
 */
public class AacEncoder implements AudioEncoder {
    private static final String TAG = "AacEncoder";
    /**
     * End marker, matched by identity in encodeLoop; encode never queues an empty array and clones
     * every buffer it queues, so no caller buffer can match it.
     */
    private static final byte[] END = new byte[0];

    private final AudioCallback callback;
    private final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
    private AudioConfig config;
    private MediaCodec codec;
    private Thread worker;
    private volatile boolean running;
    private long totalSamples;

    public AacEncoder(AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(AudioConfig config) {
        this.config = config;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    config.sampleRate, config.channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            // Input buffers hold at least 16384 bytes, so a default 2048-byte PCM buffer fits in
            // one.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(config.bufferSize, 16384));
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "start failed " + e);
            // No worker is started and running stays false, so later encode and stop calls return
            // at once; onAudioReady is not reported.
            codec = null;
            return;
        }
        totalSamples = 0;
        input.clear();
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, "aac-encoder");
        worker.start();
        if (callback != null) {
            callback.onAudioReady();
        }
    }

    @Override
    public void encode(byte[] pcm) {
        if (running && pcm != null && pcm.length > 0) {
            // Copied so the caller may refill its array at once.
            input.offer(pcm.clone());
        }
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        input.offer(END);
        // The join is skipped when stop runs on the worker itself, such as from a callback, where
        // a self-join would only wait out the timeout; after 5 s the worker is left to finish
        // alone.
        if (worker != null && Thread.currentThread() != worker) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        worker = null;
    }

    private void encodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        try {
            while (!outputDone) {
                if (!inputDone) {
                    // The 10 ms timeout keeps the loop turning without new PCM, so output is still
                    // drained below.
                    byte[] pcm = input.poll(10, TimeUnit.MILLISECONDS);
                    if (pcm != null) {
                        if (pcm == END) {
                            // Empty input flagged end of stream; from here the loop only drains
                            // output until the codec echoes the flag.
                            queueInput(null, 0);
                            inputDone = true;
                        } else {
                            int offset = 0;
                            // Each call takes what fits in one input buffer and returns that
                            // count, so 40000 bytes into 16384-byte buffers go as 16384, 16384 and
                            // 7248.
                            while (offset < pcm.length) {
                                offset += queueInput(pcm, offset);
                            }
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    if (info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(index);
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        boolean configFrame = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // The configuration frame holds the AudioSpecificConfig, not audio, so it
                        // never gets an ADTS header.
                        int header = (config.adtsHeader && !configFrame) ? 7 : 0;
                        byte[] frame = new byte[info.size + header];
                        if (header > 0) {
                            addAdtsHeader(frame, frame.length);
                        }
                        out.get(frame, header, info.size);
                        if (callback != null) {
                            callback.onEncodedAudioFrame(frame, 0, frame.length);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
        } catch (Exception e) {
            // The finally block still releases the codec, and onAudioEncodeFinished is still
            // reported after a failure.
            Log.e(TAG, "encode failed " + e);
        } finally {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
        if (callback != null) {
            callback.onAudioEncodeFinished();
        }
    }

    /**
     * Queues pcm from offset into one codec input buffer, or the end of stream when pcm is null.
     * Returns the number of bytes taken.
     */
    private int queueInput(byte[] pcm, int offset) {
        int bytesPerSample = 2 * config.channelCount;
        while (true) {
            // Retries every 10 ms until an input buffer frees, blocking the worker while the codec
            // is full.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                continue;
            }
            // Start time of this buffer, taken before totalSamples grows: at 44100 Hz stereo,
            // after one 2048-byte buffer (512 samples) the next starts at 512 * 1000000 / 44100 =
            // 11609 us.
            long ptsUs = totalSamples * 1000000L / config.sampleRate;
            if (pcm == null) {
                codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            }
            ByteBuffer in = codec.getInputBuffer(index);
            in.clear();
            int length = Math.min(in.remaining(), pcm.length - offset);
            in.put(pcm, offset, length);
            codec.queueInputBuffer(index, 0, length, ptsUs, 0);
            totalSamples += length / bytesPerSample;
            return length;
        }
    }

    /**
     * Writes an ADTS header for an AAC-LC frame of packetLength bytes (header included).
     */
    private void addAdtsHeader(byte[] packet, int packetLength) {
        int profile = 2; // AAC LC
        int freqIndex = sampleRateIndex(config.sampleRate);
        int channels = config.channelCount;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // The profile is stored minus one, then the 4-bit rate index and the top channel bit:
        // 44100 Hz stereo gives (1 << 6) + (4 << 2) + 0 = 80.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channels >> 2));
        // The 13-bit frame length spans packet[3] to packet[5]: for 371 bytes, packet[4] = (371 &
        // 0x7FF) >> 3 = 46 and packet[5] = ((371 & 7) << 5) + 0x1F = 127.
        packet[3] = (byte) (((channels & 3) << 6) + (packetLength >> 11));
        packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    private static int sampleRateIndex(int sampleRate) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                return i;
            }
        }
        // Rates not in the table fall back to 4, the index of 44100.
        return 4;
    }
}
