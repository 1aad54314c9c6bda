/*
 * Callbacks that AudioFileWriter calls on its own thread. They report draining progress after
 * finish(true), and then completion.
 */
package app.audio;

/**
 * 录歌的过程监听类
 */
public interface RecordListener {

    public void onProgress(float p);

    public void onFinished(boolean successful);

}
