/*
 * Decodes the audio of the media at a given path on its own thread and appends each PCM chunk
 * handed to onPcmData to the file named by ApiConfig.decAccomPcmPath. start() opens that file,
 * builds the decoder with this object as its PCM listener and runs watchLoop; stop() ends the
 * loop, releases the decoder and closes the file. The listener hears onPlaybackFinished when
 * decoding ends or when the output file cannot be opened.
 */
package app.recorder;

import app.audio.PlaybackListener;
import app.codec.AudioExtractDecoder;

import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class RawFileWriter implements AudioExtractDecoder.PcmListener {
	/**
	 * Source handed to the decoder; output never goes here but to the fixed PCM path.
	 */
	private String path;

	private boolean running;

	private boolean finished;

	private AudioExtractDecoder muxer;

	private Thread writerThread;

	private FileOutputStream outputStream = null;
	
	private PlaybackListener callback = null;

	public RawFileWriter(String path) {
		this.path = path;
	}

	public void start(PlaybackListener lis) {
		try {
			// If this fails, the failure is logged, decoding is not started and the listener is
			// told at once that the accompaniment has ended.
			this.outputStream = new FileOutputStream(new File(ApiConfig.decAccomPcmPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (lis != null) {
				lis.onPlaybackFinished();
			}
			return;
		}
		this.callback = lis;

		finished = false;
		muxer = new AudioExtractDecoder(path, this);
		running = true;
		writerThread = new Thread(watchLoop);
		writerThread.start();
	}

	public void stop() {
		running = false;
		if (writerThread != null) {
			try {
				writerThread.join(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			writerThread = null;
		}
		if (muxer != null) {
			muxer.release();
			muxer = null;
		}
		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPcmData(byte[] bytes, long presentationTimestampUs) {
		try {
			outputStream.write(bytes, 0, bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable watchLoop = new Runnable() {

		@Override
		public void run() {
			while (running) {
				// A false return from decodeSample ends decoding: the listener is told once and
				// the loop exits. Clearing running through stop() exits without that call.
				finished = !muxer.decodeSample();

				if (finished) {
					if (callback != null) {
						callback.onPlaybackFinished();
					}
					break;
				}
			}
		}

	};

}
