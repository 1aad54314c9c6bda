package app.codec;

/**
 * An audio encoder fed with 16-bit PCM. Encoded frames go to the AudioCallback given to the
 * implementation.
 */
public interface AudioEncoder {

    /**
     * PCM input settings and encoder output settings.
     */
    class AudioConfig {
        public int sampleRate = 44100;
        public int channelCount = 2;
        public int bitRate = 96 * 1000;
        /** Size in bytes of the PCM buffers passed to encode. */
        public int bufferSize = 2048;
        /** Whether each encoded frame gets a 7-byte ADTS header. */
        public boolean adtsHeader = false;
    }

    interface AudioCallback {
        /**
         * One encoded frame in data[offset, offset + length). The first call carries the codec
         * configuration (the AudioSpecificConfig) instead of audio.
         */
        void onEncodedAudioFrame(byte[] data, int offset, int length);

        void onAudioReady();

        /** All input given before stop has been encoded. */
        void onAudioEncodeFinished();
    }

    void start(AudioConfig config);

    void encode(byte[] pcm);

    /** Encodes what is queued, then reports onAudioEncodeFinished and releases the encoder. */
    void stop();
}
