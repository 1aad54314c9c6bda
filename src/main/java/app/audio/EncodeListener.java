package app.audio;

/**
 * Called from the compressor thread. onProgress3 receives a percentage that only increases.
 */
public interface EncodeListener {

    public void onComplete();

    public void onProgress3(int progress);

}
