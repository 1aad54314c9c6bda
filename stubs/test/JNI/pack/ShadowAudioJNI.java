// Stands in for the native audio library libapm-encryption (JNI.pack.AudioJNI), doing the real
// work on 16-bit PCM: mp3 decoding (javazoom:jlayer), LAME encoding (de.sciss:jump3r), resampling,
// reverb, pitch shifting, mixing, mono to stereo and the beat file (stored plain).
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A Robolectric shadow whose static methods stand in for AudioJNI's natives and do the audio work
 * in Java on little-endian 16-bit PCM. The decoder, encoder, resampler and reverb are each one
 * static instance that its init call makes and its release call drops, while pitch changers sit in
 * a map under handles counted up from 1. Mp3 bytes are queued, split into frames that the next
 * frame's header must confirm, and decoded by jlayer to interleaved stereo. The 19 methods holding
 * that shared state are synchronized on the class; mixAudio, toStereo and the beat-file methods
 * use no fields.
 */
@Implements(value = AudioJNI.class, isInAndroidSdk = false)
public class ShadowAudioJNI {
    private static Mp3In decoder;
    private static LameEncoder encoder;
    private static Resampler resampler;
    private static Reverb reverb;
    private static final Map<Long, PitchShifter> changers = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static void __staticInitializer__() {
        // skips System.loadLibrary("apm-encryption")
    }

    // ---- mp3 decoding: mp3 bytes in any chunks -> stereo PCM of the frames completed so far
    @Implementation
    protected static synchronized boolean initLameDecoder() {
        decoder = new Mp3In();
        return true;
    }

    @Implementation
    protected static synchronized int lameDecoding(byte[] mp3, byte[] pcm, int channels) {
        if (decoder == null) decoder = new Mp3In();
        return decoder.decode(mp3, pcm);
    }

    @Implementation
    protected static synchronized int getSampleRate() {
        return decoder == null ? 0 : decoder.sampleRate;
    }

    @Implementation
    protected static synchronized int getBitRate() {
        return decoder == null ? 0 : decoder.bitrate;
    }

    @Implementation
    protected static synchronized void releaseLameDecoder() {
        decoder = null;
    }

    // ---- LAME encoding: PCM of (sampleRate, channels) -> mp3 at the given kbit/s
    @Implementation
    protected static synchronized boolean initLameEncoder(int sampleRate, int channels, int kbps) {
        encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), kbps,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        return true;
    }

    @Implementation
    protected static synchronized int lameEncoding(byte[] pcm, byte[] mp3) {
        if (encoder == null) return -1;
        byte[] out = new byte[Math.max(mp3.length, pcm.length + 7200)];
        int n = encoder.encodeBuffer(pcm, 0, pcm.length - pcm.length % 4, out);
        n = Math.min(n, mp3.length);
        System.arraycopy(out, 0, mp3, 0, Math.max(n, 0));
        return n;
    }

    @Implementation
    protected static synchronized void releaseLame() {
        if (encoder != null) encoder.close();
        encoder = null;
    }

    // ---- resampling, interleaved stereo
    @Implementation
    protected static synchronized int initResample(int channels, int fromRate, int toRate) {
        resampler = new Resampler(channels, fromRate, toRate);
        return 0;
    }

    @Implementation
    protected static synchronized int resampleProcess(byte[] in, int length, byte[] out) {
        return resampler == null ? -1 : resampler.process(in, length, out);
    }

    @Implementation
    protected static synchronized void releaseResample() {
        resampler = null;
    }

    // ---- reverb, in place on interleaved stereo
    @Implementation
    protected static synchronized int initReverb(int reverbType, float wet, int frameSamples, int sampleRate) {
        reverb = new Reverb(reverbType, wet, sampleRate > 8000 ? sampleRate : 44100);
        return 0;
    }

    @Implementation
    protected static synchronized void setReverbType(int reverbType) {
        if (reverb != null) reverb = new Reverb(reverbType, reverb.wet, reverb.rate);
    }

    @Implementation
    protected static synchronized int reverb(byte[] pcm) {
        if (reverb == null) return -1;
        reverb.process(pcm);
        return pcm.length;
    }

    @Implementation
    protected static synchronized int releaseReverb() {
        reverb = null;
        return 0;
    }

    // ---- sound changer (pitch, in semitones), interleaved stereo
    @Implementation
    protected static synchronized long createSoundChanger(int sampleRate, int channels) {
        long h = nextHandle++;
        changers.put(h, new PitchShifter(channels <= 0 ? 2 : channels));
        return h;
    }

    @Implementation
    protected static synchronized void setPitch(float pitch, long handle) {
        PitchShifter p = changers.get(handle);
        if (p != null) p.ratio = Math.pow(2, pitch / 12.0);
    }

    @Implementation
    protected static synchronized int processSoundChanger(byte[] in, int length, byte[] out, long handle) {
        PitchShifter p = changers.get(handle);
        length = Math.min(length, Math.min(in.length, out.length));
        if (p == null) {
            System.arraycopy(in, 0, out, 0, length);
            return length;
        }
        p.process(in, length, out);
        return length;
    }

    @Implementation
    protected static synchronized void destroySoundChanger(long handle) {
        changers.remove(handle);
    }

    // ---- mixing and channels
    /** out[i] = (first[i] * firstVolume + second[i] * secondVolume) * gain, clipped, for the given number of 16-bit samples. */
    @Implementation
    protected static int mixAudio(byte[] first, float firstVolume, byte[] second, float secondVolume, byte[] out, float gain, int samples) {
        samples = Math.min(samples, Math.min(first.length, Math.min(second.length, out.length)) / 2);
        for (int i = 0; i < samples; i++) {
            put(out, i, (get(first, i) * firstVolume + get(second, i) * secondVolume) * gain);
        }
        return samples;
    }

    @Implementation
    protected static int toStereo(byte[] mono, byte[] stereo) {
        int n = Math.min(mono.length / 2, stereo.length / 4);
        for (int i = n - 1; i >= 0; i--) {
            short s = get(mono, i);
            put(stereo, 2 * i, s);
            put(stereo, 2 * i + 1, s);
        }
        return n * 4;
    }

    // ---- the beat file: kept plain
    @Implementation
    protected static boolean saveBeatFile(Object context, String sourcePath, String beatPath) {
        try {
            Files.copy(Paths.get(sourcePath), Paths.get(beatPath), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static String getBeatString(Object context, String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static short get(byte[] b, int i) {
        return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }

    static void put(byte[] b, int i, double v) {
        int s = (int) Math.max(-32768, Math.min(32767, Math.round(v)));
        b[2 * i] = (byte) s;
        b[2 * i + 1] = (byte) (s >> 8);
    }

    /** Collects mp3 bytes and decodes each whole frame (checked by the header after it) with jlayer. */
    static final class Mp3In {
        private byte[] queue = new byte[16384];
        private int head, tail;
        private boolean tagChecked;
        int sampleRate, bitrate;
        private final Feed feed = new Feed();
        private Bitstream bits;
        private final Decoder jl = new Decoder();

        int decode(byte[] mp3, byte[] pcm) {
            append(mp3);
            int written = 0;
            while (true) {
                if (!tagChecked) {
                    if (tail - head < 10) return written;
                    if (queue[head] == 'I' && queue[head + 1] == 'D' && queue[head + 2] == '3') {
                        int size = 10 + ((queue[head + 6] & 0x7f) << 21 | (queue[head + 7] & 0x7f) << 14
                                | (queue[head + 8] & 0x7f) << 7 | (queue[head + 9] & 0x7f));
                        if (tail - head < size) return written;
                        head += size;
                    }
                    tagChecked = true;
                }
                if (tail - head < 4) return written;
                int len = frameLength(head);
                if (len <= 0) { head++; continue; }
                if (tail - head < len + 4) return written;
                if (frameLength(head + len) <= 0) { head++; continue; }
                int maxOut = 1152 * 4;
                if (pcm.length - written < maxOut) return written;
                feed.put(queue, head, len);
                head += len;
                written += decodeFrame(pcm, written);
            }
        }

        private int decodeFrame(byte[] pcm, int off) {
            try {
                if (bits == null) bits = new Bitstream(feed);
                Header h = bits.readFrame();
                if (h == null) return 0;
                SampleBuffer sb = (SampleBuffer) jl.decodeFrame(h, bits);
                bits.closeFrame();
                sampleRate = h.frequency();
                bitrate = h.bitrate() / 1000;
                short[] s = sb.getBuffer();
                int n = sb.getBufferLength();
                int o = off / 2;
                if (sb.getChannelCount() == 1) {
                    for (int i = 0; i < n; i++) { put(pcm, o++, s[i]); put(pcm, o++, s[i]); }
                } else {
                    for (int i = 0; i < n; i++) put(pcm, o++, s[i]);
                }
                return o * 2 - off;
            } catch (Exception e) {
                bits = null;
                return 0;
            }
        }

        private static final int[] BR1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] BR2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[] SR = {44100, 48000, 32000};

        /** The length of the Layer III frame whose header starts at p, or 0 if none does. */
        private int frameLength(int p) {
            int b1 = queue[p + 1] & 0xff, b2 = queue[p + 2] & 0xff;
            if ((queue[p] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) return 0;
            int version = (b1 >> 3) & 3, layer = (b1 >> 1) & 3;
            int bri = b2 >> 4, sri = (b2 >> 2) & 3, pad = (b2 >> 1) & 1;
            if (version == 1 || layer != 1 || bri == 0 || bri == 15 || sri == 3) return 0;
            int rate = SR[sri] / (version == 3 ? 1 : version == 2 ? 2 : 4);
            return version == 3 ? 144000 * BR1[bri] / rate + pad : 72000 * BR2[bri] / rate + pad;
        }

        private void append(byte[] b) {
            if (head > 0) {
                System.arraycopy(queue, head, queue, 0, tail - head);
                tail -= head;
                head = 0;
            }
            if (tail + b.length > queue.length) {
                byte[] q = new byte[Math.max(queue.length * 2, tail + b.length)];
                System.arraycopy(queue, 0, q, 0, tail);
                queue = q;
            }
            System.arraycopy(b, 0, queue, tail, b.length);
            tail += b.length;
        }
    }

    /** The frames handed to jlayer: one whole frame is put in before each readFrame takes it out. */
    static final class Feed extends InputStream {
        private byte[] buf = new byte[0];
        private int pos;

        void put(byte[] src, int off, int len) {
            byte[] b = new byte[buf.length - pos + len];
            System.arraycopy(buf, pos, b, 0, buf.length - pos);
            System.arraycopy(src, off, b, buf.length - pos, len);
            buf = b;
            pos = 0;
        }

        @Override
        public int read() {
            return pos < buf.length ? buf[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (len == 0) return 0;
            if (pos >= buf.length) return -1;
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public int available() {
            return buf.length - pos;
        }
    }

    /** Linear interpolation between frames, carrying the last frame and the phase across calls. */
    static final class Resampler {
        final int channels;
        final double step;
        double t;
        short[] last;
        byte[] carry = new byte[0];

        Resampler(int channels, int from, int to) {
            this.channels = channels <= 0 ? 2 : channels;
            this.step = (double) from / to;
        }

        int process(byte[] in, int len, byte[] out) {
            int frameBytes = 2 * channels;
            byte[] all = new byte[carry.length + len];
            System.arraycopy(carry, 0, all, 0, carry.length);
            System.arraycopy(in, 0, all, carry.length, len);
            int frames = all.length / frameBytes;
            carry = java.util.Arrays.copyOfRange(all, frames * frameBytes, all.length);
            if (frames == 0) return 0;
            // frame -1 is the last frame of the previous call
            int o = 0, maxOut = out.length / frameBytes;
            if (last == null) { last = new short[channels]; t = 1; for (int c = 0; c < channels; c++) last[c] = get(all, c); }
            while (t < frames && o < maxOut) {
                int i = (int) Math.floor(t) - 1;
                double f = t - Math.floor(t);
                for (int c = 0; c < channels; c++) {
                    double a = i < 0 ? last[c] : get(all, i * channels + c);
                    double b = get(all, (i + 1) * channels + c);
                    put(out, o * channels + c, a + (b - a) * f);
                }
                o++;
                t += step;
            }
            t -= frames;
            for (int c = 0; c < channels; c++) last[c] = get(all, (frames - 1) * channels + c);
            return o * frameBytes;
        }
    }

    /** Four damped comb filters and two all-pass filters per channel; room size and damping by type. */
    static final class Reverb {
        private static final double[][] ROOMS = {
                {0.70, 0.40}, {0.80, 0.30}, {0.86, 0.25}, {0.90, 0.20}, {0.75, 0.85},
                {0.93, 0.15}, {0.88, 0.35}, {0.94, 0.10}, {0.60, 0.60}};
        private static final int[] COMBS = {1116, 1188, 1277, 1356};
        private static final int[] ALLPASS = {556, 441};
        final float wet;
        final int rate;
        private final double feedback, damp;
        private final double[][][] comb = new double[2][4][];
        private final double[][] combStore = new double[2][4];
        private final int[][] combPos = new int[2][4];
        private final double[][][] allpass = new double[2][2][];
        private final int[][] apPos = new int[2][2];

        Reverb(int type, float wet, int rate) {
            this.wet = wet;
            this.rate = rate;
            double[] room = ROOMS[Math.floorMod(type, ROOMS.length)];
            feedback = room[0];
            damp = room[1];
            for (int ch = 0; ch < 2; ch++) {
                for (int k = 0; k < 4; k++) comb[ch][k] = new double[(COMBS[k] + 23 * ch) * rate / 44100];
                for (int k = 0; k < 2; k++) allpass[ch][k] = new double[(ALLPASS[k] + 23 * ch) * rate / 44100];
            }
        }

        void process(byte[] pcm) {
            int n = pcm.length / 2;
            for (int i = 0; i < n; i++) {
                int ch = i & 1;
                double x = get(pcm, i);
                double acc = 0;
                for (int k = 0; k < 4; k++) {
                    double[] d = comb[ch][k];
                    int p = combPos[ch][k];
                    double y = d[p];
                    combStore[ch][k] = y * (1 - damp) + combStore[ch][k] * damp;
                    d[p] = x * 0.05 + combStore[ch][k] * feedback;
                    combPos[ch][k] = (p + 1) % d.length;
                    acc += y;
                }
                for (int k = 0; k < 2; k++) {
                    double[] d = allpass[ch][k];
                    int p = apPos[ch][k];
                    double b = d[p];
                    d[p] = acc + b * 0.5;
                    acc = b - acc;
                    apPos[ch][k] = (p + 1) % d.length;
                }
                put(pcm, i, x + acc * wet * 4);
            }
        }
    }

    /** Two read taps sweeping a delay line at (1 - ratio) per sample, cross-faded by sin^2. */
    static final class PitchShifter {
        private static final int WINDOW = 2048;
        final int channels;
        double ratio = 1;
        private final double[][] line;
        private int w;
        private double phase;

        PitchShifter(int channels) {
            this.channels = channels;
            line = new double[channels][WINDOW * 2];
        }

        void process(byte[] in, int len, byte[] out) {
            int frames = len / 2 / channels;
            if (ratio == 1) {
                System.arraycopy(in, 0, out, 0, len);
                return;
            }
            for (int f = 0; f < frames; f++) {
                double d2 = (phase + WINDOW / 2.0) % WINDOW;
                double g1 = Math.pow(Math.sin(Math.PI * phase / WINDOW), 2), g2 = 1 - g1;
                for (int c = 0; c < channels; c++) {
                    line[c][w] = get(in, f * channels + c);
                    put(out, f * channels + c, tap(line[c], phase) * g1 + tap(line[c], d2) * g2);
                }
                w = (w + 1) % line[0].length;
                phase += 1 - ratio;
                if (phase < 0) phase += WINDOW;
                if (phase >= WINDOW) phase -= WINDOW;
            }
        }

        private double tap(double[] d, double delay) {
            double pos = w - delay;
            if (pos < 0) pos += d.length;
            int i = (int) pos;
            double f = pos - i;
            return d[i % d.length] * (1 - f) + d[(i + 1) % d.length] * f;
        }
    }
}
