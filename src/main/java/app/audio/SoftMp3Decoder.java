/*
 * Decodes an MP3 file to PCM on its own thread through native calls and writes the samples to a
 * fixed output file. The caller first calls the four-argument start, which opens the output,
 * starts the native decoder and sets the shared decoding flag. It then calls Thread.start or
 * startAndWait to run the decode loop. run skips any ID3 tag, decodes 64-byte reads, takes the
 * sample rate from the first decoded frame and, if asked, resamples to 44100 Hz before writing.
 * free ends the loop by clearing ready and waits for the thread.
 */
package app.audio;

import JNI.pack.AudioJNI;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class SoftMp3Decoder extends Thread{
	private int sampleRate = 0;
	private long durationSec=0;
	private boolean firstFrame=true;
	/**
	 * Volatile because run sets it once the header is skipped and free clears it from another
	 * thread to end the decode loop.
	 */
	private volatile boolean ready=false;
	private String sourcePath=null;
	private PlaybackListener listener=null;
	private RandomAccessFile file=null;
	private boolean paused=false;
	private FileOutputStream outputStream=null;
	private long bytesWritten=0;
	private boolean resample=true;
	private boolean needsCopy; 
	
	/**
	 * Static, so one flag covers every instance, and a second start while it is set throws.
	 */
	static public boolean decoding=false;
	
	/**
	 * Throws if another decoder is still marked decoding. The output file is truncated on every
	 * call, and decoding stays true until run ends or free() is called.
	 */
	public void start(String path, boolean resample, PlaybackListener listener, boolean needsCopy) {
		if (decoding) {
			throw new RuntimeException("soft mp3 decoder have no free");
		}
		try {
			outputStream=new FileOutputStream(new File(ApiConfig.decAccomPcmPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		this.needsCopy = needsCopy;
		this.listener=listener;
		this.sourcePath =path;
		AudioJNI.startLameDecoder();
		this.resample=resample;
		decoding=true;
	}
	
	/**
	 * Counts only bytes the output stream accepted, at the rate actually written, so after
	 * resampling this is 44100 Hz data.
	 */
	public long getBytesWritten(){
		return bytesWritten;
	}

	/**
	 * The result is cached once positive, and a missing file yields 10000. The metadata value is
	 * read as milliseconds, so "215340" gives 215. Otherwise the size estimate is used, so 1433600
	 * bytes gives 1433600*8/114688 = 100.
	 */
	public long getDuration() {
		if(sourcePath ==null)
			return 0;
		if(durationSec<=0) {
			File file=new File(sourcePath);
			if (!file.exists()) {
				durationSec=10000;
				return durationSec;
			}
			MediaMetadataRetriever retr=new MediaMetadataRetriever();
			try {
				retr.setDataSource(sourcePath);
				String sval=retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				try {
					durationSec=Long.parseLong(sval)/1000;
				}catch (NumberFormatException e) {
					durationSec=file.length()*8/114688;
					e.printStackTrace();
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				AppLogger.info("Mp3SoftDecoding", ex.getMessage());
				durationSec=file.length()*8/114688;
			}
			try {
				retr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return durationSec;
	}

	/**
	 * True only when ready is set and decoding is cleared, which is the state the normal end of
	 * run leaves, because it never clears ready.
	 */
	public boolean isRunning(){
		return ready && !decoding;
	}
	
	/**
	 * Returns once run has parsed the header and set ready, or once the thread has ended. It polls every 20 ms.
	 */
	public void startAndWait(){
		start();
		while(!ready && isAlive()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Two cleanup paths release the native state. The normal path runs when a read returns -1, and
	 * the catch path runs on any exception, including an interrupt from free during a sleep.
	 */
	@Override
	public void run() {
		// Under this app name, with needsCopy set, the source is exported to a temp file first and
		// decoding reads that copy instead.
		if (ApiConfig.appName.equals("gosing") && needsCopy) {
			AudioJNI.exportBeatFile(HSingApplication.getInstance(), this.sourcePath, ApiConfig.rootPath+"tempx.hsing");
			this.sourcePath =ApiConfig.rootPath+"tempx.hsing";
		}
		int dstFreq=44100;
		byte[] outBuffer=new byte[10000];
		
		RingBuffer ringBuffer=new RingBuffer(96000);
		try {
			byte[] readmini=null;
			new File(sourcePath).length();
			file=new RandomAccessFile(sourcePath, "r");
			FileChannel in=file.getChannel();
			byte[] decmini=new byte[81920];
			
			//try extracting ID3 size
			ByteBuffer	rawheader=ByteBuffer.allocate(4);
			byte[] rawheaderarray = new byte[4];
			in.read(rawheader);
			rawheader.rewind();
			rawheader.get(rawheaderarray, 0, rawheaderarray.length);
			rawheader.clear();
			// Rewinds so that either the 10-byte tag header read below or the decoder itself
			// starts from byte 0.
			in.position(0);
			if (rawheaderarray[0]==73 && rawheaderarray[1]==68 && rawheaderarray[2]==51) {
				ByteBuffer id3rawheader=ByteBuffer.allocate(10);
				byte[] id3rawheaderarray = new byte[10];
				in.read(id3rawheader);
				id3rawheader.rewind();
				id3rawheader.get(id3rawheaderarray, 0, id3rawheaderarray.length);
				id3rawheader.clear();
				int id3size=0;
				// Builds the tag size from bytes 6 to 9, multiplying by 128 after each of the
				// first three. For example, bytes 0,0,2,1 give ((0*128+0)*128+2)*128 = 256, plus
				// 10+1 = 267, and decoding starts at that offset.
				for (int id3cnt=6;id3cnt<9;id3cnt++) { 
					id3size += id3rawheaderarray[id3cnt];
					id3size *= 128;
				}
				id3size += 10 + id3rawheaderarray[9];
				Log.e("Mp3SoftDecoding", "Include ID3 Header, headLen = " + id3size);
				in.position(id3size);
			}
			
			else {
				Log.e("Mp3SoftDecoding", "Have no id3 header");
			}
			
			
			ByteBuffer	minidata=ByteBuffer.allocate(64);
			byte[] minidataarray = new byte[64];
			int length;
			// Set only after the tag is skipped, which is the point startAndWait waits for.
			ready=true;
			while(ready){
				if(paused){
					Thread.sleep(20);
					continue;
				}
				// A read of -1 at end of file ends the loop and leads into the normal cleanup
				// below.
				length = in.read(minidata);
				if(length==-1) {
					AppLogger.error("Mp3SoftDecoding", " decoder, read buf fail");
					break;
				}
				minidata.rewind();
				minidata.get(minidataarray, 0, length);
				minidata.clear();
				// A short final read is trimmed to its real length so the native decoder never
				// sees stale bytes from the previous chunk.
				length = AudioJNI.decodeLame(length==minidataarray.length ? minidataarray : Arrays.copyOf(minidataarray, length), decmini);  
				// Until querySampleRate reports a positive rate, each decoded chunk is dropped and
				// the next one is read. The resampler is started only when the rate differs from
				// 44100 and resample is on.
				if(firstFrame){
					int rate= AudioJNI.querySampleRate();
					if(rate>0) {
						sampleRate=rate;
					}else
						continue;
					
					if(sampleRate!=dstFreq && resample) {
						AudioJNI.startResample(2, sampleRate,  dstFreq);
					}
					firstFrame=false;
				}
				// A zero or negative length means this chunk produced no PCM yet.
				if(firstFrame || length<=0)
					continue;
				if(resample && dstFreq!=sampleRate) {
					// Resampling works in fixed chunks of sampleRate/5 bytes, rounded down to whole
					// 4-byte frames, e.g. 4408 bytes at 22050 Hz. Bytes short of a full chunk stay
					// in the ring buffer for the next pass, and readmini is sized once because the
					// rate is fixed after the first frame.
					int limitsrc=sampleRate/5/4*4;
					ringBuffer.writeRange(decmini, 0, length);
					if(readmini==null) {						
						readmini=new byte[limitsrc];
					}
					
					// Drains every full chunk now buffered, so one decode can feed several
					// resample calls.
					while(ringBuffer.availableBytes()>=limitsrc){					
						ringBuffer.readInto(readmini);
						length = AudioJNI.resampleAudio(readmini, readmini.length, outBuffer);
						if(length>0) {
							writeOutput(outBuffer, 0, length);
						}
					}
				} else {
					writeOutput(decmini, 0, length);
				}
			}
			// On an exception the catch block below closes the file, stops the decoder, notifies the listener and clears decoding.
			in.close();
			file.close();
			// Uses the same condition as the startResample call, so the resampler is stopped only
			// if it was started.
			if(sampleRate!=dstFreq && resample){
				AudioJNI.stopResample();
			}
			AudioJNI.stopLameDecoder();
			if(listener!=null)
				listener.onPlaybackFinished();
			decoding=false;
			EventBus.EventMessage msg = new EventBus.EventMessage(6116);
			EventBus.getInstance().post(msg);
			AppLogger.debug("Mp3SoftDecoding", " --- deode use time : "+System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(file!=null)
					file.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Here firstFrame is also checked, because an exception before the first frame means
			// the resampler was never started.
			if(!firstFrame && sampleRate!=dstFreq && resample){
				AudioJNI.stopResample();
			}
			AudioJNI.stopLameDecoder();
			if(listener!=null)
				listener.onPlaybackFinished();
			decoding=false;
		}
	}
	public void setListener(PlaybackListener listener2) {
		listener=listener2;
	}
	
	/**
	 * Write failures, including a stream closed by free, are printed and dropped, and bytesWritten
	 * is not advanced for them.
	 */
	void writeOutput(byte[] buffer, int offset, int length) {
		try {
			outputStream.write(buffer, offset, length);
			bytesWritten+=length;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the output first, then clears ready so the loop stops at its next check. The thread
	 * gets up to 2 s to finish and is interrupted if still alive. decoding is forced false either
	 * way.
	 */
	public void free(){
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ready=false;
		long startTime=System.currentTimeMillis();
		try {
			this.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();	
		}
		if(isAlive()){
			interrupt();
			AppLogger.error("Mp3SoftDecoding", "call free, but thread is alive");
		}
		decoding=false;
		Log.i("TEST", "Mp3SoftDecoding free  "+(System.currentTimeMillis()-startTime));
	}
}
