/*
 * Coordinates one recording session from its parts. An AudioEngine is started on midiPath with
 * recordBuffer. In every mode except 2, an AudioRecorder is opened on accompanyBuffer, while in
 * mode 2 that buffer is filled through feedAccompany. An OpusEncodeThread and an AccompanyPlayer
 * are given both buffers and the encoder. start and stop hold one lock so setup and teardown do
 * not interleave. The session also serves as the decoder's PlaybackListener and the recorder's
 * settings store.
 */
package app.playback;

import com.quavovo.hsing.utils.Analytics;

import app.audio.AudioController;
import app.audio.AudioEngine;
import app.audio.PlaybackListener;
import app.audio.RingBuffer;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class RecordSession implements AudioRecorder.SettingsStore, PlaybackListener{

    private AudioRecorder accompany=null;
    private AccompanyPlayer captureThread=null;
    private OpusEncodeThread encoder=null;

    private AudioEngine decoder=null;
    /**
     * Capacity 614400 bytes, shared by the decoder and the player.
     */
    RingBuffer recordBuffer=new RingBuffer(30720*20);
    /**
     * Filled by the recorder, or by feedAccompany in mode 2, and given to the player.
     */
    RingBuffer accompanyBuffer=new RingBuffer(20480);
    private int sourceType=AudioController.reverbPresetToIndex(AudioController.ReverbPreset.kRecordingStudio);
    private float recordGain=1,accompanyGain=1;
    private final ReentrantLock lock=new ReentrantLock();
    private HashMap<String,Object> extras=new HashMap<String,Object>();
    private int mode;

    public RecordSession(int mode){
        this.mode=mode;
    }
    @Override
    public void put(String key,Object value){
        extras.put(key, value);
    }

    @Override
    public Object get(String key){
        return extras.get(key);
    }

    /**
     * Forwards the value to captureThread.setPitch, and does nothing when no player exists.
     */
    public void setCaptureVolume(float value){
        if(captureThread!=null)
            captureThread.setPitch(value);
    }

    /**
     * An unchanged value returns early. Any other value needs encoder to exist, so call this only
     * after start.
     */
    public void setRecordGain(float value){
        if(value==recordGain)
            return;
        recordGain=value;
        encoder.setRecordVolume(value);
    }
    /**
     * Needs both captureThread and encoder, which start creates.
     */
    public void setAccompanyVolume(float value){
        if(value==accompanyGain)
            return;
        accompanyGain=value;
        captureThread.setVolume(value);
        encoder.setAccompanyVolume(value);
    }

    private boolean idle=true;
    public boolean isIdle(){
        return idle;
    }

    private boolean finished;
    private boolean stopRequested=false;
    /**
     * The request is kept in stopRequested so a player created later in start also gets
     * setStopAtEof(true).
     */
    @Override
    public void onPlaybackFinished() {
        stopRequested=true;
        if(captureThread!=null)
            captureThread.setStopAtEof(true);
    }

    /**
     * The encoder is created and started before the player, because the player receives it. If the
     * recorder fails to open, the method reports an event, calls onEnd, halts the recorder,
     * releases the lock and returns false.
     */
    public boolean start(int recf, String midiPath, PlayerCallback playerCallback, int bitrate, OpusEncodeThread.PcmSink pcmSink, AudioRecorder.RecordListener recordListener, int max_packet_size, boolean noEncode,boolean euphonicInput, boolean needsCopy){
        idle=false;
        finished=false;
        lock.lock();
        decoder=new AudioEngine();
        decoder.start(midiPath, recordBuffer, true, this,needsCopy);
        if(mode !=2){
            accompany=new AudioRecorder(this);
            if(accompany.open(accompanyBuffer,recordListener)<=0){
                Analytics.reportTypedEvent("record_audio_error", "xx");
                if (recordListener != null) {
                    recordListener.onEnd();
                }
                accompany.halt();
                lock.unlock();
                return false;
            }
            accompany.start();
        }
        encoder= new OpusEncodeThread();
        encoder.setKTVType(recf,bitrate,sourceType, pcmSink, max_packet_size, noEncode);
        encoder.start();
        captureThread=new AccompanyPlayer(this);
        captureThread.startPlayback(recordBuffer, accompanyBuffer, encoder, playerCallback, bitrate,  euphonicInput);
        captureThread.start();
        // Applied after the player starts so a finish signal that arrived during setup is not
        // lost.
        captureThread.setStopAtEof(stopRequested);
        lock.unlock();
        return true;
    }

    /**
     * Tears down the decoder, player, encoder and recorder in that order, each only if present.
     * flush=true makes the encoder join for up to 10 s before quitting, while false asks it to
     * quit at once.
     */
    public void stop(boolean flush){
        idle=true;
        finished=false;
        lock.lock();
        if(decoder!=null){
            decoder.stop();
            decoder=null;
        }
        if(captureThread!=null){
            captureThread.free();
            captureThread=null;
        }
        if(encoder!=null){
            encoder.shutdown(flush);
            encoder=null;
        }
        if(accompany!=null){
            accompany.halt();
            accompany=null;
        }
        lock.unlock();
    }

    /**
     * Ignored once finished is set, and only mode 2 writes into accompanyBuffer here.
     */
    public void feedAccompany(byte[] buffer, int length){
        if(finished)
            return;
        if(mode ==2)
            this.accompanyBuffer.writeRange(buffer,0,length);
    }

    /**
     * Returns the decoder's getDuration value, or 0 when no decoder exists.
     */
    public long getPlaybackPosition() {
        if(decoder!=null)
            return decoder.getDuration();
        return 0;
    }

    /**
     * Returns -1 when no player exists.
     */
    public long getRecordPosition() {
        if(captureThread==null)
            return -1;
        return captureThread.getPosition();
    }
}
