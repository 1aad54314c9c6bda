/*
 * Mixes a recorded vocal PCM file with an accompaniment PCM file and encodes the mix to MP3
 * through native LAME calls. startCompression must run once, first: it stores settings, opens the
 * output, sizes 20 ms chunks and two ring buffers, then starts the vocal producer, the
 * accompaniment producer and this consumer thread. The producers read their files chunk by chunk,
 * apply reverb or pitch shift through AudioJNI and fill the buffers; run takes a chunk from each,
 * mixes, encodes and reports progress. The volatile flags running, vocalEnded and accompanyEnded
 * carry signals between threads, and stopCompression clears running and joins all three.
 */
package app.audio;

import JNI.pack.AudioJNI;

import android.util.Log;

import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Runs on its own thread. Two helper threads feed vocalBuffer and accompanyBuffer from PCM files. This
 * thread mixes the chunks into accompanyBuf and LAME-encodes them to music.hsing.
 */
public class Mp3Compressor extends Thread {
    /**
     * Opened on the output file in startCompression and closed in stopCompression; run writes each
     * encoded chunk here.
     */
    private FileOutputStream outStream = null;
    /**
     * Mix gain passed to mixTracks, derived from the peak argument in startCompression.
     */
    private float gainFactor = 0.0F;
    private float vocalVolume = 1.0F;
    private float accompanyVolume = 1.0F;
    private int sampleRate;
    private int audioOffset;
    /**
     * Byte length of the vocal PCM as capped by the info file; the vocal thread sets it, and while
     * it is 0 no progress is reported.
     */
    private long totalBytes;
    private RingBuffer vocalBuffer;
    private RingBuffer accompanyBuffer;
    /**
     * Size of one 20 ms stereo 16-bit chunk; every read, push and mix works in whole chunks of
     * this size.
     */
    private int chunkBytes;
    private volatile boolean running;
    private AudioController.ReverbPreset scene = AudioController.ReverbPreset.kRecordingStudio;
    private EncodeListener listener;
    private Thread vocalThread;
    private Thread accompanyThread;

    private float pitch = 0.0F;
    private volatile boolean vocalEnded = false;
    private volatile boolean accompanyEnded = false;
    /**
     * Handle returned by openSoundChanger on the accompaniment thread; run only logs it.
     */
    private long keyChangeId;

    private boolean saveDebug = false;
    private FileOutputStream debugStream = null;

    @Override
    public void run() {
        // Lead-in in bytes: at 44100 Hz stereo this is 176400 * 2 / 1000 = 352 bytes. Accompaniment chunks
        // are encoded unmixed until now reaches it.
        long delay = audioOffset * sampleRate * 2 * 2 / 1000;
        // LAME output area; encodeLame returns how many of its bytes hold encoded data.
        byte[] buffer = new byte[chunkBytes];
        byte[] vocalBuf = new byte[chunkBytes];
        byte[] accompanyBuf = new byte[chunkBytes];
        long now = 0;
        boolean vocalDrained = false;
        int progress = 0;
        long start = System.currentTimeMillis();
        try {
            // The loop ends when running is cleared, when the accompaniment source has ended and
            // its buffer is short, or when the vocal source ends during mixing.
            while (running) {
                // readInto takes a full chunk or nothing, so accompanyEnded is checked only after
                // a failed read and every complete chunk still in the buffer is encoded first; a
                // final partial chunk is dropped.
                if (!accompanyBuffer.readInto(accompanyBuf)) {
                    if (accompanyEnded)
                        break;
                    sleep(10);
                    continue;
                }
                // A positive offset lets the accompaniment pass unmixed until now reaches delay;
                // with a zero or negative delay every chunk is mixed, the vocal stream having been
                // advanced instead.
                if (now - delay >= 0) {
                    // Stops the whole encode only once the vocal source has ended and its buffer
                    // can't supply a full chunk.
                    while (!vocalBuffer.readInto(vocalBuf)) {
                        if (vocalEnded) {
                            vocalDrained = true;
                            break;
                        }
                        sleep(5);
                        continue;
                    }
                    if (vocalDrained)
                        break;
                    // The mixed result overwrites accompanyBuf. chunkBytes / 2 is the count of 16-bit
                    // samples.
                    AudioJNI.mixTracks(vocalBuf, vocalVolume, accompanyBuf, accompanyVolume,
                            accompanyBuf, gainFactor, chunkBytes / 2);
                }

                if (saveDebug && debugStream != null) {
                    debugStream.write(accompanyBuf);
                }
                // now counts accompaniment bytes consumed, but progress compares it with totalBytes,
                // the vocal PCM size.
                now += chunkBytes;

                int length = 0;
                length = AudioJNI.encodeLame(accompanyBuf, buffer);
                if (length > 0)
                    outStream.write(buffer, 0, length);
                // Progress is a whole percent reported only when it rises: with totalBytes 1000000
                // and chunkBytes 3528, ten chunks give now 35280 and t = 3.
                if (listener != null && totalBytes != 0) {
                    int t = (int) (100 * now / totalBytes);
                    if (t > progress) {
                        listener.onProgress(t);
                        progress = t;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("Mp3Compression", " comp use time : "
                + (System.currentTimeMillis() - start) + " ,pitch : " + pitch
                + " , keychangeID : " + keyChangeId);
        // Reached whether the loop ended normally, by stopCompression or by an exception, so the
        // encoder is shut down and onComplete fires in each of those cases.
        AudioJNI.stopLame();
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * The two volumes must lie in [0, 2], or this throws before any file is opened. File-open
     * errors are only printed, which leaves outStream null.
     */
    public void startCompression(int peak, int sampleRate, int audioOffset,
                                 AudioController.ReverbPreset scene, float vocalVolume, float accompanyVolume,
                                 EncodeListener listener, float pitch, boolean saveDebug) {
        if (vocalVolume > 2 || vocalVolume < 0 || accompanyVolume > 2 || accompanyVolume < 0) {
            throw new RuntimeException();
        }
        this.vocalVolume = vocalVolume;
        this.accompanyVolume = accompanyVolume;
        this.saveDebug = saveDebug;
        this.listener = listener;
        this.audioOffset = audioOffset;
        try {
            // The output path is fixed under ApiConfig.appDir, so each run overwrites the previous
            // music.hsing.
            outStream = new FileOutputStream(new File(ApiConfig.appDir
                    + "/music.hsing"));
            if (this.saveDebug)
                debugStream = new FileOutputStream(ApiConfig.composePcmPath);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }
        this.sampleRate = sampleRate;
        // At 44100 Hz this gives 3528 bytes, which is 882 stereo frames.
        chunkBytes = this.sampleRate * 20 * 2 * 2 / 1000; // 20ms
        // Thirty chunks each, 105840 bytes at 44100 Hz; producers wait while free space is at most
        // one chunk.
        vocalBuffer = new RingBuffer(10 * 3 * chunkBytes); // 0.6s
        accompanyBuffer = new RingBuffer(10 * 3 * chunkBytes);
        this.pitch = pitch;
        // A failed encoder start is only logged; the threads start regardless.
        if (!AudioJNI.startLameEncoder(this.sampleRate, 2))
            Log.e("initMP3Encoding", "mp3 encoding init error");
        this.scene = scene;

        // The gain scales the peak toward 13000, so a peak of 26000 gives 0.5 and 6500 gives 2.0,
        // while zero, negative or above-0x7FFF peaks fall back to 0.45.
        if (peak > 0 && peak <= 0x07FFF)
            gainFactor = (float) 13000 / peak;
        else
            gainFactor = 0.45F;
        // running must be true before the threads start, since each of their loops exits as soon
        // as it reads false.
        running = true;
        vocalThread = new Thread(vocalRunnable, "Mp3CompressionForCorrectThread");
        accompanyThread = new Thread(accompanyRunnable);
        vocalThread.start();
        accompanyThread.start();
        // A Thread can be started only once, so a second startCompression on the same object
        // throws here.
        start();
    }

    /**
     * Clears running, waits up to two seconds for each thread, interrupts this thread if it is
     * still alive, then closes the output and debug streams.
     */
    public void stopCompression() {
        running = false;
        try {
            vocalThread.join(2000);
            accompanyThread.join(2000);
            join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // interrupt makes a pending sleep in run throw, which lands in its catch and ends the
        // loop.
        if (isAlive()) {
            interrupt();
            AppLogger.error("Mp3CompressionForCorrect",
                    "call free, but thread is alive ");
        }

        try {
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            if (debugStream != null) {
                debugStream.close();
                debugStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Producer for the vocal track: reads the recorder PCM file, optionally applies reverb, and
     * pushes whole chunks into vocalBuffer until the recorded length is reached or running is
     * cleared.
     */
    private Runnable vocalRunnable = new Runnable() {
        @Override
        public void run() {
            long delay = audioOffset * sampleRate * 2 * 2 / 1000;
            byte[] reverbBuffer = new byte[chunkBytes];
            // Index 100 means no reverb; the same test guards starting, applying and stopping the
            // native reverb.
            if (AudioController.reverbPresetToIndex(scene) != 100)
                AudioJNI.startReverb(AudioController.reverbPresetToIndex(scene), 0.7F,
                        chunkBytes / 2, sampleRate);
            FileInputStream stream = null;
            try {
                File file = new File(ApiConfig.recorderPcmPath);
                long pcmFileSize = file.length();
                stream = new FileInputStream(file);
                // The info file's first eight bytes hold the recorded length; it caps pcmFileSize
                // only when positive and no larger than the file.
                RandomAccessFile raf = new RandomAccessFile(ApiConfig.recorderInfoPath, "r");
                long countLength;
                try {
                    countLength = raf.readLong();
                } finally {
                    raf.close();
                }
                long count = 0;
                if (countLength > 0 && pcmFileSize >= countLength)
                    pcmFileSize = countLength;
                totalBytes = pcmFileSize;
                // A negative offset drops the vocal's leading bytes instead: audioOffset -10 at
                // 44100 Hz gives delay -1764, so 1764 bytes are read and discarded.
                if (delay < 0)
                    stream.read(new byte[(int) -delay]);
                while (running) {
                    // pushData throws unless free space exceeds the chunk length, so the thread
                    // waits for the consumer.
                    if (vocalBuffer.freeSpace() <= chunkBytes) {
                        sleep(10);
                        continue;
                    }
                    int read = stream.read(reverbBuffer);
                    count += read;
                    // count includes the current chunk, so the chunk that crosses pcmFileSize is
                    // not pushed: with a limit of 10000 and 3528-byte chunks, the third read makes
                    // count 10584 and only two chunks are pushed.
                    if (read == -1 || count > pcmFileSize) {
                        vocalEnded = true;
                        break;
                    }
                    if (AudioController.reverbPresetToIndex(scene) != 100) {
                        AudioJNI.applyReverb(reverbBuffer);
                    }
                    vocalBuffer.pushData(reverbBuffer);
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (AudioController.reverbPresetToIndex(scene) != 100)
                AudioJNI.stopReverb();
        }
    };

    /**
     * Producer for the accompaniment: reads accompanyPcmPath chunk by chunk, pitch-shifts it
     * natively when pitch is nonzero, and fills accompanyBuffer; accompanyEnded is set only at end
     * of file.
     */
    private Runnable accompanyRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] dataBuffer = new byte[chunkBytes];
            byte[] pitchBuffer = null;
            if (pitch != 0)
                pitchBuffer = new byte[chunkBytes];

            if (pitch != 0) {
                keyChangeId = AudioJNI.openSoundChanger(sampleRate, 2);
                AudioJNI.applyPitchShift(pitch, keyChangeId);
            }
            try {
                FileInputStream mp3File = new FileInputStream(new File(
                        ApiConfig.accompanyPcmPath));

                while (running) {
                    if (accompanyBuffer.freeSpace() <= chunkBytes) {
                        sleep(10);
                        continue;
                    }
                    int read = mp3File.read(dataBuffer);
                    if (read == -1) {
                        accompanyEnded = true;
                        break;
                    }

                    // The pitch shifter returns how many output bytes it produced, which can
                    // differ from read and may be zero, so only that range is written.
                    if (pitch != 0)
                        read = AudioJNI.changeSoundChunk(dataBuffer, read,
                                pitchBuffer, keyChangeId);
                    if (pitch == 0)
                        accompanyBuffer.pushData(dataBuffer);
                    else if (read > 0)
                        accompanyBuffer.writeRange(pitchBuffer, 0, read);
                }
                mp3File.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closes the sound changer opened above once the loop ends by end of file, by running
            // being cleared or by an exception.
            if (pitch != 0)
                AudioJNI.closeSoundChanger(keyChangeId);
        }
    };
}
