package app.audio;

/**
 * Called from the compressor thread. onProgress receives a percentage that only increases.
 */
public interface EncodeListener {

    public void onComplete();

    public void onProgress(int progress);

}
