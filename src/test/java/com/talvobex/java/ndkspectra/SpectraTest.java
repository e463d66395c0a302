/*
 * Checks Spectra against synthetic tones. feed writes a sine as little-endian 16-bit samples,
 * process turns those samples into band blocks, and getFpBlocks returns the blocks packed two
 * bytes per band. block and strongest unpack an answer to find its loudest band. t keeps the
 * sine's phase running across feed calls within one test.
 */
package com.talvobex.java.ndkspectra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Spectra (8 kHz mono, 16-bit LE) through its JNI library: 16384-point FFT, 32 bands of 125 Hz.
 * Only this class loads Spectra: a JNI library binds to one class loader per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpectraTest {
	private static final int RATE = 8000;
	private long t;

	/** Feeds n samples of a sine of hz (0: silence) in chunks as a player would hand them. */
	private void feed(Spectra s, double hz, int n) throws Exception {
		byte[] buf = new byte[n * 2];
		for (int i = 0; i < n; i++, t++) {
			// Amplitude 8000 stays well inside the 16-bit range, and hz 0 gives sin(0) = 0 for
			// every sample, which is silence.
			int v = (int) Math.round(8000 * Math.sin(2 * Math.PI * hz * t / RATE));
			// Little-endian order puts the low byte first, then v >> 8; for v = -1 both bytes are
			// 0xff.
			buf[i * 2] = (byte) v;
			buf[i * 2 + 1] = (byte) (v >> 8);
		}
		assertTrue(s.addAudio16b8km(buf, buf.length));
	}

	/** The k-th block of a getFpBlocks answer. */
	private static int[] block(byte[] b, int k) {
		int[] bands = new int[Spectra.BLOCKSIZE];
		for (int i = 0; i < bands.length; i++) {
			// Band i of block k sits at byte k*64 + 2i. The low byte is masked to 0..255 while the
			// high byte keeps its sign, so the bytes 0x10, 0x27 read as 10000.
			bands[i] = (b[k * 64 + i * 2] & 0xff) | (b[k * 64 + i * 2 + 1] << 8);
		}
		return bands;
	}

	private static int strongest(int[] bands) {
		int p = 0;
		for (int i = 1; i < bands.length; i++) {
			// The strict > keeps the lowest band when two bands tie.
			if (bands[i] > bands[p]) {
				p = i;
			}
		}
		return p;
	}

	/** A 560 Hz tone (band 4), then 2060 Hz (band 16): four slides of 4000 samples fill the window with it. */
	private Spectra toneMoves() throws Exception {
		Spectra s = new Spectra();
		// The first block needs 16000 + 384 = 16384 samples, one FFT length. At 16000 samples,
		// process still gives an empty answer and no block.
		feed(s, 560, 16000);
		assertEquals("", s.process());
		assertEquals(0, s.fpBlocksAvailable());
		feed(s, 560, 384);
		// 560 / 125 = 4.48 falls in band 4, and 2060 / 125 = 16.48 falls in band 16.
		assertTrue(s.process().startsWith("ok peak band 4"));
		for (int i = 0; i < 4; i++) {
			feed(s, 2060, 4000);
			s.process();
		}
		// There is one block for the first full window and one for each 4000-sample slide.
		assertEquals(5, s.fpBlocksAvailable());
		return s;
	}

	@Test
	public void blocksTakenInOneCallKeepTheirOwnSpectrum() throws Exception {
		Spectra s = toneMoves();
		byte[] all = s.getFpBlocks(5);
		assertEquals(5 * 64, all.length);
		assertEquals(4, strongest(block(all, 0)));
		assertTrue(block(all, 0)[4] > 1000);
		assertEquals(16, strongest(block(all, 4)));
		assertTrue(block(all, 4)[16] > 10 * block(all, 4)[4]);
		assertEquals(0, s.fpBlocksAvailable());
	}

	@Test
	public void blocksTakenInTwoCallsComeOldestFirst() throws Exception {
		Spectra s = toneMoves();
		byte[] first = s.getFpBlocks(1);
		assertEquals(64, first.length);
		assertEquals(4, strongest(block(first, 0)));
		assertEquals(4, s.fpBlocksAvailable());
		// More than are available: the four left, the newest last.
		byte[] rest = s.getFpBlocks(6);
		assertEquals(4 * 64, rest.length);
		assertEquals(16, strongest(block(rest, 3)));
		assertEquals(0, s.fpBlocksAvailable());
	}

	@Test
	public void silenceGivesZeroBands() throws Exception {
		Spectra s = new Spectra();
		// Exactly one FFT length of silence gives exactly one block.
		feed(s, 0, 16384);
		s.process();
		assertEquals(1, s.fpBlocksAvailable());
		int[] bands = block(s.getFpBlocks(1), 0);
		for (int v : bands) {
			assertEquals(0, v);
		}
	}
}
