/*
 * Records mono 16-bit 44.1 kHz microphone audio on a background thread and hands it to a Listener
 * as interleaved stereo. startCapture sizes the buffer, reports the size through onBufferSize and
 * starts captureLoop, and stopCapture clears capturing and joins. The loop waits for the recorder
 * to initialize, then reads blocks, widens them and calls onData. It ends on a failed read or a
 * stop, then releases the recorder and calls onEnd.
 */
package app.playback;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture {

	private String tag="KAudioCapture";
	private int bufferSize;
	private volatile boolean capturing;
	private AudioRecord recorder = null;
	private byte[] readBuffer;
	private boolean paused;
	private Listener listener=null;
	
	public interface Listener{
		void onBufferSize(int size);
		void onData(byte[] data, int offset, int length);	
		void onError(String err);
		void onEnd();
	}
	
	public AudioCapture(Listener listener2){
		this.listener=listener2;
	}
	

	private Thread captureThread;
	Runnable captureLoop=new Runnable() {
		
		@Override
		public void run() {
			recorder=new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			readBuffer=new byte[bufferSize];
			Log.d(tag, "Audio Thread Start ");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			ready=false;
			if (recorder != null) {
				// Polls every 100 ms while the recorder is uninitialized, but gives up as soon as
				// capturing is cleared.
				while (capturing && recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {Thread.sleep(100); } catch (InterruptedException e) {
					}
				}
				ready=true;
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
					recorder.startRecording();
				int length;
				// Twice the read size because each 2-byte mono sample becomes 4 bytes. For
				// example, a 3528-byte read yields 7056 bytes.
				byte[] outBuffer = new byte[bufferSize * 2];
				while (capturing) {
					length = recorder.read(readBuffer, 0, readBuffer.length);
					// A zero or negative read is reported as onError("audio") and ends capture,
					// then cleanup still runs.
					if (length<=0) {
						if(listener!=null)
							listener.onError("audio");						
						break;
					}
					
					if (length > 0) {
						if(paused){
							continue;
						}
						// duplicate each mono sample into both stereo channels
						for (int j = 0; j < length/2; j++) {
							outBuffer[j * 4] = readBuffer[j * 2];
							outBuffer[j * 4 + 1] = readBuffer[j * 2 + 1];
							outBuffer[j * 4 + 2] = readBuffer[j * 2];
							outBuffer[j * 4 + 3] = readBuffer[j * 2 + 1];
						} 
						// The same outBuffer is refilled on every read, so its contents are
						// overwritten by the next block.
						listener.onData(outBuffer, 0, (length/2) * 4);
					}	
				}
				
			}
			
			if (recorder != null) {
				if(recorder.getState()==AudioRecord.STATE_INITIALIZED)
					recorder.stop();
				recorder.release();
				recorder = null;			
			}
			if(listener!=null)
				listener.onEnd();
		}
	};
	
	/**
	 * Waits at most 2 s, so the thread may still be releasing the recorder when this returns.
	 */
	public void stopCapture(){
		capturing= false;
		Log.d(tag, " stop auido record");
		try {
			if(captureThread!=null)
				captureThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		paused=false;
		captureThread=null;
	}
	

	/**
	 * Set false when the thread starts and true once the initialization wait is over.
	 */
	volatile boolean ready;
	public void startCapture(){
		bufferSize=AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if(listener!=null)
			listener.onBufferSize(bufferSize);
		paused=false;
		capturing=true;
		captureThread=new Thread(captureLoop); 
		captureThread.start();
	}
	
	
}
