/*
 * Fronts an MP3 decoder for playback. useMp3Decoder returns true, so start, stop, isPlaying and
 * setListener all go through a SoftMp3Decoder. start creates, starts and waits on that decoder,
 * and stop frees it and clears the reference so a later start builds a fresh one.
 */
package app.audio;

import android.util.Log;

public class AudioEngine {
    private Mp3Decoder pcmPlayer = null;
    private SoftMp3Decoder mp3Player = null;

    public void stop()
    {
        if(useMp3Decoder())
        {
            if(mp3Player != null)
            {
                mp3Player.free();
                mp3Player = null;
            }
        }
        else
        {
            if(pcmPlayer != null)
            {
                pcmPlayer.release();
                pcmPlayer = null;
            }
        }
    }

    /**
     * Position is the decoder's written-byte count, or 0 when no decoder exists.
     */
    public long getCurrentPosition()
    {
        if(mp3Player != null)
            return mp3Player.getBytesWritten();

        return 0;
    }

    public long getDuration()
    {
        if(useMp3Decoder())
        {
            if(mp3Player != null)
                return mp3Player.getDuration();

            return 0;
        }
        else
            return pcmPlayer.getDurationSeconds();
    }

    /**
     * Returns false when no decoder exists.
     */
    public boolean isPlaying()
    {
        if(useMp3Decoder())
        {
            if(mp3Player != null)
                return mp3Player.isRunning();
        }

        return false;
    }

    /**
     * Each call builds a new decoder and overwrites the reference. stop frees only the current
     * one.
     */
    public void start(String path, RingBuffer iPlayBuffer, boolean isStart, PlaybackListener listener, boolean forceStop)
    {
        if (useMp3Decoder())
        {
            Log.w("android 4.0", " startAudio Mp3Decoder");
            mp3Player = new SoftMp3Decoder();
            mp3Player.start(path, isStart, listener, forceStop);
            mp3Player.startAndWait();
        }
        else
        {
            pcmPlayer = new Mp3Decoder();
            pcmPlayer.open(path, iPlayBuffer);
            pcmPlayer.begin();
        }
    }

    public void setListener(PlaybackListener playbackListener)
    {
        if(useMp3Decoder())
            mp3Player.setListener(playbackListener);
    }

    /**
     * Fixed true, which selects SoftMp3Decoder in every method that checks it.
     */
    private static boolean useMp3Decoder()
    {
        return true;
    }
}
