// Stands in for the native Opus decoder (JNI.pack.OpusDecoderJNI), handing on to concentus: decode
// writes 16-bit interleaved PCM and returns the bytes written, or -1; a null packet asks for
// concealment of one frame.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

@Implements(value = OpusDecoderJNI.class, isInAndroidSdk = false)
public class ShadowOpusDecoderJNI {
    private static final Map<Long, Decoder> decoders = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long create(int sampleRate, int channels) {
        try {
            long h = nextHandle.getAndIncrement();
            decoders.put(h, new Decoder(new OpusDecoder(sampleRate, channels), sampleRate, channels));
            return h;
        } catch (OpusException e) {
            return 0;
        }
    }

    @Implementation
    protected static int decode(long handle, byte[] packet, int length, byte[] output) {
        Decoder d = decoders.get(handle);
        if (d == null) return -1;
        int frames = Math.min(output.length / (2 * d.channels), d.rate * 120 / 1000);
        if (packet == null || length == 0) {
            packet = null;
            length = 0;
            int last = d.opus.getLastPacketDuration() > 0 ? d.opus.getLastPacketDuration() : d.rate / 50;
            frames = Math.min(frames, last) / (d.rate / 400) * (d.rate / 400);
        }
        try {
            return d.opus.decode(packet, 0, length, output, 0, frames, false) * d.channels * 2;
        } catch (OpusException e) {
            return -1;
        }
    }

    @Implementation
    protected static void destroy(long handle) {
        decoders.remove(handle);
    }

    private static class Decoder {
        final OpusDecoder opus;
        final int rate, channels;

        Decoder(OpusDecoder opus, int rate, int channels) {
            this.opus = opus;
            this.rate = rate;
            this.channels = channels;
        }
    }
}
