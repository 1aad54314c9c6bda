/*
 * Runs a looper thread that turns queued PCM blocks into output. Each message holds recorded PCM
 * and optional accompaniment. The handler widens the recorded PCM to stereo, applies reverb, mixes
 * or scales it, and then sends the result to a PcmSink or encodes it with Opus and LAME into a
 * file. setKTVType must run before start, because it sets bufferSize, chooses sink or file, opens
 * the file and starts native reverb. When the looper quits, run closes the file and releases the
 * native encoders and reverb.
 */
package app.playback;

import JNI.pack.AudioJNI;
import JNI.pack.OpusEncoderJNI;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavovo.hsing.utils.ApiConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OpusEncodeThread extends Thread
{
	private FileOutputStream ofile;
	private long jencode = 0;
	private int bufferSize;
	private Handler handler = null;
	private float scale = 0;
	private float accompanyVolume = 1;
	private float recordVolume = 1;
	private int streamId;
	/**
	 * Packet size given to the Opus encoder, replaced only by a max_packet_size above 10240.
	 */
	private int outputSize = 1024 * 96;
	private boolean toSink = false;
	private PcmSink sink = null;

	public interface PcmSink {
		void write(byte[] data, int size);
	}
	
	public void setRecordVolume(float volume) {
		recordVolume = volume;
	}
	
	/**
	 * type becomes streamId and reverbType selects the reverb. With toSink true, no output file is
	 * opened.
	 */
	public void setKTVType(int type, int pitch, int reverbType, PcmSink sink, int max_packet_size, boolean toSink) {
		this.streamId = type;
		this.sink = sink;
		this.toSink = toSink;
		if (max_packet_size > 10 * 1024) {
			outputSize = max_packet_size;
		}
		
		// Fixed at 3528 bytes, and reverb is started with half that, 1764.
		bufferSize = 1764 * 2;
		AudioJNI.startReverb(reverbType, 0.5f, bufferSize / 2, 44100); 
		// A pitch in 1..32767 gives 13000/pitch, so 26000 gives 0.5, and any other value gives
		// 0.45. The scale is passed to mixTracks.
		if (pitch > 0 && pitch <= 32767) {
			scale = 13000.0f / (pitch * 1.0f);
		} else {
			scale = 0.45f;
		}
		if (!toSink) {
			try {
				ofile = new FileOutputStream(ApiConfig.songTempMp3Path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Null until run has created the handler, so callers must wait for the thread to reach that
	 * point.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	public void setAccompanyVolume(float volume) {
		accompanyVolume = volume;
	}

	private boolean stopping=false;
	@Override
	@SuppressLint("HandlerLeak")
	public void run()
	{
		stopping=false;
	    Looper.prepare();

		 int bufferSizeShort=bufferSize / 2;
	     // The Opus encoder runs at 48000 Hz stereo and LAME at 44100 Hz stereo.
	     jencode = OpusEncoderJNI.create(48000, 2, outputSize);
		 AudioJNI.startLameEncoder(44100, 2);
		 byte[] encOutBuffer = new byte[bufferSize];
		 
	     handler = new Handler() {
	    	 // One buffer is reused for every message, and the sink is handed that same array.
	    	 byte[] buffer = new byte[bufferSize];
	    	 
	         @Override
	         public void handleMessage(Message msg)
	         {
	        	 // Message 1 or the stopping flag quits the looper, and anything still queued is
	        	 // not processed.
	        	 if (msg.what==1||stopping) {
	        		 getLooper().quit();
	        		 return;
	        	 }
	        	 
	        	 byte[] recordData = msg.getData().getByteArray("RecordData");
	        	 byte[] accompanyData = msg.getData().getByteArray("AccompanyData");
	        	 int timestamp = msg.getData().getInt("PlayTimeStamp");
	        	 
	        	 AudioJNI.convertToStereo(recordData, buffer);
	        	 AudioJNI.applyReverb(buffer);
	        	 
	        	 if (accompanyData != null) {
	        		 // Mixing writes the result back into buffer, and without accompaniment only
	        		 // the record volume is applied.
	        		 AudioJNI.mixTracks(buffer, recordVolume, accompanyData, accompanyVolume, buffer, scale, bufferSizeShort);
	        	 } else {
	        		   applyVolume(buffer, recordVolume);
	        	 }

	   			 if (toSink) {
	   				if (sink != null) {
	   					sink.write(buffer, buffer.length);
	   				}    				
	   			 } else {
	   				OpusEncoderJNI.encodeToNetwork(0, streamId, jencode, buffer, timestamp);
	   				try {
	   					// encode and append to the output file
	   					int outsize = AudioJNI.encodeLame(buffer, encOutBuffer);
	   					if (outsize>0 && ofile != null) {
		   					ofile.write(encOutBuffer, 0, outsize);
	   					}
	   				} catch (IOException e) {
	   					e.printStackTrace();
	   				}
	   			 }
	         }
	     };
	     // Blocks until the looper quits, after which cleanup runs on this thread.
	     Looper.loop();
	     
	     try {
	    	// The file exists only when toSink was false at setup and it could be opened.
	    	if (!toSink && ofile != null) {
	    		ofile.flush();
	    		ofile.close();
	    	}
	     } catch (IOException e) {
	    	e.printStackTrace();
	     }
	     
	   
	     AudioJNI.stopLame();
	     AudioJNI.stopReverb();
	     OpusEncoderJNI.destroy(jencode);
	}
	
	// wait=false asks the looper to quit; wait=true joins the thread for up to 10s before quitting it
	public void shutdown(boolean wait)
	{
		// Both branches use handler, so run must have created it first. wait=false sets stopping,
		// so even queued data messages are skipped.
		if (!wait)
		{
			stopping = true;
			handler.sendEmptyMessage(1);
		}
		else
		{
			try {
				join(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.getLooper().quit();
		}
		
		onFinish();
	}
	
	// scales 16-bit little-endian samples in place
	private void applyVolume(byte[] data, float v) {
		// Bytes are read little-endian, so 0x20,0x4E is 20000, and are written back low byte
		// first.
		for (int i = 0; i < data.length / 2; ++i) {
			short b = (short)((data[2 * i] & 0xff) | ((data[2 * i + 1] << 8) & 0xff00));
			// The product is clamped to the 16-bit range: 20000*2 = 40000 becomes 32767.
			b = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, b * v));
			data[2 * i] = (byte)(0xff & b);
			data[2 * i + 1] = (byte)(0xff & (b >> 8));
		}
	}
	
	
    private void onFinish()
    {
    	
    }
}
