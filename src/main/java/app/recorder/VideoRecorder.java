/*
 * Builds a side-by-side video and encodes it as 480x480 H.264 into temporary files. The horizontal
 * centre half of each frame decoded from outputPath goes on the left, and the centre half of the
 * live camera image on the right. A read thread decodes and crops frames into pendingFrames, and
 * onPreviewFrame copies camera pixels into rgbaBuffer. A dispatch thread waits until the playback
 * position set by setTimestamp reaches each frame, merges the two halves and pushes the result
 * into a ring buffer; an encode thread feeds the encoder, whose output onEncoded writes with
 * timestamp and key-frame indexes. startRead() and start() come before stopReadThread() and
 * stop().
 */
package app.recorder;

import JNI.pack.yuv;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import app.audio.RingBuffer;
import d.magicfilter.engine.encoder.PreviewFrameListener;
import app.codec.AvcEncoder;
import app.codec.ByteUtils;
import app.codec.TempFile;
import app.codec.VideoFrameDecoder;

import com.ixnono.magicfilter.widget.ChorousCameraView;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRecorder implements AvcEncoder.EncodeCallback, PreviewFrameListener {

	public interface FrameListener {

		void onStart();

		void onStop();

		void onProgress(float progress, long timestamp);

	}

	/**
	 * In pendingFrames, data is a cropped decoded frame and timestamp its decoder presentation
	 * time; in timestampQueue only timestamp is used, as the milliseconds since the previous
	 * pushed frame.
	 */
	public class Frame {

		byte[] data;

		long timestamp;

	}

	private ChorousCameraView cameraView = null;

	private String outputPath = null;

	private FrameListener listener = null;

	private TempFile infoFile = null;

	private TempFile videoFile = null;

	private TempFile timePtsFile = null;

	private long frameCount = 0;

	private int width;

	private int height;

	private boolean paused = false;

	private long durationCache = 0;

	/**
	 * running ends dispatchLoop, encoding keeps encodeLoop waiting for data, and recording gates
	 * whether dispatchLoop takes frames; stop() clears all three.
	 */
	private volatile boolean running = false;

	/**
	 * Set by dispatchLoop once reading has ended and no frame is pending; lets encodeLoop quit as
	 * soon as the ring buffer holds less than one frame.
	 */
	private boolean encodeDone = false;

	private volatile boolean encoding = false;

	/**
	 * Stays false until the first camera frame lands in rgbaBuffer; dispatchLoop idles in 10 ms
	 * sleeps until then.
	 */
	private boolean hasFrame = false;

	private boolean reading = false;

	private boolean readEnded = false;

	private volatile boolean recording = false;

	private RingBuffer ringBuffer;

	private byte[] encodeBuffer;

	/**
	 * Half-width RGBA camera image, written by onPreviewFrame and converted by dispatchLoop, both
	 * under bufferLock.
	 */
	private byte[] rgbaBuffer;

	/**
	 * Half-width I420 conversion of rgbaBuffer, merged as the right half of each frame.
	 */
	private byte[] chromaBuffer;

	private byte[] nv21Buffer;

	private Object bufferLock;

	private VideoFrameDecoder frameSource;

	/**
	 * Latest playback position from setTimestamp, treated as milliseconds for pacing and for the
	 * per-frame deltas.
	 */
	private long timestampMillis;

	/**
	 * Byte offset in video.tmp where the next encoded frame's length prefix will start.
	 */
	private long keyFramePos = 0;

	/**
	 * Byte offset in timepts.tmp of the next 12-byte timestamp record.
	 */
	private int timeStampPos = 0;

	/**
	 * Running sum of all frame deltas written so far.
	 */
	private long keyFrameStamp = 0;

	private TempFile keyframeFile;

	private byte[] timeStampBuffer = new byte[8];

	private long firstVideoTime = -1;

	private boolean firstFrame = true;

	/**
	 * Frames from onPreviewFrame are ignored until requestStop() sets this.
	 */
	private boolean stopped = false;

	private ConcurrentLinkedQueue<Frame> timestampQueue;

	private Thread dispatchThread;

    private Thread readThread;

    private Thread encodeThread;
    
    private long lastFrameTime = 0;

	private ConcurrentLinkedQueue<Frame> pendingFrames;

	private long pauseStartMillis;

	private boolean pausePending;

	private long totalPausedMillis = 0;
	
	/**
	 * Playback position when the first frame was dispatched; frame times are compared with the
	 * position elapsed since then.
	 */
	private long alignBase = -1;

	/**
	 * Decoder time span since the first pushed frame, divided by 1000; encodeLoop divides it by
	 * 1000 again for videoinfo.tmp.
	 */
	private long elapsedSeconds;

	Runnable dispatchLoop = new Runnable() {

		@Override
		public void run() {
		    while (VideoRecorder.this.running) {
		        if (!VideoRecorder.this.hasFrame) {
		            try {
		                Thread.sleep(10);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        } else {
		            // Nothing is taken while paused; when no frame is pending, the loop waits for
		            // the reader or, once reading has ended, finishes.
		            boolean pause = VideoRecorder.this.recording && VideoRecorder.this.paused;
		            boolean hasContent = VideoRecorder.this.recording && !VideoRecorder.this.paused && VideoRecorder.this.pendingFrames.size() > 0;
		            
		            boolean goOn = false;
		            Frame frame = null;
		            if(hasContent){
		                frame = VideoRecorder.this.pendingFrames.poll();
		                long frameTime = frame.timestamp / 1000;
		                
		                if(alignBase == -1){
		                    alignBase = timestampMillis;
		                }
		                long alignTime = timestampMillis - alignBase;
		                // Example: alignBase 2000 and position now 2500 give alignTime 500; a
		                // frame at 600000 in decoder time gives frameTime 600, so the thread
		                // sleeps 100 ms before merging it. A frame already behind is merged at
		                // once.
		                long diffTime = frameTime - alignTime;
		                
		                // wait until the playback position reaches the frame time
		                if(diffTime > 0){
		                    try{
		                        Thread.sleep(diffTime);
		                    }catch(Exception e){
		                        e.printStackTrace();
		                    }
		                }
		                AppLogger.debug("ChorousVideoRecorder" , ",diff time : " + diffTime + " ,align time : " + alignTime + ",video time : " + frame.timestamp);
		            }
		            
		            if (pause) {
		                goOn = true;
		            } else {
		                if (hasContent) {
		                    // The first frame after a pause adds the time spent paused to
		                    // totalPausedMillis.
		                    if (VideoRecorder.this.pausePending) {
		                        VideoRecorder.this.pausePending = false;
		                        VideoRecorder.this.totalPausedMillis += System.currentTimeMillis() - VideoRecorder.this.pauseStartMillis;
		                    }
		                    synchronized (VideoRecorder.this.bufferLock) {
		                        yuv.argbToI420(VideoRecorder.this.rgbaBuffer, VideoRecorder.this.chromaBuffer, VideoRecorder.this.width / 2, VideoRecorder.this.height, true);
		                    }
		                    
		                    goOn = false;
		                    if (VideoRecorder.this.listener != null) {
		                        // Progress is the frame time in ms over the media duration from
		                        // getDurationMs.
		                        VideoRecorder.this.listener.onProgress((float) (frame.timestamp / 1000.0f / VideoRecorder.this.getDurationMs()), frame.timestamp / 1000);
		                    }
		                    
		                } else {
		                    if (!VideoRecorder.this.readEnded) {
		                        try {
		                            Thread.sleep(20);
		                        } catch (Exception e) {
		                            e.printStackTrace();
		                        }
		                        goOn = true;
		                    } else {
		                        // Reached only when reading has ended and no frame is left,
		                        // including while recording is false.
		                        VideoRecorder.this.encodeDone = true;
		                        goOn = false;
		                        break;
		                    }
		                }
		            }
		
		            if (goOn) {
		                continue;
		            }
		        
				        // A frame is pushed only when more than one full I420 frame (345600 bytes
				        // at 480x480) is free; otherwise it is dropped, though its pendingFrames
				        // entry is already consumed.
				        if (VideoRecorder.this.ringBuffer.freeSpace() > VideoRecorder.this.width * VideoRecorder.this.height * 3 / 2) {
		                    Frame timestampFrame = new Frame();
		                    if (VideoRecorder.this.firstVideoTime == -1) {
		                        VideoRecorder.this.firstVideoTime = frame.timestamp;
		                    }
		                    long t = timestampMillis;
		                    // The first pushed frame gets a delta of 60; each later one gets the
		                    // playback position change since the previous push, e.g. positions
		                    // 1000 then 1066 give 66.
		                    if(lastFrameTime == 0){
		                        timestampFrame.timestamp = 60;
		                    }else{
		                        timestampFrame.timestamp = (t - lastFrameTime);
		                    }
		                    lastFrameTime = t;
		                    
		                    elapsedSeconds = (frame.timestamp - VideoRecorder.this.firstVideoTime) / 1000;
		                    // The decoded half goes left and the camera half right; one timestamp
		                    // entry is queued for each pushed frame, for onEncoded to take.
		                    VideoRecorder.this.interleaveChroma(frame.data, chromaBuffer);
		                    VideoRecorder.this.ringBuffer.pushData(nv21Buffer);
		                    VideoRecorder.this.timestampQueue.add(timestampFrame);
		                } else {
		                    Log.d("ChorousVideoRecorder", "buf is full , frame lost ..");
		                }
		            }
		        }
		    }
		};

    Runnable readLoop = new Runnable() {

        @Override
        public void run() {
            // The decoder is created and released on the read thread itself.
            VideoRecorder.this.frameSource = new VideoFrameDecoder(VideoRecorder.this.outputPath);
            long[] framePts = new long[1];
            while (VideoRecorder.this.reading) {
                // At most eight decoded frames wait; the reader sleeps 20 ms while the queue is
                // full.
                if (VideoRecorder.this.pendingFrames.size() >= 8) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    byte[] nv21 = VideoRecorder.this.frameSource.decodeFrame(framePts);
                    // A null frame ends reading and sets readEnded, which lets dispatchLoop
                    // finish.
                    if (nv21 == null) {
                        VideoRecorder.this.readEnded = true;
                        break;
                    }
                    Frame frame = new Frame();
                    frame.data = VideoRecorder.this.rotateYuv(nv21);
                    frame.timestamp = framePts[0];
                    VideoRecorder.this.pendingFrames.add(frame);
                }
            }
            if (VideoRecorder.this.frameSource != null) {
                VideoRecorder.this.frameSource.release();
            }
        }
    };

    Runnable encodeLoop = new Runnable() {

        @Override
        public void run() {
            // The format is fixed to 480x480, matching width and height.
            AvcEncoder.EncodeConfig config = new AvcEncoder.EncodeConfig();
            config.mimeType = "video/avc";
            config.width = 480;
            config.height = 480;
            config.frameRate = 15;
            config.bitrate = 400000;
            config.iFrameInterval = 5;
            AvcEncoder encoder = new AvcEncoder(VideoRecorder.this, 0);
            encoder.startEncoding(config);

            // After stop() clears encoding, this keeps draining the ring buffer until less than
            // one frame is left.
            while (VideoRecorder.this.encoding || VideoRecorder.this.ringBuffer.availableBytes() >= VideoRecorder.this.width * VideoRecorder.this.height * 3 / 2) {
                // frameCount counts frames handed to the encoder, not encoded outputs.
                if (VideoRecorder.this.ringBuffer.availableBytes() >= VideoRecorder.this.width * VideoRecorder.this.height * 3 / 2) {
                    VideoRecorder.this.ringBuffer.readInto(VideoRecorder.this.encodeBuffer);

                    encoder.encodeFrame(VideoRecorder.this.encodeBuffer, 0, VideoRecorder.this.encodeBuffer.length, false);

                    VideoRecorder.this.frameCount++;
                } else {
                    // While encoding is still set, a short buffer means a 20 ms wait unless
                    // dispatchLoop has marked encodeDone.
                    if (encodeDone)
                        break;
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            encoder.stopEncoding();

            // Two ints: the frame count and the elapsed value divided by 1000, e.g. 90000 becomes
            // 90; the cast applies before the division. The null check matters because stop()
            // closes and clears infoFile after a join bounded at 2 s.
            if (VideoRecorder.this.infoFile != null) {
                VideoRecorder.this.infoFile.write(ByteUtils.intToBytes((int) VideoRecorder.this.frameCount));
                VideoRecorder.this.infoFile.write(ByteUtils.intToBytes((int) VideoRecorder.this.elapsedSeconds / 1000));
            }

            if (VideoRecorder.this.listener != null) {
                VideoRecorder.this.listener.onStop();
            }
        }
    };

	public VideoRecorder(ChorousCameraView cameraView , String outputPath , FrameListener listener)
    {
        this.cameraView = cameraView;
        this.cameraView.setTextureBufCB(this);
        this.outputPath = outputPath;
        this.listener = listener;

        this.width = 480;
        this.height = 480;
        // Sizes at 480x480: one I420 frame is 345600 bytes and the ring buffer holds ten of those;
        // rgbaBuffer is a half-width RGBA image of 460800 bytes and chromaBuffer a half-width I420
        // image of 172800 bytes.
        this.ringBuffer = new RingBuffer(this.width * this.height * 3 * 10 / 2);
        this.encodeBuffer = new byte[this.width * this.height * 3 / 2];
        this.rgbaBuffer = new byte[this.width * this.height * 4 / 2];
        this.chromaBuffer = new byte[this.width * this.height * 3 / 2 / 2];
        this.nv21Buffer = new byte[this.width * this.height * 3 / 2];
        this.bufferLock = new Object();
        this.pendingFrames = new ConcurrentLinkedQueue<Frame>();
        
        this.timestampQueue = new ConcurrentLinkedQueue<VideoRecorder.Frame>();
    }

	public void start() {
		firstFrame = true;
		File oFile = new File(ApiConfig.appDir);
		if (!oFile.exists()) {
			oFile.mkdirs();
		}

		// Each of the four temporary files is opened under a fixed name in ApiConfig.appDir.
		this.infoFile = new TempFile(oFile, "videoinfo.tmp");
		this.infoFile.open();

		this.timePtsFile = new TempFile(oFile, "timepts.tmp");
		this.timePtsFile.open();

		this.keyframeFile = new TempFile(oFile, "keyframe.tmp");
		this.keyframeFile.open();

		this.videoFile = new TempFile(oFile, "video.tmp");
		this.videoFile.open();

		stopped = false;
		cameraView.addEvent("RECORDING_START");

		this.encoding = true;
        this.encodeThread = new Thread(encodeLoop);
		this.encodeThread.start();
		this.encodeDone = false;
		// running must be set before dispatchThread starts, or its loop would end at once;
		// recording is set last.
		this.running = true;
		this.dispatchThread = new Thread(dispatchLoop);
		this.dispatchThread.start();
		this.recording = true;
	}

	public void stopReadThread() {
		reading = false;

		if (this.readThread != null) {
			try {
                // Waits at most 2 s for the read thread to leave its loop and release the decoder.
                this.readThread.join(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
			this.readThread = null;
		}
	}

	public void requestStop() {
		stopped = true;
	}

	public void startRead() {
		this.readEnded = false;
		this.reading = true;
		this.readThread = new Thread(readLoop);
		this.readThread.start();
	}

	public void pause() {
		if (cameraView != null)
		    cameraView.pauseRecording();
		if (!this.paused) {
			this.paused = true;
			this.pauseStartMillis = System.currentTimeMillis();
			// Only the first pause of a run records its start; dispatchLoop adds the paused time
			// when frames flow again.
			this.pausePending = true;
		}
	}

	public void resume() {
		if (cameraView != null)
		    cameraView.resumeRecording();
		if (this.paused)
			this.paused = false;
	}

	public void stop(boolean isUnusable) {
		this.recording = false;
		// Clearing encoding lets encodeLoop drain whatever full frames remain in the ring buffer
		// before it stops the encoder.
		this.encoding = false;
		this.running = false;
		
		if (this.dispatchThread != null) {
		    try{
		        // Each join waits at most 2 s; the dispatch thread is joined before the encode
		        // thread.
		        this.dispatchThread.join(2000);
		        this.dispatchThread = null;
		    }catch(Exception e){
		        e.printStackTrace();
		    }
		}
		
		if (this.encodeThread != null) {
	        try{
	            this.encodeThread.join(2000);
	            this.encodeThread = null;
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	    }
		if(cameraView != null){
	        
	        if(isUnusable){
	            cameraView.addEvent("RECORDING_STOP_IMMEDIATE");
	        }else{
	            cameraView.addEvent("RECORDING_STOP");
	        }
	        cameraView = null;
	    }
		if (this.infoFile != null) {
			this.infoFile.close();
			this.infoFile = null;
		}
		if (this.timePtsFile != null) {
			this.timePtsFile.close();
			this.timePtsFile = null;
		}
		if (this.videoFile != null) {
			this.videoFile.close();
			this.videoFile = null;
		}
		if (this.keyframeFile != null) {
			this.keyframeFile.close();
			this.keyframeFile = null;
		}
		if (this.timestampQueue != null) {
			this.timestampQueue.clear();
			// The queues are nulled here, so onEncoded works on a local copy and checks it for
			// null.
			this.timestampQueue = null;
		}
		if (this.pendingFrames != null) {
			this.pendingFrames.clear();
			this.pendingFrames = null;
		}
	}

	/**
	 * Each record is 12 bytes: the delta as a 4-byte int, then the running total as 8 bytes;
	 * deltas 60 and 66 give records (60, 60) and (66, 126).
	 */
	private void writeTimestamp(long signTimeStamp) {
		if (timePtsFile != null) {
			int mSingleTimeStamp = (int) signTimeStamp;
			Log.d("ChorousVideoRecorder", "video frame diff time = " + mSingleTimeStamp);
			timePtsFile.write(ByteUtils.intToBytes(mSingleTimeStamp));

			keyFrameStamp += signTimeStamp;
			ByteUtils.longToBytes(keyFrameStamp, timeStampBuffer);
			timePtsFile.write(timeStampBuffer);
		}
	}

	/**
	 * The duration of outputPath, read once from its metadata and cached while positive; if the
	 * metadata has no duration, Long.parseLong throws and the exception reaches the caller.
	 */
	public long getDurationMs() {
		if (this.durationCache <= 0) {
			MediaMetadataRetriever meta = new MediaMetadataRetriever();
			try {
				meta.setDataSource(this.outputPath);
				this.durationCache = Long.parseLong(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} finally {
				try {
					meta.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return this.durationCache;
	}

	public void setTimestamp(long timestamp) {
		this.timestampMillis = timestamp;
	}

	@Override
	public void onStarted(int flags) {

	}

	/**
	 * Each encoder output is stored in video.tmp as a 4-byte length followed by the data. A key
	 * frame first gets a 20-byte entry in keyframe.tmp: its offset in video.tmp, the running time
	 * before its own delta, and the offset in timepts.tmp. The NAL type is read at bytes[4], just
	 * after a 4-byte start code.
	 */
	@Override
	public void onEncoded(byte[] bytes, int offset, int length, int flags) {

		// NAL unit type 5: IDR key frame
		TempFile keyFile = keyframeFile;
		if ((bytes[4] & 0x1F) == 5 && keyFile != null) {
			ByteUtils.longToBytes(keyFramePos, timeStampBuffer);
			keyFile.write(timeStampBuffer);
			ByteUtils.longToBytes(keyFrameStamp, timeStampBuffer);
			keyFile.write(timeStampBuffer);
			keyFile.write(ByteUtils.intToBytes(timeStampPos));

			Log.d("ChorousVideoRecorder", "play seek \uff0cmKeyFramePos :" + keyFramePos + " \uff0cmKeyFrameStamp \uff1a " + keyFrameStamp + " \uff0cmTimeStampPos : " + timeStampPos);
		}
		if (videoFile != null) {
			writeFramePosition(length, videoFile);
			videoFile.write(bytes, offset, length);
		}
		// Example: a first frame of 5000 bytes sits at offset 0 and moves the next offset to 5004.
		keyFramePos += (length + 4);

		ConcurrentLinkedQueue<Frame> queue = timestampQueue;
		// One queued delta is consumed per encoder output; when none is queued, no timestamp
		// record is written and timeStampPos stays put.
		Frame timeStampFrame = queue != null ? queue.poll() : null;
		if (timeStampFrame != null) {
			writeTimestamp(timeStampFrame.timestamp);
			timeStampPos += 12;
		}
	}

	@Override
	public void onStopped(int flags) {
	}

	private void writeFramePosition(int len, TempFile file) {
		file.write(ByteUtils.intToBytes(len));
	}

	@Override
	public void onPreviewFrame(byte[] buffer, int rotation) {
		// Frames arriving before requestStop() are dropped without setting hasFrame or calling
		// onStart.
		if (stopped == false) {
			return;
		}

		if (firstFrame) {
			firstFrame = false;
			if (this.listener != null) {
				this.listener.onStart();
			}
		}

		// flip the rows vertically and keep the centre half of each RGBA row
		synchronized (this.bufferLock) {
			int i = 0;

			// Source rows are width*4 bytes; starting width bytes in and copying width*2 takes
			// pixels 120 to 359 of each 480-pixel row, last row first.
			for (; i < this.height; ++i)
				System.arraycopy(buffer, this.width * 4 * (this.height - 1 - i) + this.width, this.rgbaBuffer, this.width * i * 2, this.width * 2);
		}

		if (this.hasFrame == false)
			this.hasFrame = true;
	}

	// Crops the horizontal centre half of an I420 frame.
	private byte[] rotateYuv(byte[] i420P) {
		// Output is a half-width I420 image; input must be exactly width*height*3/2 bytes, 345600
		// at 480x480, or it throws.
		byte[] nv12 = new byte[this.width * this.height * 3 / 4];
		if (i420P.length != this.width * this.height * 3 / 2)
			throw new RuntimeException("the length of the original error");
		// Y plane
		for (int i = 0; i < this.height; i++) {
			// At 480, each luma row copies 240 bytes from byte 120, and each chroma row copies 120
			// bytes from byte 60 of a 240-byte row.
			System.arraycopy(i420P, this.width * i + this.width / 4, nv12, i * this.width / 2, this.width / 2);
		}
		int firstUVOrigin = this.width * this.height;
		int firstUVDis = this.width * this.height / 2;
		int secondUVOrigin = this.width * this.height + this.width * this.height / 4;
		int secondUVDis = this.width * this.height / 2 + this.width * this.height / 8;
		for (int i = 0; i < this.height / 2; i++) {
			System.arraycopy(i420P, firstUVOrigin + i * this.width / 2 + this.width / 8, nv12, firstUVDis + i * this.width / 4, this.width / 4);
			System.arraycopy(i420P, secondUVOrigin + i * this.width / 2 + this.width / 8, nv12, secondUVDis + i * this.width / 4, this.width / 4);
		}

		return nv12;
	}

	// Joins two half-width I420 frames side by side into nv21Buffer.
	private void interleaveChroma(byte[] u, byte[] v) {
		if (this.nv21Buffer == null)
			return;

		int vColStart = this.width / 2;
		int vRowStart = this.width * this.height;
		int vIdx = this.width * this.height * 5 / 4;
		int vStride = this.width / 4;
		int uDefault = this.width * this.height;
		int vDefault = this.width * this.height * 5 / 4;
		int uvStart = uDefault / 2;
		int uvCurrent = vDefault / 2;
		int i = 0;

		// At 480, each output luma row is 240 bytes from the first frame, then 240 from the
		// second; each chroma row joins two 120-byte rows.
		for (i = 0; i < this.height; ++i) {
			System.arraycopy(u, i * vColStart, this.nv21Buffer, i * this.width, vColStart);
			System.arraycopy(v, i * vColStart, this.nv21Buffer, i * this.width + vColStart, vColStart);
		}

		for (i = 0; i < this.height / 2; ++i) {
			System.arraycopy(u, uvStart + i * vStride, this.nv21Buffer, vRowStart + i * vColStart, vStride);
			System.arraycopy(v, uvStart + i * vStride, this.nv21Buffer, vRowStart + i * vColStart + vStride, vStride);
			System.arraycopy(u, uvCurrent + i * vStride, this.nv21Buffer, vIdx + i * vColStart, vStride);
			System.arraycopy(v, uvCurrent + i * vStride, this.nv21Buffer, vIdx + i * vColStart + vStride, vStride);
		}
	}

}
