// Stands in for the native Opus decoder (JNI.pack.OpusDecoderJNI) under Robolectric, handing on to
// io.github.jaredmdobson:concentus (libopus in Java): each handle is a concentus decoder; decode writes
// 16-bit little-endian interleaved PCM, at most what the output holds (up to 120 ms), and returns
// the bytes written, or -1 on an error. A null packet (or length 0) asks for concealment
// of one frame as long as the last packet's.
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
