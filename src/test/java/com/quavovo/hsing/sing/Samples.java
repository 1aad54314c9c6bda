package com.quavovo.hsing.sing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** Reads audio files as the samples of one channel at 44100 Hz, and compares them. */
final class Samples {
	private Samples() {}

	/** The left channel of an mp3 file, decoded with jlayer, at 44100 Hz. */
	static short[] mp3(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			Bitstream bits = new Bitstream(in);
			Decoder decoder = new Decoder();
			short[] out = new short[1 << 16];
			int n = 0, rate = 44100;
			Header h;
			while ((h = bits.readFrame()) != null) {
				SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bits);
				rate = h.frequency();
				int ch = sb.getChannelCount();
				for (int i = 0; i < sb.getBufferLength(); i += ch) {
					if (n == out.length) out = java.util.Arrays.copyOf(out, n * 2);
					out[n++] = sb.getBuffer()[i];
				}
				bits.closeFrame();
			}
			return to44100(java.util.Arrays.copyOf(out, n), rate);
		}
	}

	/** A 16-bit PCM WAV file, its channels averaged, at 44100 Hz. */
	static short[] wav(File f) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int p = 12, rate = 0, channels = 1;
		while (b.getInt(p) != 0x61746164) {
			if (b.getInt(p) == 0x20746d66) { channels = b.getShort(p + 10); rate = b.getInt(p + 12); }
			p += 8 + b.getInt(p + 4);
		}
		int frames = Math.min(b.getInt(p + 4), b.limit() - p - 8) / 2 / channels;
		short[] out = new short[frames];
		for (int i = 0; i < frames; i++) {
			int sum = 0;
			for (int c = 0; c < channels; c++) sum += b.getShort(p + 8 + (i * channels + c) * 2);
			out[i] = (short) (sum / channels);
		}
		return to44100(out, rate);
	}

	private static short[] to44100(short[] in, int rate) {
		if (rate == 44100) return in;
		short[] out = new short[(int) ((long) in.length * 44100 / rate)];
		for (int i = 0; i < out.length; i++) {
			double t = (double) i * rate / 44100;
			int k = (int) t;
			double a = in[Math.min(k, in.length - 1)], c = in[Math.min(k + 1, in.length - 1)];
			out[i] = (short) (a + (c - a) * (t - k));
		}
		return out;
	}

	/**
	 * The largest normalised correlation of a with b shifted by up to maxLagSeconds either way, on
	 * both signals averaged over blocks of 10 samples (so below about 2 kHz).
	 */
	static double bestCorrelation(short[] a, short[] b, double maxLagSeconds) {
		double[] x = blocks(a), y = blocks(b);
		int maxLag = (int) (maxLagSeconds * 4410);
		double best = 0;
		for (int lag = -maxLag; lag <= maxLag; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = Math.max(0, lag); i < x.length && i - lag < y.length; i++) {
				double u = x[i], v = y[i - lag];
				xy += u * v;
				xx += u * u;
				yy += v * v;
			}
			if (xx > 0 && yy > 0) best = Math.max(best, Math.abs(xy / Math.sqrt(xx * yy)));
		}
		return best;
	}

	private static double[] blocks(short[] s) {
		double[] out = new double[s.length / 10];
		for (int i = 0; i < out.length; i++) {
			double sum = 0;
			for (int k = 0; k < 10; k++) sum += s[i * 10 + k];
			out[i] = sum / 10;
		}
		return out;
	}
}
