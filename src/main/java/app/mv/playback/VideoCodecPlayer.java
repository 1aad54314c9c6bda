/*
 * Plays a raw H.264 recording through MediaCodec onto a SurfaceView, pacing frames against an
 * audio clock fed in from outside. start reads the total duration from the audio file, opens the
 * index and time files, creates the decoder via initDecoder and runs decodeLoop on its own thread.
 * That thread feeds length-prefixed records from the h264 file to the decoder. For each frame it
 * renders, it adds the next time-file delta to playTime and sleeps while playTime is more than 100
 * ahead of audioTime. seekTo repositions the h264 and time files from the 20-byte index entries
 * and sets seeking, and release stops the thread and closes the index.
 */
package app.mv.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import com.quavovo.hsing.utils.Analytics;

import app.codec.ByteUtils;
import app.codec.RawFileReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class VideoCodecPlayer {
    private SurfaceView surfaceView;

    /**
     * Fixed 480x480 size; it sizes frameBuffer, and initDecoder hardcodes the same numbers in its
     * format.
     */
    private int width = 480;
    private int height = 480;

    private boolean running = true;
    private boolean paused = false;
    private File h264File;
    private RandomAccessFile h264Stream;
    private RandomAccessFile timeStream;
    private MediaCodec decoder;
    private Thread decodeThread;
    /**
     * Holds one h264 record and is sized width*height = 230400 bytes, so every record length must
     * fit in it.
     */
    private byte[] frameBuffer;
    private int frameIndex;
    private byte[] timeBuffer;
    /**
     * Video clock: seekTo sets it to the index timestamp plus syncOffset, then the decode thread
     * advances it by each rendered frame's time delta; it is compared with audioTime and divided
     * by totalDuration for progress.
     */
    private long playTime;
    VideoPlaybackListener progressListener;
    /**
     * Second int of the audio file; the upper bound for seekTo and the divisor for progress.
     */
    private int totalDuration;
    private boolean suspended;
    // entries of 20 bytes: h264 position (8), timestamp (8), time file position (4)
    private RandomAccessFile indexStream;
    /**
     * While true the decode thread queues no input and releases output without rendering; it is
     * cleared when dequeueOutputBuffer reports no output.
     */
    private boolean seeking;
    private byte[] seekBuffer = new byte[8];
    /**
     * Audio clock pushed in through setAudioTime; the decode thread waits while playTime leads it
     * by more than 100.
     */
    private long audioTime = 0;
    /**
     * Kept a multiple of 20 by setSyncOffset; applied to playTime on seek and from the second
     * rendered frame on.
     */
    private int  syncOffset = 0;


    public interface OnFinishListener {
        void onFinished();
    }

    private OnFinishListener  finishListener = null;


    public VideoCodecPlayer(SurfaceView surfaceView, VideoPlaybackListener playbackListener, OnFinishListener finishListener) {
        this.surfaceView = surfaceView;
        this.progressListener = playbackListener;
        this.finishListener = finishListener;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Clearing the listener first makes the decode thread skip onVideoFinished, and running=false
     * ends both its main loop and its 20 ms wait loop; the join waits at most 2 s before the index
     * is closed.
     */
    public void release() {
        progressListener = null;
        this.running = false;
        this.paused = false;
        try {
            if (decodeThread != null) {
                decodeThread.join(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (indexStream != null) {
            try {
                indexStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            indexStream = null;
        }
    }

    public void setAudioTime(int audioTime) {
        this.audioTime = audioTime;
    }

    /**
     * Integer division truncates toward zero, so 47 becomes 40 and -47 becomes -40.
     */
    public void setSyncOffset(int offset) {
        this.syncOffset = (offset / 20) * 20;
    }


    /**
     * Must run before seekTo, which reads indexStream and locks on the h264Stream that initDecoder
     * opens.
     */
    public void start(File audioFile, File timeFile, File h264File, File indexFile) {
        running = true;
        paused = false;
        suspended = false;
        this.h264File = h264File;
        timeBuffer = new byte[12];
        try {
            indexStream = new RandomAccessFile(indexFile, "rw");
            timeStream = new RandomAccessFile(timeFile, "rw");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[4];
        RawFileReader reader = new RawFileReader(audioFile);
        reader.open();
        reader.read(buffer);
        ByteUtils.bytesToInt(buffer);
        reader.read(buffer);
        // The audio file begins with two 4-byte ints; the second is the total duration.
        totalDuration = ByteUtils.bytesToInt(buffer);
        reader.close();
        // Allocated before initDecoder, which reads the first h264 record into it.
        frameBuffer = new byte[width * height];
        // Without a decoder the video does not play.
        if (!initDecoder(surfaceView)) return;
        decodeThread = new Thread(decodeLoop);
        decodeThread.start();
    }

    public long getDuration() {
        return totalDuration;
    }

    public long seekTo(int seconds) {
        // A request past totalDuration returns -1 and moves neither file.
        if (seconds > totalDuration) return -1;
        // estimate the starting entry in the index file, then scan forward to the requested time
        long time=0,len=0;
        try {
            len = indexStream.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Estimates the entry count as the index length over 20, or totalDuration/4 when the index
        // is empty.
        int temp = totalDuration / 4;
        if (len != 0) temp = (int) (len / 20);
        // Scales the entry count by the requested fraction in truncated tenths, so the start entry
        // is at or before the proportional one. Example: seconds 30, totalDuration 120, 600
        // entries: 300/120 = 2, then 2*600/10 = 120 entries, which is 2400 bytes.
        temp = (seconds * 10) / (totalDuration) * (temp) / 10;
        temp *= 20;
        try {
            indexStream.seek(temp);
            long frameStream=0;
            int timeStream = 0;
            // Reads whole entries until a timestamp reaches seconds*1000 or the file ends.
            // frameStream and timeStream then hold the last entry's positions, and time holds its
            // timestamp.
            while (seconds * 1000 > time && indexStream.read(seekBuffer) >= 0) {
                frameStream = ByteUtils.bytesToLong(seekBuffer);
                indexStream.read(seekBuffer);
                time = ByteUtils.bytesToLong(seekBuffer);
                byte[] bytes = new byte[4];
                indexStream.read(bytes);
                timeStream = ByteUtils.bytesToInt(bytes);
                playTime = time + syncOffset;
            }

            // Position 0 from the index leaves the stream where it is. The decode loop reads a
            // record's length and bytes under the same lock, so a seek lands between records.
            synchronized (h264Stream) {
                if (frameStream > 0) {
                    h264Stream.seek(frameStream);
                }
                if (timeStream>0) {
                    this.timeStream.seek(timeStream);
                }
            }
            Log.d("MVVideoCodecPlayer","play seek  timeStamp :" + time + " ,input time : " + seconds
                    + " ,video pos: " + frameStream + " ,time pos : " + timeStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the decode thread skips rendering until the decoder reports no more output
        seeking = true;
        // The timestamp of the entry reached, or 0 when no entry was read.
        return time;

    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Reads the first h264 record, then rewinds so the decode loop starts from record one, and
     * creates an AVC decoder that renders straight to the surface. Returns false only when
     * createDecoderByType fails; other I/O errors are logged and still give true.
     */
    public boolean initDecoder(SurfaceView surfaceview) {

        try {
            byte[] buff = new byte[4];
            h264Stream = new RandomAccessFile(h264File, "rw");
            if (h264Stream.read(buff) == 4) {
                int len = ByteUtils.bytesToInt(buff);
                Log.d("h264 len"," h264 len : " + len);
                int read = h264Stream.read(frameBuffer, 0, len);
                splitNalUnits(frameBuffer, read);
            }
            h264Stream.seek(0);
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 480, 480);
            try {
                decoder = MediaCodec.createDecoderByType("video/avc");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            decoder.configure(format, surfaceview.getHolder().getSurface(), null, 0);
            decoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    Runnable decodeLoop = new Runnable() {
        @Override
        public void run() {
            try {
                boolean keepreading = true;
                byte[] buff = new byte[4];
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // 10000 marks that syncOffset is not yet in playTime; after that it holds the
                // offset currently included.
                int timeOffset = 10000;
                boolean needDelay = false;
                while (running) {
                    // Pausing stops both feeding and draining the decoder, polling every 10 ms.
                    if (paused) {
                        Thread.sleep(10);
                        continue;
                    }
                    if (keepreading && !seeking) {
                        // Waits up to 10 ms (10000 µs) for a free input buffer; if none comes, the
                        // loop sleeps 5 ms and retries without draining output.
                        int inputBufIndex = decoder.dequeueInputBuffer(10000);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf;
                            if (Build.VERSION.SDK_INT >= 21) {
                                inputBuf = decoder.getInputBuffer(inputBufIndex);
                            } else {
                                inputBuf = decoder.getInputBuffers()[inputBufIndex];
                            }
                            int size = 0;

                            // Each h264 record is a 4-byte length followed by that many frame
                            // bytes. A short read or end of file sends end of stream. seekTo
                            // moves the file under the same lock.
                            synchronized (h264Stream) {
                                if (h264Stream.read(buff) == 4) {
                                    int len = ByteUtils.bytesToInt(buff);
                                    size = h264Stream.read(frameBuffer, 0, len);
                                }
                            }
                            // Presentation time in microseconds at a fixed 15 fps: frame 3 gives
                            // 3*1000000/15 = 200000. The counter also advances for the
                            // end-of-stream buffer.
                            long frameTime = frameIndex++ * 1000000L / 15L;
                            if (size > 0) {
                                inputBuf.clear();
                                inputBuf.put(frameBuffer, 0, size);
                                // Byte 4 is the NAL header after the 4-byte start code; types 7
                                // and 8 are queued as codec config and 5 as a key frame.
                                int temp = frameBuffer[4] & 0x0f;
                                if (temp == 7 || temp == 8) {
                                    decoder.queueInputBuffer(inputBufIndex, 0, size, frameTime, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                } else if (temp == 5) {
                                    decoder.queueInputBuffer(inputBufIndex, 0, size, frameTime, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                } else {
                                    decoder.queueInputBuffer(inputBufIndex, 0, size, frameTime, 0);
                                }
                            } else {
                                Log.d("MVVideoCodecPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                // With no full record (end of file or a short length read), end of
                                // stream is queued and input stops; output keeps draining until
                                // the flag comes back.
                                decoder.queueInputBuffer(inputBufIndex, 0, 0, frameTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                keepreading = false;
                            }
                        } else {
                            Thread.sleep(5);
                            continue;
                        }
                    }
                    int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d("MVVideoCodecPlayer", "INFO_OUTPUT_BUFFERS_CHANGED");
                            decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.d("MVVideoCodecPlayer", "INFO_OUTPUT_FORMAT_CHANGED format : " + decoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            // No output within 10 ms ends a seek, because the stale frames have
                            // drained. It also calls onFinished each time it happens.
                            seeking = false;
                            if (finishListener != null) {
                                finishListener.onFinished();
                            }
                            break;
                        default:
                            if (!seeking) {
                                // Each rendered frame consumes one 12-byte time record, and its
                                // int value is the delta added to playTime. Frames dropped during
                                // a seek consume none, so reading resumes at the time position
                                // seekTo set.
                                timeStream.read(timeBuffer);
                                long times = ByteUtils.bytesToInt(timeBuffer);
                                playTime += times;
                                int count = 0;
                                if (needDelay) {
                                    // The first rendered frame skips this and the second adds
                                    // syncOffset once; later a changed offset is swapped in, so 40
                                    // then 60 gives -40 +60 = +20.
                                    if(timeOffset == 10000) {
                                        playTime += syncOffset;
                                        timeOffset = syncOffset;
                                    }else {
                                        if(syncOffset != timeOffset){
                                            playTime -=timeOffset;
                                            playTime +=syncOffset;
                                            timeOffset = syncOffset;
                                        }
                                    }
                                }
                                // How far video leads audio, clamped to 0 when it is behind, so
                                // lagging video is never sped up or skipped.
                                long diff = playTime < audioTime ? 0 : (playTime - audioTime);
                                // Waits in 20 ms steps while the lead is over 100. For example,
                                // with playTime 5230 and audioTime 5000 it waits until audio
                                // reaches 5130, then sleeps off the remaining lead. A lead over
                                // 1000 reports sync info on every step.
                                while (diff > 100 && !suspended && running){
                                    if(diff > 1000 ){
                                        logSyncInfo(times,diff);
                                    }
                                    try {
                                        Thread.sleep(20);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    diff = playTime < audioTime ? 0 : (playTime - audioTime);
                                    count++;
                                }
                                if (suspended && diff > 100) {
                                    // suspended while still ahead of the audio: wait only for this frame's time delta
                                    diff = times;
                                }
                                // Sleeps the remaining lead, which is at most 100 unless the
                                // suspended branch swapped in the frame delta.
                                if (diff > 0) {
                                    try {
                                        Thread.sleep(diff);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Progress is playTime as a fraction of totalDuration. A count
                                // over 10 means more than 200 ms was spent waiting.
                                if(progressListener != null){
                                    progressListener.onVideoProgress(playTime/(float)totalDuration);
                                    if (count > 10) {
                                        Log.d("MVVideoCodecPlayer","real calc play time: " + playTime + " ,audio play time : " + audioTime
                                                + " ,diff : " + diff + " ,index: " + count);
                                    }
                                }
                                needDelay = true;

                            }

                            // Renders to the surface only outside a seek; during a seek the buffer
                            // is freed without being shown.
                            decoder.releaseOutputBuffer(outputIndex, seeking == false);
                            break;
                    }

                    // Leaves the loop once the decoder returns the end-of-stream buffer.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
                decoder.stop();
                decoder.release();
                decoder = null;
                // release nulls the listener and clears running, so a loop that ends after release
                // reports nothing.
                if (running && progressListener != null) {
                    progressListener.onVideoFinished();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Splits the SPS/PPS from the frame data.
     */
    public byte[][] splitNalUnits(byte[] nals, int length) {
		/* Split it up into two nal units */
        byte[][] nalArray = new byte[2][];
		/* Split the SPS/PPS from the rest of the data */
        int index = findStartCode(nals);
        // nalArray[1] takes the bytes between the leading 4-byte start code and the second start
        // code, and nalArray[0] takes what follows the second code up to length. Example: length
        // 30 with the second code at 14 gives bytes 4-13 (10 bytes) and 30-10-8 = 12 bytes from
        // offset 18.
        nalArray[1] = new byte[index - 4];
        System.arraycopy(nals, 4, nalArray[1], 0, nalArray[1].length);
        nalArray[0] = new byte[length - nalArray[1].length - 8];
        System.arraycopy(nals, index + 4, nalArray[0], 0, nalArray[0].length);
        return nalArray;
    }

    private int findStartCode(byte[] input)
    {
				/* Looking for the start code (0X00000001) in the buffer
				 * (file) to determine where the SPS and PPS information ends and
				 * the video information begins.*/
        int i;
        // Starts at 4 to skip the leading start code and stops 4 short so the i+3 check stays in
        // bounds. It scans the whole array, not only the bytes read, and returns the first 00 00
        // 00 01 offset or -1.
        for (i = 4; i < input.length - 4; i++)
        {
            if (input[i] == 0x00){
                if (input[i + 1] == 0x00)
                {
                    if (input[i + 2] == 0x00)
                    {
                        if (input[i + 3] == 0x01)
                        {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Called on each 20 ms wait step while video leads by more than 1000. It sends the frame
     * delta, the lead and both file lengths to Analytics; the lengths stay 0 from the first
     * failing call on.
     */
    private void logSyncInfo(long times, long diff) {
        long timeLen = 0;
        long h264Len = 0;
        try {
            timeLen = timeStream.length();
            h264Len = h264Stream.length();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Analytics.reportLog("mvplay"," timestamp : " + times + " ,wait time : " + diff
                + " ,time stamp file len : " + timeLen + " , h264 file len : " + h264Len);
    }


}
