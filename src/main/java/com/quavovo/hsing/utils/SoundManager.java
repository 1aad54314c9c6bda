/*
 * Plays the app's short sound effects, raw-resource music and vibration through static state. Game
 * effects live in a SoundPool that loadGameSounds fills, storing the returned sample ids in the
 * public soundGame and soundVote fields that callers hand to playGameSound. releaseSounds frees
 * that pool and the music MediaPlayer. The new-message sound sits in a separate pool created and
 * loaded when the class initializes. One MediaPlayer is reused by playRawResource for each raw
 * resource.
 */
package com.quavovo.hsing.utils;

import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

public class SoundManager {

    /**
     * Single player reused for all raw-resource playback; resetMediaPlayer replaces it.
     */
    private static MediaPlayer musicPlayer;
    private static SoundPool gameSoundPool;

    //sound pool for new message that would not be released
    private static SoundPool newMsgPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
    private static int newMsgSoundId = newMsgPool.load(HSingApplication.getInstance(),
            R.raw.im_new_msg_notity, 1);

    static {
        //give the sound pool time to load the new message sound
        try {
            // This sleep runs once, on the thread that first initializes the class, and blocks
            // that thread for 500 ms.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sample ids assigned by loadGameSounds; each reload gives new ids, so a copy taken before a
     * reload still holds the old ids.
     */
    public static int soundGameStart;
    public static int soundGameWin;
    public static int soundGameLose;
    public static int soundGameDraw;
    public static int soundGameOut;
    public static int soundVoteStart;
    public static int soundVote;

    public static void loadGameSounds() {
        // An existing pool is reused, so calling this again loads all seven samples once more into
        // the same pool.
        if (gameSoundPool == null) {
            gameSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        soundGameStart = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_start, 1);
        soundGameWin = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_win, 1);
        soundGameLose = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_lose, 1);
        soundGameDraw = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_draw, 1);
        soundGameOut = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_out, 1);
        soundVoteStart = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_vote_start, 1);
        soundVote = gameSoundPool.load(HSingApplication.getInstance(),
                R.raw.game_vote, 1);
    }

    public static void playNewMessageSound() {
        if (newMsgPool != null) {
            newMsgPool.play(newMsgSoundId, 1, 1, 0, 0, 1);
        }
    }

    public static void releaseSounds() {
        if (gameSoundPool != null) {
            gameSoundPool.release();
            gameSoundPool = null;
        }
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * 代替MediaPlayer，播放音效
     */
    public static void playGameSound(int soundId) {
        if (gameSoundPool == null) {
            loadGameSounds();
        }
        if (gameSoundPool != null) {
            int id = gameSoundPool.play(soundId, 1, 1, 0, 0, 1);
            // SoundPool.play returns 0 when it fails; the samples are then reloaded for later
            // calls, but this sound is not played again.
            if (id == 0) {
                loadGameSounds();
            }
        }
    }

    public static void stopMusic() {
        try {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void vibrate() {
        Vibrator mVibrator = (Vibrator) HSingApplication.getInstance()
                .getSystemService(Service.VIBRATOR_SERVICE);
        long [] pattern = {0, 120, 150, 120};   // OFF/ON/OFF/ON
        // With a starting delay of 0, the pattern vibrates 120 ms, pauses 150 ms and vibrates 120
        // ms again, 390 ms in all; -1 stops it from repeating.
        mVibrator.vibrate(pattern, -1);
    }

    private static void resetMediaPlayer() {
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        musicPlayer = new MediaPlayer();
        musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public static void playRawResource(int resId, boolean needRetry) {
        if (musicPlayer == null) {
            resetMediaPlayer();
        }
        HSingApplication appContext = HSingApplication.getInstance();

        AssetFileDescriptor musicResPath = appContext.getResources().openRawResourceFd(resId);

        try {
            // reset returns the reused player to its idle state so a new data source can be set.
            musicPlayer.reset();
            musicPlayer.setDataSource(musicResPath.getFileDescriptor(), musicResPath.getStartOffset(), musicResPath.getLength());
            musicPlayer.prepare();
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure discards the player and tries once more with a fresh one; the retry passes
            // false, so it never recurses further.
            if (needRetry) {
                resetMediaPlayer();
                playRawResource(resId, false);
            }
        } finally {
            try {
                // The descriptor opened here is closed in every case, including after a retry,
                // which opens and closes its own descriptor.
                musicResPath.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void playRawResource(int resId) {
        playRawResource(resId, true);
    }
}
