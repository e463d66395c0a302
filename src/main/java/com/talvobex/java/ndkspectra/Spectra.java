/*
 * Turns 16-bit audio into blocks of BLOCKSIZE values computed by native FFT code and queues them
 * for the caller. addAudio16b8km appends samples to a shared buffer. Each call to process runs one
 * native pass once at least FFTSIZE samples are buffered, and stores a copy of the output as a
 * Band. getFpBlocks removes bands from the front of the queue and returns them as little-endian
 * bytes.
 */
package com.talvobex.java.ndkspectra;

import android.util.Log;

import java.util.Vector;

public class Spectra {
	static { System.loadLibrary("spectra"); }
	private static int FFTSIZE = 16384;
	private static int FFTSLIDE = 4000;
	public static int BLOCKSIZE = 32;
	private static boolean DUMPBUFFER = false;
	private static boolean DUMPBANDDATA = false;
	private static boolean DUMPBANDS = false;

	private String status;
	
	/**
	 * Room for 2.5 × FFTSIZE = 40960 samples.
	 */
	private int[] inputSamples = new int[FFTSIZE * 5/2];
	private int sampleCount = 0;
	private int[] fftOutput = new int[BLOCKSIZE];
	private Vector<Band> bands = new Vector<Band>();

	public Spectra() {
		ninitFFT(FFTSIZE, FFTSLIDE);
	}
	
	/**
	 * Each sample is built from a signed high byte (i+1) and an unsigned low byte (i). For
	 * example, 0x34, 0x12 gives 4660, and 0x00, 0xFF gives -256. An odd byte count returns false
	 * and adds nothing.
	 */
	public boolean addAudio16b8km(byte[] buffer, int nBytes) throws Exception {
		int x;
		if (nBytes%2 == 0) {
			for (int i = 0; i < nBytes; i+=2) {
				x = buffer[i+1]<<8;
				x += buffer[i]&0xff;
				inputSamples[sampleCount++] = x;
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Runs at most one native pass per call and returns an empty string while fewer than FFTSIZE
	 * samples are buffered.
	 */
	public String process() throws Exception {
		String status;
		if (sampleCount >= FFTSIZE) {
			status = slideFFT();
		} else {
			status = new String();
		}
		return status;
	}

	private String slideFFT() {
		long nanos = System.nanoTime();
		if (DUMPBUFFER) {
			for (int i = 0;  i< FFTSIZE; i++) {
				System.out.print(i);
				System.out.print("]");
				System.out.print(inputSamples[i]);
				System.out.print(">:");
				if (i%10 == 0) System.out.println();
			}
		}
		String s = nrunFFT(inputSamples, fftOutput, sampleCount, BLOCKSIZE);
		// For example, 20000 samples becomes 16000, which is below 16384, so process returns empty
		// until more audio arrives.
		sampleCount -= FFTSLIDE;
		// The copy is needed because the next native pass overwrites fftOutput.
		bands.addElement(new Band(fftOutput.clone()));
		nanos = System.nanoTime() - nanos;
		Log.i("FFT ns:",String.valueOf(nanos));
		Log.i("OUT:",s);
		if (DUMPBANDDATA) {
			for (int i = 0; i < BLOCKSIZE; i++) {
				if (i%20 == 0) System.out.println(i);
				System.out.print(fftOutput[i]);
				System.out.print(" : ");
			}
		}
		return s;
	}

	public long fpBlocksAvailable() {
		return bands.size();
	}

	/**
	 * The output array holds min(nBlocks, queued) blocks, but at least one. Each block is 64
	 * bytes, low byte first. With nothing queued, it returns 64 zero bytes. For example, asking
	 * for 3 blocks with 2 queued returns 128 bytes and empties the queue.
	 */
	public byte[] getFpBlocks(long nBlocks) {
		byte[] out = new byte[BLOCKSIZE * 2 * (int) Math.max(1, Math.min(nBlocks, bands.size()))];
		int o = 0;
		while (nBlocks > 0 && bands.size() > 0) {
			Band band = bands.elementAt(0);
			int[] fband = band.getBand();
			bands.removeElementAt(0);
			for (int b = 0; b < BLOCKSIZE; b++) {
				int v = fband[b];
				out[o+b*2] = (byte)(v & 0xff);
				out[o+b*2+1] = (byte)(v >> 8);
			}
			o += BLOCKSIZE * 2;
			
			nBlocks--;
		}
		return out;
	}
	
	private class Band {
		int[] band;
		
		Band(int[] b) {
			band = b;
		}

		int[] getBand() {
			return band;
		}
	}
	
	private native String ninitFFT(int fft, int slide);

	private native String nrunFFT(int[] insamples, int[] output, int maxIn, int maxOut);

}
