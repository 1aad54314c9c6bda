// Stands in for the native Opus encoder (JNI.pack.OpusEncoderJNI), handing on to concentus: create
// makes an encoder (application audio, the bitrate clamped to Opus's range) and returns its handle,
// or 0; encodeToNetwork takes one frame of 16-bit interleaved PCM at 44.1 kHz (the callers' rate),
// resamples it linearly to the encoder's rate (882 frames become 960) and encodes it, returning the
// packet's bytes, or -1. The voice server upstream is not modelled: the packet goes nowhere.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

@Implements(value = OpusEncoderJNI.class, isInAndroidSdk = false)
public class ShadowOpusEncoderJNI {
    private static final int PCM_RATE = 44100;
    private static final Map<Long, Encoder> encoders = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long create(int sampleRate, int channels, int bitrate) {
        try {
            OpusEncoder opus = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            if (bitrate > 0) opus.setBitrate(Math.max(6000, Math.min(510000, bitrate)));
            long h = nextHandle.getAndIncrement();
            encoders.put(h, new Encoder(opus, channels));
            return h;
        } catch (OpusException e) {
            return 0;
        }
    }

    @Implementation
    protected static int encodeToNetwork(int micId, int streamId, long handle, byte[] pcm, int timestamp) {
        Encoder e = encoders.get(handle);
        if (e == null || pcm == null) return -1;
        int c = e.channels, inFrames = pcm.length / (2 * c);
        if (inFrames == 0) return -1;
        int outFrames = (int) ((long) inFrames * e.opus.getSampleRate() / PCM_RATE);
        short[] in = new short[inFrames * c], out = new short[outFrames * c];
        for (int i = 0; i < in.length; i++) in[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        for (int j = 0; j < outFrames; j++) {
            double p = (double) j * PCM_RATE / e.opus.getSampleRate();
            int i = (int) p, k = Math.min(i + 1, inFrames - 1);
            double f = p - i;
            for (int ch = 0; ch < c; ch++)
                out[j * c + ch] = (short) Math.round(in[i * c + ch] * (1 - f) + in[k * c + ch] * f);
        }
        byte[] packet = new byte[1275];
        try {
            return e.opus.encode(out, 0, outFrames, packet, 0, packet.length);
        } catch (OpusException | IllegalArgumentException x) {
            return -1;
        }
    }

    @Implementation
    protected static void destroy(long handle) {
        encoders.remove(handle);
    }

    private static class Encoder {
        final OpusEncoder opus;
        final int channels;

        Encoder(OpusEncoder opus, int channels) {
            this.opus = opus;
            this.channels = channels;
        }
    }
}
