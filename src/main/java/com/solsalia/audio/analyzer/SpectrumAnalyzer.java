package com.solsalia.audio.analyzer;

/**
 * Computes the magnitude spectrum of recorded PCM buffers.
 */
public class SpectrumAnalyzer {

	private short bitsPerSample;

	/**
	 * @param analyzerId the analyzer the settings asked for; 0 (none) is handled by the caller
	 * @param bitsPerSample 16 for signed little endian samples, 8 for unsigned ones
	 */
	public SpectrumAnalyzer(int analyzerId, short bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * Returns the magnitudes of the first half of the FFT bins of the largest power of two
	 * number of samples at the start of the buffer, with samples scaled to -1..1.
	 */
	public float[] analyze(byte[] buffer) {
		int bytesPerSample = bitsPerSample / 8;
		int count = buffer.length / bytesPerSample;
		int n = 1;
		while (n * 2 <= count) {
			n *= 2;
		}
		double[] re = new double[n];
		double[] im = new double[n];
		for (int i = 0; i < n; i++) {
			if (bytesPerSample == 2) {
				re[i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8)) / 32768.0;
			} else {
				re[i] = ((buffer[i] & 0xff) - 128) / 128.0;
			}
		}

		// In-place iterative radix-2 FFT: bit reversal, then butterflies
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double angle = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr;
					im[b] = im[a] - xi;
					re[a] += xr;
					im[a] += xi;
				}
			}
		}

		float[] magnitudes = new float[n / 2];
		for (int i = 0; i < n / 2; i++) {
			magnitudes[i] = (float) Math.hypot(re[i], im[i]);
		}
		return magnitudes;
	}
}
