/*
 * Captures mono 16-bit 44.1 kHz microphone audio on its own thread and writes it into the ring
 * buffer given to open, dropping the oldest data when that buffer is full. open builds the
 * AudioRecord and stores its buffer size under kRecordBufSize in the shared SettingsStore; run
 * must start after a successful open and reads until halt or a failed read. While paused it keeps
 * reading but discards the data. totalRecorded and recordSpeed are static counters that
 * AudioPlayer reports on failure.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavovo.hsing.utils.AppLogger;

import app.audio.RingBuffer;

public class AudioRecorder extends Thread {

	private AudioRecord recorder = null;
	private int minBufferSize = 0;
	protected volatile boolean recording = false;
	protected int frameSize = 0;
	/**
	 * Makes startCapture and stopCapture act once each.
	 */
	private boolean recordingActive = false;
	private RingBuffer baseBuf = null;
	private boolean paused = false;
	private SettingsStore settings;

    /**
     * Sum of read results; run starts it at -1, and negative error codes are added too.
     */
    public static long totalRecorded;
    private RecordListener rl = null;
	/**
	 * Mono samples per millisecond since the first unpaused read.
	 */
	public static int recordSpeed;
	
	public AudioRecorder(SettingsStore settings) {
		this.settings = settings;
	}

	private void stopCapture() {
		if (recordingActive && recorder != null) {
			recordingActive = false;
			if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
		}
	}

	private void startCapture() {
		if (!recordingActive && recorder != null) {
			recordingActive = true;
			recorder.startRecording();
		}
	}

	public int open(RingBuffer playerBuf, RecordListener rl) {
		totalRecorded = 0;
		this.rl = rl;
		minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat
				.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A negative size is retried once with the same arguments; if still negative, the check
		// below replaces it with 8820.
		if (minBufferSize < 0) {
			minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat
					.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
		}
		baseBuf = playerBuf;
		// 1764 bytes: 882 mono 16-bit samples, 20 ms, the size AudioPlayer reads per chunk.
		frameSize = 10 * 44100 / 1000 * 2 * 2;
		// At least five reads, 8820 bytes or 100 ms.
		if (minBufferSize <= frameSize * 5) {
			minBufferSize = frameSize * 5;
		}
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat
							.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize);
		} catch (Exception ex) {
			return -1;
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			recorder = null;
			return -1;
		}
		recording = true;
		paused = false;
		// AudioPlayer reads this back as an Integer when estimating recording latency.
		settings.put("kRecordBufSize", minBufferSize);
		return minBufferSize;
	}

	public void run() {
		if (!recording) {
			return;
		}
		
		int ret = 0;
		byte[] buf = new byte[frameSize];
		startCapture();
		recordSpeed = 0;
		totalRecorded = -1;
		long start = 0;
		long total = 0;
		while (recording) {
			ret = recorder.read(buf, 0, frameSize);
			totalRecorded += ret;
			if (ret > 0) {
				if (!paused) {
					if(start==0)
						start = System.currentTimeMillis();
					else total += ret;

					// drop the oldest frame when the buffer is about to overflow
					if (baseBuf.freeSpace() <= buf.length) {
						baseBuf.skip(buf.length);
					}
					baseBuf.writeRange(buf, 0, ret);
				}
				long ts = System.currentTimeMillis() - start;
				if (ts == 0) recordSpeed = 0;
				else recordSpeed = (int) ((total / 2) / ts);

			} else {
				// A zero or negative read notifies the listener and ends capture.
				if (rl != null)
					rl.onEnd();
				break;
			}
		}
		stopCapture();
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Clearing recording stops run after its current read; the thread gets 2 s before it is
	 * interrupted.
	 */
	public void halt() {
		recording = false;
		paused = false;
		try {
			join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(isAlive())
		{
			this.interrupt();
			AppLogger.error("XRecoder", "call free, but thread is alive");
		}
	}

	public interface SettingsStore {
		Object get(String k);
		void put(String k, Object v);
	}

	public interface RecordListener {
		void onEnd();
	}

	/**
	 * run keeps reading and updating recordSpeed while paused but writes nothing to the buffer.
	 */
	public void pause() {
		paused = true;
	}

	public void resumeRecord() {
		paused = false;
	}
}
