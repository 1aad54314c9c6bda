/*
 * Declares the lifecycle that a recorder offers: open, prepare with an audio engine, start, stop
 * writing or release, pause and resume, plus position, duration and state queries.
 * RecorderListener carries readiness, timestamp with duration, finish and volume reports to the
 * caller.
 */
package app.recorder;

import app.audio.AudioEngine;

public abstract class Recorder
{
    public abstract void  open();
    public abstract void  prepare(AudioEngine engine);
    public abstract void  startRecording(long initTime , boolean incognito);
    public abstract void  stopWriting(boolean isForceClose);
    public abstract void  release(boolean keepWriter , boolean isAccompanyStop);
    public abstract void  pause();
    public abstract void  resume();
    public abstract void  setMuted(boolean muted);
    public abstract long  getPosition();
    public abstract long  getDuration();
    public abstract void  setSpeed(float speed);
    public abstract boolean isStarted();

    public interface RecorderListener
    {
        public void onReady();
        public void onTimestamp(long timestamp , long duration);
        public void onFinished(boolean isForceClose);
        public void onVolume(float db);
    }
}
