/*
 * Runs one take by driving a VideoRecorder, an AudioController and a RawFileWriter together.
 * open() starts decoding video frames from outputPath, prepare() stops the given audio engine and
 * starts decoding the accompaniment to PCM, and startRecording() starts video encoding and then
 * audio recording. The end of the accompaniment pauses audio recording, and onPlaybackStarted lets
 * the video recorder take camera frames. The session reports onFinished only after both onFinish
 * and the video side's onStop have arrived, in either order, with the two flags checked under
 * lock. Audio positions are passed to the video recorder to pace its frames.
 */
package app.recorder;

import app.audio.AudioController;
import app.audio.AudioEngine;
import app.audio.PlaybackListener;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;

import com.ixnono.magicfilter.widget.ChorousCameraView;

public class RecordSession extends Recorder
        implements PlayerCallback , VideoRecorder.FrameListener , PlaybackListener
{

    private RawFileWriter fileWriter;

    private AudioController audioController;

    private VideoRecorder videoRecorder;

    private ChorousCameraView cameraView = null;

    private String outputPath;

    private AudioRecorder.RecordListener callback = null;

    /**
     * Set by onFinish, while acceptedStop is set by onStop; whichever of the two callbacks comes
     * second releases the session and reports it finished.
     */
    private boolean acceptedStart = false;

    private boolean acceptedStop = false;

    private boolean started;

    /**
     * Last isForceClose given to onFinish; passed on to sessionListener.onFinished, even when
     * onStop is the call that finishes.
     */
    private boolean finishOnStop = true;

    private RecorderListener sessionListener = null;

    /**
     * Remembers that the accompaniment ended before an AudioController existed, so startRecording
     * can start it already paused.
     */
    private boolean stopPending = false;

    private Object lock = new Object();

    public RecordSession(ChorousCameraView cameraView , String outputPath , AudioRecorder.RecordListener callback , RecorderListener sessionListener)
    {
        this.cameraView = cameraView;
        this.outputPath = outputPath;
        this.callback = callback;
        this.sessionListener = sessionListener;
    }

    @Override
    public void open()
    {
        this.videoRecorder = new VideoRecorder(this.cameraView , this.outputPath , this);
        this.videoRecorder.startRead();
    }

    @Override
    public void prepare(AudioEngine audioEngine)
    {
        // The writer is built only once; it stays until stopWriting() or release(false, ...)
        // clears it, so repeated prepare calls do not restart decoding.
        audioEngine.stop();
        stopPending = false;
        if (this.fileWriter == null)
        {
            this.fileWriter = new RawFileWriter(this.outputPath);
            this.fileWriter.start(this);
        }
    }

    @Override
    public void startRecording(long initTime , boolean incognito)
    {
        this.acceptedStart = false;
        this.acceptedStop = false;
        this.audioController = new AudioController();
        this.videoRecorder.start();
        if (!this.audioController.startRecording(this,0, this.callback,incognito,0,null))
        {
            // The microphone, the take's files or the player could not be opened.
            this.audioController = null;
            if (this.callback != null)
            {
                this.callback.onEnd();
            }
            return;
        }
        // Applies an accompaniment end that arrived before the controller was built.
        this.audioController.setRecordingPaused(this.stopPending);
        this.started = true;
    }

    @Override
    public void stopWriting(boolean isForceClose)
    {
        if (this.fileWriter != null)
        {
            this.fileWriter.stop();
            this.fileWriter = null;
        }
        // keepWriter is true here because the writer was just stopped above.
        this.release(true , false);
    }

    @Override
    public void release(boolean keepWriter , boolean isAccompanyStop)
    {
        if (!keepWriter)
        {
            if (this.fileWriter != null)
            {
                this.fileWriter.stop();
                this.fileWriter = null;
            }
        }
        if (this.videoRecorder != null)
        {
            this.videoRecorder.stopReadThread();
            // keepWriter is passed as isUnusable, so true sends RECORDING_STOP_IMMEDIATE to the
            // camera view and false sends RECORDING_STOP; the read thread is stopped first.
            this.videoRecorder.stop(keepWriter);
            this.videoRecorder = null;
        }
        if (this.audioController != null)
        {
            this.audioController.release(true);
            this.audioController = null;
        }
    }

    @Override
    public void pause()
    {
        if (this.videoRecorder != null)
        {
            this.videoRecorder.pause();
        }
        if (this.audioController != null)
        {
            this.audioController.pause();
        }
    }

    @Override
    public void resume()
    {
        if (this.videoRecorder != null)
        {
            this.videoRecorder.resume();
        }
        if (this.audioController != null)
        {
            this.audioController.resume();
        }
    }

    @Override
    public long getPosition()
    {
        if (this.audioController == null)
            return -1;
        return this.audioController.getRecordPosition();
    }

    @Override
    public long getDuration()
    {
        if (this.videoRecorder == null)
            return -1;
        // Media duration in whole seconds, e.g. 183500 ms gives 183; -1 before open() or after
        // release.
        return videoRecorder.getDurationMs() / 1000;
    }

    @Override
    public void setMuted(boolean muted)
    {
    }

    @Override
    public void setSpeed(float speed)
    {
        if (this.audioController != null)
        {
            this.audioController.setRecordVolume(speed);
        }
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public boolean onFinish(boolean isForceClose)
    {
        // Stored outside the lock; whichever callback completes the pair reads it under the lock.
        this.finishOnStop = isForceClose;
        synchronized (lock)
        {
            this.acceptedStart = true;
            if (this.sessionListener != null && this.acceptedStop)
            {
                this.started = false;
                this.release(true , false);
                this.sessionListener.onFinished(this.finishOnStop);
            }
        }

        return false;
    }

    @Override
    public void onPlaybackFinished()
    {
        // RawFileWriter calls this when decoding ends or its output cannot be opened; if no
        // controller exists yet, only stopPending records it.
        this.stopPending = true;
        if (this.audioController != null)
        {
            this.audioController.setRecordingPaused(true);
        }
    }

    @Override
    public void onStop()
    {
        synchronized (lock)
        {
            this.acceptedStop = true;
            if (this.sessionListener != null && this.acceptedStart)
            {
                this.started = false;
                this.release(true , false);
                this.sessionListener.onFinished(this.finishOnStop);
            }
        }
    }

    @Override
    public void onPlaybackStarted()
    {
        // requestStop is what lets VideoRecorder.onPreviewFrame accept camera frames; frames are
        // dropped until this call, and VideoRecorder.start() clears the flag again.
        this.videoRecorder.requestStop();
    }

    @Override
    public void onProgress(float progress, long duration)
    {

    }

    @Override
    public void onStart()
    {
        // VideoRecorder calls this on its first accepted preview frame.
        if (this.sessionListener != null)
        {
            this.sessionListener.onReady();
        }
    }

    @Override
    public void onPosition(long position)
    {
        if (this.videoRecorder != null)
        {
            // The position becomes VideoRecorder's timestampMillis, which its dispatch loop uses
            // to pace decoded frames and compute frame time deltas.
            this.videoRecorder.setTimestamp(position);
        }
        if (this.sessionListener != null)
        {
            this.sessionListener.onTimestamp(position , this.getDuration());
        }
    }

}
