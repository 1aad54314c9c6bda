/*
 * Drives one music-video playback by pairing a VideoCodecPlayer with an AudioPlayer thread.
 * prepare() starts the video and readies the audio, but the audio thread starts only on the first
 * video progress callback; after that, each audio progress report feeds the audio time to the
 * video player and forwards progress to the listener. Audio and video finish callbacks each set a
 * flag under finishLock, and only the one that finds both set notifies the listener. seekTo pauses
 * both, seeks the video and moves the audio to the time the video returns.
 */
package app.mv.playback;

import android.view.SurfaceView;

import app.audio.AudioController;

import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;

public class MvPlayer implements VideoPlaybackListener, AudioPlayer.PlayerListener, VideoCodecPlayer.OnFinishListener {
    private VideoCodecPlayer videoPlayer;
    private AudioPlayer audioPlayer;
   /**
    * Cleared on the first video progress callback, which starts the audio thread; seekTo is
    * refused while it is set.
    */
   private boolean waitingFirstFrame = true;
    private volatile boolean videoFinished,audioFinished;
    private final Object finishLock = new Object();

    private MvPlayerListener listener;
    /**
     * Set by seekTo and cleared only by onFinished from VideoCodecPlayer; until then further
     * seekTo calls return -1.
     */
    private boolean seeking = false;

    public void setListener(MvPlayerListener listener) {
        this.listener = listener;
    }

    public interface MvPlayerListener {
        void onVideoProgress(float progress);
        void onFinished();
    }

    public MvPlayer(SurfaceView surfaceView) {
        AppLogger.i("TEST2", "MVPlayer Create:" + this);
        File appRootDirectory = new File(ApiConfig.appDir);
        if (!appRootDirectory.exists()) {
            appRootDirectory.mkdirs();
        }
        videoPlayer = new VideoCodecPlayer(surfaceView, this, this);
        // The thread object is made once per MvPlayer, and a Thread starts only once, so each
        // MvPlayer plays one session.
        audioPlayer = new AudioPlayer();
        audioPlayer.setName("MVAudioPlayerThread");
    }

    public void setAccompanyVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setAccompanyVolume(volume);
        }
    }

    public void setVocalVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVocalVolume(volume);
        }
    }

    public void setReverbPreset(AudioController.ReverbPreset preset) {
        if (audioPlayer != null) {
            audioPlayer.setEffectType(preset);
        }
    }

    public long getAudioPositionMs() {
        if (audioPlayer != null) {
            return audioPlayer.getPositionMs();
        } else {
            return 0;
        }
    }

    public long getVideoPositionMs() {
        if (videoPlayer != null) {
            return videoPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Audio is muted rather than paused: its thread keeps writing silence and holds its file
     * position until resumePlayback unmutes it.
     */
    public void pausePlayback() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
        if (audioPlayer != null) {
            audioPlayer.mute();
        }
    }
    public void resumePlayback() {
       if (videoPlayer != null) {
           videoPlayer.resume();
      }
        if (audioPlayer != null) {
            audioPlayer.unmute();
       }
    }


    public void stopAll() {
        AppLogger.i("TEST2", "MVPlayer Stop:" + Thread.currentThread().getId());
        if (audioPlayer != null) {
            // stopPlayback waits up to 2 s for the audio thread before releasing its track; both
            // players are then dropped, so the null-checked methods here do nothing afterwards.
            audioPlayer.stopPlayback();
            audioPlayer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        waitingFirstFrame = false;
        audioFinished = false;
        videoFinished = false;
    }

    public void prepare(File videoSource, File videoMetaData, File videoIndex, File accompaniment,
                        File vocal, File audio, float pitchShift) {
        // Nothing happens unless the video, metadata, index and accompaniment files are all given.
        if (videoSource == null || videoMetaData == null || videoIndex == null || accompaniment == null) {
        } else {
            audioFinished = false;
            videoFinished = false;
            videoPlayer.start(videoSource, videoMetaData, videoIndex, audio);
            audioPlayer.prepare(vocal.getPath(), accompaniment.getPath(),this, pitchShift);
            // Set after both players are started, so seekTo stays refused until the first video
            // frame is reported.
            waitingFirstFrame = true;
        }
    }

    /**
     * The same ms value goes to both players; AudioPlayer turns it into a byte offset on a 20 ms
     * step.
     */
    public void setStartOffset(int ms) {
        if (audioPlayer != null) {
            audioPlayer.setStartOffset(ms);
        }
        if (videoPlayer != null) {
            videoPlayer.setSyncOffset(ms);
        }
    }

    @Override
    public void onPlayFinished() {
        AppLogger.i("TEST2", "MVPlayer onMVAudioPlayFinish:" + Thread.currentThread().getId());
        boolean bothFinished;
        synchronized (finishLock) {
            audioFinished = true;
            bothFinished = videoFinished && audioFinished;
        }
        if (videoPlayer != null) {
            // Runs on the audio thread; the video is suspended as soon as audio ends, whether or
            // not video has finished.
            videoPlayer.setSuspended(true);
        }

        if (bothFinished) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public long seekTo(int duration) {
        if (seeking || waitingFirstFrame) {
            return -1;
        } else {
            seeking = true;
            synchronized (this) {
                pausePlayback();
                long seekTime = -1;
                if (videoPlayer != null) {
                    // Audio follows only when the video returns a positive time, and since audio
                    // is muted here the seek lands on the first chunk after resumePlayback.
                    seekTime = videoPlayer.seekTo(duration);
                }
                if (seekTime >0 && audioPlayer != null) {
                    audioPlayer.seekTo(seekTime);
                }
                resumePlayback();
                return seekTime;
            }
        }
    }

    @Override
    public void onFinished() {
        // The only place seeking is cleared, which lets the next seekTo through.
        seeking = false;
    }

    public void setEffectType(AudioController.ReverbPreset type) {
        if (audioPlayer != null) {
            audioPlayer.setEffectType(type);
        }
    }

    @Override
    public void onVideoFinished() {
        AppLogger.i("TEST2", "MVPlayer onMVVideoPlayFinish:" + Thread.currentThread().getId());
        boolean bothFinished;
        synchronized (finishLock) {
            videoFinished = true;
            bothFinished = videoFinished && audioFinished;
        }

        if (bothFinished) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    @Override
    public void onVideoProgress(float progress) {
        if (waitingFirstFrame) {
            AppLogger.i("TEST2", "MVPlayer onMVVideoPlayProgress:  " + Thread.currentThread().getId());
            // Only the first report does anything; video progress is never forwarded to the
            // listener.
            audioPlayer.startPlayback();
            waitingFirstFrame = false;
        }
    }

    @Override
    public void onProgress(float progress, int currentTimeMs) {
        if (videoPlayer != null) {
            // Runs on the audio thread after each chunk: the audio time drives the video player,
            // and the listener's onVideoProgress receives the audio's byte-based progress.
            videoPlayer.setAudioTime(currentTimeMs);
        }
        if (listener != null) {
            listener.onVideoProgress(progress);
        }
    }
}
