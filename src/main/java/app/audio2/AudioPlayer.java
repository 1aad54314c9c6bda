/*
 * Plays a decoded accompaniment PCM file (44.1 kHz, 16-bit stereo) through an AudioTrack on its
 * own thread and pairs each 20 ms of it with 20 ms of recorded data from the ring buffer passed to
 * open, posting both to the writer's handler. open sets up the track, the native sound changer and
 * the file position, then starts readerTask, which fills decodedBuffer from the file. run relies
 * on everything open sets up. It pulls frames from decodedBuffer, plays them, queues an
 * unprocessed copy in accompanyBuffer and sends it out with the recording. seekTo only raises a
 * flag under lock; run performs the skip, hands it to the writer and waits for onDone, and release
 * stops both threads and frees the track and native handle.
 */
package app.audio2;

import JNI.pack.AudioJNI;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AudioRouteUtil;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;

import app.audio.AudioFileWriter;
import app.audio.DeviceGain;
import app.audio.RingBuffer;

import java.io.RandomAccessFile;

public class AudioPlayer extends Thread implements AudioFileWriter.WriteCallback{

	/**
	 * When stereoEnhance is set, run copies one channel over the other in every frame, and
	 * mirrorLeft picks which channel the listener hears.
	 */
	private boolean stereoEnhance;
	private boolean mirrorLeft;
	private long skipStartTime;


	/**
	 * AudioTrack buffer in bytes, raised to at least four frames (14112 bytes); run also counts it
	 * in the latency it expects between accompaniment and recording.
	 */
	protected int minBufferSize = 0;
	protected boolean playing = false;
	private int frameSize = 0;
	PlayerCallback callback = null;
	private boolean headsetOn = false;

	/**
	 * Filled by readerTask from the PCM file and drained one frame at a time by run; 200 frames
	 * hold about 4 s.
	 */
	private RingBuffer decodedBuffer = null;
	/**
	 * Recorded mono data; run reads it in chunks of frameSize / 2 bytes, which are 20 ms of mono.
	 */
	private RingBuffer recordBuffer = null;

	/**
	 * Unprocessed copies of played frames waiting to be paired with recorded data; 819200 bytes is
	 * about 4.6 s of stereo.
	 */
	private RingBuffer accompanyBuffer = new RingBuffer(400 * 2048);

	/**
	 * playedBytes counts every byte written to the track, including the rewound lead-in after a
	 * skip, and drives getPlayedMillis; currentPos only grows once that lead-in has played and is
	 * what skips are compared with.
	 */
	private long playedBytes = 0;
	private long currentPos = 0;
	private int sampleRate = 0;
	private AudioFileWriter msgRouter = null;
	private AudioTrack track = null;
	private boolean muted = false;

	private boolean skipping = false;
	private boolean skipFinished = false;

	/**
	 * Created in open; guards the PCM file so readerTask cannot read while run clears
	 * decodedBuffer and seeks during a skip.
	 */
	private Object lock;
	private RandomAccessFile pcmFile;
	/**
	 * readerTask sets readFinished only on a short read while allowEof is true, or on an
	 * exception; run then stops once decodedBuffer runs dry.
	 */
	private boolean readFinished;
	private boolean allowEof = false;
	/**
	 * Count of record-and-accompaniment messages, passed to the writer after each one.
	 */
	private long messageSeq = 0;
	private long skipPos;
	private float volume;

	/**
	 * Handle from AudioJNI.openSoundChanger, used for every processed frame and closed in release.
	 */
	private long nativeHandle;
	private AudioRecorder.SettingsStore settings = null;

	private Thread readerThread;

	/**
	 * Stereo samples played per millisecond in the last run, set when run ends.
	 */
	public static int playbackRate;

	public AudioPlayer(AudioRecorder.SettingsStore settings)
	{
		DeviceGain.loadDeviceGains();
		this.settings = settings;
	}

	// reads the decoded accompaniment PCM file into the decoded buffer
	public Runnable readerTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Reads up to five frames (17640 bytes) per pass and only when more than five
				// frames are free, so writeRange always has room for a full read.
				int bufSize = frameSize * 5;
				int decBufLowLimit = frameSize * 5;

				byte[] buf = new byte[bufSize];
				while(playing) {
					if (decodedBuffer.freeSpace() > decBufLowLimit) {
						int read = 0;
						// Holding lock keeps a skip in run from seeking the file between this read
						// and the write into decodedBuffer.
						synchronized (lock) {
							read = pcmFile.read(buf);

							if (read > 0) {
								decodedBuffer.writeRange(buf, 0, read);
							}
						}
						// A short read without allowEof does not end the loop; it keeps polling
						// every 10 ms and reads again.
						if (read < bufSize) {
							if (allowEof) {
								readFinished = true;
								break;
							}
						}
					}
					Thread.sleep(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
				readFinished = true;
			}
		}
	};

	private void stopTrack()
	{
		if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			track.stop();
		}
	}

	public void mute()
	{
		muted = true;
	}

	public void run() {
		// -20 is the highest priority Android threads accept, since this loop must keep the track
		// fed.
		android.os.Process.setThreadPriority(-20);
		playbackRate = 0;

		byte[] out = null;
		byte[] orig = null;
		byte[] inOld = null;
		byte[] inDelay = null;


		long bytesPlayed = 0,  startTime = 0;

		boolean needCallback = true;
		// Each lead-in frame written counts delayBytes down by one frame.
		int delayBytesOnce = frameSize;


		int msgWhat = 1; // 0: record and accompaniment in sync, 1: started, 2: skipped forward, 3: skipped back

		try {
			startTime = 0;
			track.play();
			inDelay = new byte[frameSize];
			out = new byte[frameSize];
			orig = new byte[frameSize];
			// inOld is never written, so it stays half a frame of zeros: 10 ms of stereo silence
			// while muted, and a silent recording chunk paired with surplus accompaniment after
			// start.
			inOld = new byte[frameSize / 2];
			bytesPlayed = 0;
			msgWhat = 1;

			while(playing) {
				// While muted, run plays silence without touching decodedBuffer, so the
				// accompaniment keeps its place and no position callbacks fire; the blocking track
				// write paces the loop.
				if(muted) {
					track.write(inOld, 0, frameSize / 2);
                    continue;
				}
                // Holding lock for the whole skip stalls readerTask until the seek is done, and a
                // seekTo called meanwhile waits and starts a new skip afterwards.
                if (skipping) {
                    synchronized (lock) {
                        // Forward skip: the writer gets the current position, the distance and the
                        // queued accompaniment length, and accompanyBuffer is left for it. This
                        // local msgWhat 2 leads to a Message with what 3, and the backward case to
                        // what 2.
                        if (currentPos < skipPos) {
                            long skipLen = skipPos - currentPos;
                            msgWhat = 2;
                            int len = accompanyBuffer.availableBytes();
                            sendSkipInfo(currentPos, skipLen, len);
                        } else {
                            // Backward or same-position skip: queued accompaniment is dropped and
                            // only the target position is sent.
                            int len = accompanyBuffer.availableBytes();
                            if (len > 0) {
								accompanyBuffer.skip(len);
                            }
                            msgWhat = 3;
                            sendSkipPos(skipPos);
                        }
                        // Only onDone, called by the writer, sets skipFinished, so run stays here
                        // until the writer answers.
                        while (!skipFinished) {
                            Log.d("XPlayer", "mIsSkipFinish: " + skipFinished);
                            Thread.sleep(10);
                        }

						// The file is rewound up to chunkLen bytes (151 frames, about 3 s) before
						// skipPos. Those frames play, but while delayBytes stays positive they
						// move neither currentPos nor the callbacks.
						delayBytes = Math.min(chunkLen, skipPos);
                        // finish skip callback then change position
                        playedBytes = skipPos;
                        currentPos = skipPos;
                        AppLogger.debug("XPlayer", "..........skip use time : " + (System.currentTimeMillis() - skipStartTime));

						// clear dec buf
						{
							int decLen = decodedBuffer.availableBytes();
							if (decLen > 0) {
								decodedBuffer.skip(decLen);
							}
						}
                        // seek pcm file
                        {
                            // Example: skipPos 1,000,000 gives delayBytes 532728, a seek to 467272
                            // and playedBytes 467272; after 151 lead-in frames delayBytes is 0 and
                            // playedBytes is back at 1,000,000 as currentPos starts moving.
                            playedBytes -= delayBytes;
							long off = skipPos - delayBytes;
							pcmFile.seek(off);
                        }

                        skipping = false;
                    }
					continue;
                }

				// When readInto returns false, run waits 40 ms and tries again, or ends playback
				// once readFinished is set.
				if (!decodedBuffer.readInto(inDelay)) {
					if (readFinished) {
						AppLogger.debug("XPlayer", "dec buf read finish,but get buf failed");
						break;
					}
					AppLogger.debug("XPlayer", " dec data buf has not enough data ....." );
					Thread.sleep(40);
					continue;
				}
				// orig keeps the frame before native processing and is what goes to the writer;
				// with stereoEnhance it gets the first channel on both sides whatever mirrorLeft
				// says.
				System.arraycopy(inDelay, 0, orig, 0, frameSize);
				if(stereoEnhance)
				{
					// Each step covers one 4-byte stereo sample: bytes i and i+1 are the first
					// (left) channel, i+2 and i+3 the second.
					for(int i=0;i<frameSize;i+=2*2)
					{
						if(mirrorLeft)
						{
							inDelay[i]=inDelay[i+2];
							inDelay[i+1]=inDelay[i+3];
						}
						else
						{
							inDelay[i+2]=inDelay[i];
							inDelay[i+3]=inDelay[i+1];
						}
						orig[i+2]=orig[i];
						orig[i+3]=orig[i+1];
					}
				}

				// A nonzero volume sends the frame through the native changer set by setVolume;
				// zero plays it untouched.
				if (volume != 0)
				{
					AudioJNI.changeSoundChunk(inDelay, frameSize, out, nativeHandle);
				}
				int written = 0;
				if(volume != 0)
					written = track.write(out, 0, frameSize);
				else
					written = track.write(inDelay, 0, frameSize);

				// The first frame only stamps startTime and is not counted, so bytesPlayed over
				// elapsed time measures from that frame.
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				} else {
					bytesPlayed += frameSize;
				}
				playedBytes += written;
				// Lead-in frames are heard but skip position updates, callbacks and
				// accompanyBuffer. If delayBytes is not a multiple of 3528, as when skipPos is
				// below chunkLen, the countdown ends negative, which also ends the lead-in.
				if (delayBytes > 0) {
					delayBytes -= delayBytesOnce;
					continue;
				} else {
					currentPos += written;
					if (needCallback) {
						needCallback = false;
						callback.onPlaybackStarted();
					}
					callback.onPosition(getPlayedMillis());
				}

				accompanyBuffer.pushData(orig);

				// until enough accompaniment is buffered, drop the recorded data
				if (msgWhat > 0 && accompanyBuffer.availableBytes() <= 44100) {
					// 44100 bytes is 250 ms of stereo; msgWhat is nonzero only after start or a
					// skip, so this gate holds until the alignment below runs.
					int len = recordBuffer.availableBytes();
					if (len > 0) {
						recordBuffer.skip(len);
					}
					continue;
				}

				// A 1764-byte mono chunk and a 3528-byte stereo frame both cover 20 ms, so each
				// pair below is in step.
				while (recordBuffer.availableBytes() >= frameSize / 2) {

					if (msgWhat > 0) {

						// delLen is the accompaniment matching the latency still ahead of the
						// recording: the recorder buffer and pending mono bytes doubled to stereo
						// size, plus the track buffer. Example: 8820, 14112 and 1764 give 35280;
						// with 60000 bytes queued, dif is 24720 and chunkCount 7, or 6 after a
						// skip.
						int delLen =  ((Integer)settings.get("kRecordBufSize")).intValue() * 2
								+ minBufferSize + recordBuffer.availableBytes() * 2;
						int dif = accompanyBuffer.availableBytes() - delLen;
						if (dif > 0) {
							// send the accompaniment that is ahead of the recording on its own
							int chunkCount = dif / frameSize;
							if (msgWhat == 2 || msgWhat == 3) {
								--chunkCount;
							}
							AppLogger.error("XPlayer", "dif=" + dif + ", mAccompanyBuf.getLen() = " + accompanyBuffer.availableBytes() + " ,count = " + chunkCount);
							// Surplus chunks go out without real recording: after start paired
							// with inOld silence, after a forward skip as what 4, after a backward
							// skip as what 5.
							for(int i = 0 ; i < chunkCount; i++) {
								byte[] accompanyTmp = new byte[frameSize];
								if (accompanyBuffer.readInto(accompanyTmp)) {
									if (msgWhat == 1) {
										sendRecordAndAccompany(inOld, accompanyTmp);
									} else if (msgWhat == 2) {
										sendAccompanyData(accompanyTmp);
									} else if (msgWhat == 3) {
										sendAccompanyRaw(accompanyTmp);
									}
								}
							}
						}

						msgWhat = 0;
					}
					// Breaking here leaves the recorded chunk in recordBuffer, to be paired once
					// more accompaniment is queued.
					if (accompanyBuffer.availableBytes() < frameSize) {
						AppLogger.debug("XPlayer", "mAccompanyBuf.getLen() < mCallbackLen");
						break;
					}

					byte[] recordTmp = new byte[frameSize / 2];
					byte[] accompanyTmp = new byte[frameSize];
					recordBuffer.readInto(recordTmp);
					accompanyBuffer.readInto(accompanyTmp);
					sendRecordAndAccompany(recordTmp, accompanyTmp);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Analytics go out only for an exception with exactly this message; Player is stereo
			// samples per millisecond.
			if (ex.getMessage() != null && ex.getMessage().equals("pushData failt")) {
				Analytics.reportEvent("player_push_data", "" + getPlayedMillis() / 1000L);
				Analytics.reportTypedEvent("player_push_data", "RecordSize=" +
						AudioRecorder.totalRecorded + " Record:" + AudioRecorder.recordSpeed + " Player=" +
						(bytesPlayed / 4f) / (System.currentTimeMillis() - startTime) + " PlayTime=" +
						getPlayedMillis() + "ms");
			}
		}
		// Long division, so 44.1 samples per millisecond is stored as 44.
		playbackRate=(int)((bytesPlayed/4L)/(System.currentTimeMillis()-startTime));
		// onFinish gets false when release stopped playback and true when the loop ended by
		// itself, such as at end of data.
		callback.onFinish(playing);
	}


	/**
	 * Only flags the skip under lock; run does the work on its next pass. sec is used as a byte
	 * offset, compared with currentPos and passed to the file seek.
	 */
	public void seekTo(long sec)
	{
		synchronized (lock) {
			Log.d("XPlayer", " skip pos , accom len : " + playedBytes);
			skipPos = sec;
			skipFinished = false;
			skipping = true;
			skipStartTime = System.currentTimeMillis();
		}
	}



	public long getPlayedMillis()
	{
		// 44.1 kHz stereo 16-bit is 176400 bytes per second, or 176.4 per ms. Dividing by 176.4
		// turns 176400 bytes into 1000 ms.
		return (long) (playedBytes * 1.0 / 176.4);
	}


	public boolean isHeadset()
	{
		return headsetOn;
	}

	public void unmute()
	{
		muted = false;
	}

	/**
	 * Returns the track buffer size in bytes, or -1 if the track or file cannot be opened. The
	 * playedBytes argument is treated as milliseconds, since it is multiplied by 176.4 bytes per
	 * ms.
	 */
	public int open(RingBuffer baseBuf, AudioFileWriter msgRouter, PlayerCallback callback, int bufToDou, boolean stereoEnhance, long playedBytes)
	{
		AudioManager mgr = (AudioManager)(HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE));
		if (mgr.isWiredHeadsetOn())
			headsetOn = true;
		else
			headsetOn =AudioRouteUtil.isHeadsetConnected();
		lock =new Object();
		this.stereoEnhance=stereoEnhance;

		skipPos = 0;
		this.msgRouter = msgRouter;
		this.msgRouter.setCallback(this);
		minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		this.callback = callback;
		recordBuffer = baseBuf;
		String path = ApiConfig.decAccomPcmPath;
		sampleRate = 44100;
		// 20 ms of 16-bit stereo: 882 samples of 4 bytes, 3528 bytes.
		frameSize = 20 * sampleRate / 1000 * 2 * 2;
		// (529200 / 3528 + 1) × 3528 gives 151 frames, 532728 bytes; skipLen below comes to the
		// same value.
		chunkLen = (sampleRate * 3 * 2 * 2 / frameSize + 1) * frameSize;
		int delay = sampleRate * 20 * 2 * 2 / 1000;
		long skipLen = (sampleRate * 4 * 3 / delay + 1) * delay;
		decodedBuffer = new RingBuffer(200 * frameSize);
		if (minBufferSize <= frameSize * 4) {
			minBufferSize = frameSize * 4;
		}
		reset();
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		try {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
		} catch (Exception ex) {
			return -1;
		}
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			return -1;
		}
		nativeHandle=AudioJNI.openSoundChanger(44100,2);


		playing = true;
		readFinished = false;
		// Example: 10000 ms gives 1764000 bytes; dividing and multiplying by 4 keeps the offset on
		// a sample boundary.
		long currFileTime = (long) (sampleRate * 4 / 1000.0 * playedBytes) / 4 * 4;
		try {
			pcmFile = new RandomAccessFile(path, "r");
			// Past 3 s, start 151 frames early as lead-in through delayBytes; the field
			// playedBytes drops by the same amount, so it is back to its prior value once they
			// have played.
			if (playedBytes > 3000 && currFileTime > skipLen) {
				currFileTime -= skipLen;
				this.playedBytes -= chunkLen;
				delayBytes = chunkLen;
			}
			pcmFile.seek(currFileTime);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		readerThread = new Thread(readerTask);
		readerThread.start();
		return minBufferSize;
	}

	public void setMirrorLeft(boolean mirrorLeft)
	{
		this.mirrorLeft=mirrorLeft;
	}

	/**
	 * what 5: a lone accompaniment frame sent after a backward skip; dropped if the router has no
	 * handler.
	 */
	void sendAccompanyRaw(byte[] orig) {
		Message msg = new Message();
		msg.getData().putByteArray("AccompanyData", orig);
		msg.what = 5;

		if (msgRouter != null && msgRouter.getHandler() != null) {
			msgRouter.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Closing the file first makes the reader's next read fail, ending readerTask; both threads
	 * get up to 2 s to end before the native handle and track are freed.
	 */
	public void release()
	{
		playing = false;
		muted = false;
		try {
			if (pcmFile != null) {
				pcmFile.close();
				pcmFile = null;
			}
			if (readerThread != null) {
				readerThread.join(2000);
				readerThread = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		long now = System.currentTimeMillis();
		try {
			join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		AppLogger.info("XPlayer", "XPlayer free  " + (System.currentTimeMillis() - now));
		if(isAlive())
		{
			this.interrupt();
			AppLogger.error("XPlayer", "call free, but thread is alive ");
		}
		AudioJNI.closeSoundChanger(nativeHandle);

		if (track != null)
		{
			stopTrack();
			track.release();
			track = null;
		}
	}

	private long delayBytes;
	private long chunkLen;

	/**
	 * A repeated value is ignored, so the native call runs only on change.
	 */
	public void setVolume(float vol)
	{
		if(volume==vol) return;
		volume=vol;
		AudioJNI.applyPitchShift(vol, nativeHandle);
	}

	/**
	 * Until set, a short read from the file does not end playback.
	 */
	public void setAllowEof(boolean b) {
		allowEof = b;
	}

	/**
	 * what 2 after a backward skip; setSource gives the writer the file and accompanyBuffer before
	 * the message arrives.
	 */
	void sendSkipPos(long skipPos) {
		Message msg = new Message();
		msg.getData().putLong("SkipPos", skipPos);
		msg.what = 2;

		if (msgRouter != null && msgRouter.getHandler() != null) {
			msgRouter.setSource(pcmFile, accompanyBuffer);
			msgRouter.getHandler().sendMessage(msg);
		}
	}

	/**
	 * what 3 after a forward skip, carrying the position, the distance and the queued
	 * accompaniment bytes.
	 */
	void sendSkipInfo(long crtPos, long skipLen, int accomLen) {
		Message msg = new Message();
		Bundle data = msg.getData();
		data.putLong("CurPos", crtPos);
		data.putLong("SkipLen", skipLen);
		data.putInt("AccomLen", accomLen);
		msg.what = 3;

		if (msgRouter != null && msgRouter.getHandler() != null) {
			msgRouter.setSource(pcmFile, accompanyBuffer);
			msgRouter.getHandler().sendMessage(msg);
		}
	}

	/**
	 * what 4: a lone accompaniment frame sent after a forward skip.
	 */
	void sendAccompanyData(byte[] orig) {
		Message msg = new Message();
		msg.getData().putByteArray("AccompanyData", orig);
		msg.what = 4;

		if (msgRouter != null && msgRouter.getHandler() != null) {
			msgRouter.getHandler().sendMessage(msg);
		}
	}

    /**
     * Retries every 10 ms until the handler accepts the message; with no handler the message is
     * dropped but still counted in messageSeq.
     */
    void sendRecordAndAccompany(byte[] inRecord, byte[] orig) {
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putByteArray("RecordData", inRecord);
        data.putByteArray("AccompanyData", orig);
        msg.what = 0;
        while (true) {
            if (msgRouter == null) {
                break;
            }
            boolean success = true;
            if (msgRouter.getHandler() != null) {
                success = msgRouter.getHandler().sendMessage(msg);
            }
            if (success) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
		messageSeq += 1;
		msgRouter.setTargetLength(messageSeq);
    }

	private void reset() {
	}

	/**
	 * Called by the writer once it has handled a skip; releases run from its wait.
	 */
	@Override
	public void onDone() {
		skipFinished = true;
	}
}
