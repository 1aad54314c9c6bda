package app.recorder;

import android.os.Handler;
import android.os.Looper;

import app.audio.AudioController;
import app.audio.AudioEngine;
import app.audio.PlaybackListener;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;

import com.ixnono.magicfilter.widget.MagicCameraView;

/**
 * Solo MV take: the microphone is recorded over the accompaniment through AudioController, and
 * the camera view is told to start and stop recording its own picture. The accompaniment comes
 * from the AudioEngine given to prepare, which is already decoding the song; it is shared with the
 * edit screen and is stopped only by a forced stopWriting.
 */
public class SoloRecorder extends Recorder
        implements PlayerCallback , PlaybackListener
{

    private MagicCameraView cameraView = null;

    private AudioRecorder.RecordListener callback = null;

    private RecorderListener sessionListener = null;

    private AudioEngine audioEngine = null;

    private AudioController audioController;

    private boolean started;

    private boolean stopPending = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public SoloRecorder(MagicCameraView cameraView , AudioRecorder.RecordListener callback , RecorderListener sessionListener)
    {
        this.cameraView = cameraView;
        this.callback = callback;
        this.sessionListener = sessionListener;
    }

    /**
     * Nothing is read ahead for a solo take: the accompaniment is decoded by the engine given to
     * prepare, and the camera view records its own picture.
     */
    @Override
    public void open()
    {
    }

    @Override
    public void prepare(AudioEngine audioEngine)
    {
        this.audioEngine = audioEngine;
        this.stopPending = false;
        if (this.audioEngine != null)
        {
            this.audioEngine.setListener(this);
            // isPlaying is true once the decoder has run to the end (ready and no longer
            // decoding), as it has when a take is recorded again: no end report will come then.
            this.stopPending = this.audioEngine.isPlaying();
        }
    }

    /**
     * initTime is the song offset the take starts at: the accompaniment is played from there, and
     * the position reported counts from the start of the take.
     */
    @Override
    public void startRecording(long initTime , boolean incognito)
    {
        this.audioController = new AudioController();
        if (!this.audioController.startRecording(this , 0 , this.callback , incognito , initTime , null))
        {
            // The microphone, the take's files or the player could not be opened.
            this.audioController = null;
            if (this.callback != null)
            {
                this.callback.onEnd();
            }
            return;
        }
        // Starts with the end of the accompaniment allowed if it has already been decoded.
        this.audioController.setRecordingPaused(this.stopPending);
        if (this.cameraView != null)
        {
            this.cameraView.addEvent("RECORDING_START");
        }
        this.started = true;
    }

    /**
     * A forced close leaves the song for good, so the accompaniment decoder is stopped too.
     * Otherwise it stays for the edit screen.
     */
    @Override
    public void stopWriting(boolean isForceClose)
    {
        if (isForceClose && this.audioEngine != null)
        {
            this.audioEngine.stop();
            this.audioEngine = null;
        }
        this.release(true , false);
    }

    /**
     * Ends the take. keepWriter true (re-record, close) stops the camera at once; false (the take
     * is kept) lets it finish. onFinished follows once the player has stopped.
     */
    @Override
    public void release(boolean keepWriter , boolean isAccompanyStop)
    {
        if (this.audioController != null)
        {
            this.audioController.release(true);
            this.audioController = null;
        }
        if (this.started && this.cameraView != null)
        {
            this.cameraView.addEvent(keepWriter ? "RECORDING_STOP_IMMEDIATE" : "RECORDING_STOP");
        }
        this.started = false;
    }

    @Override
    public void pause()
    {
        if (this.audioController != null)
        {
            this.audioController.pause();
        }
    }

    @Override
    public void resume()
    {
        if (this.audioController != null)
        {
            this.audioController.resume();
        }
    }

    @Override
    public void setMuted(boolean muted)
    {
        if (this.audioController != null)
        {
            this.audioController.setCaptureMuted(muted);
        }
    }

    @Override
    public long getPosition()
    {
        if (this.audioController == null)
            return -1;
        return this.audioController.getRecordPosition();
    }

    /**
     * The song length in seconds.
     */
    @Override
    public long getDuration()
    {
        if (this.audioEngine == null)
            return -1;
        return this.audioEngine.getDuration();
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

    /**
     * Runs on the player thread when its loop ends: at the end of the accompaniment (true) or
     * after release stopped it (false). The take is closed on the main thread, because releasing
     * the controller from here would wait for this very thread.
     */
    @Override
    public boolean onFinish(final boolean isForceClose)
    {
        this.mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Still started means the accompaniment ended the take; the take is kept.
                if (SoloRecorder.this.started)
                {
                    SoloRecorder.this.release(false , false);
                }
                if (SoloRecorder.this.sessionListener != null)
                {
                    SoloRecorder.this.sessionListener.onFinished(isForceClose);
                }
            }
        });
        return false;
    }

    @Override
    public void onPlaybackFinished()
    {
        // Kept so a later startRecording lets the player end at the end of the accompaniment.
        this.stopPending = true;
        if (this.audioController != null)
        {
            this.audioController.setRecordingPaused(true);
        }
    }

    @Override
    public void onPlaybackStarted()
    {
        // The first played frame: the take is running.
        if (this.sessionListener != null)
        {
            this.sessionListener.onReady();
        }
    }

    @Override
    public void onPosition(long position)
    {
        if (this.sessionListener != null)
        {
            this.sessionListener.onTimestamp(position , this.getDuration());
        }
    }

}
