/*
 * Native side of com.talvobex.java.ndkspectra.Spectra: a Hann-windowed radix-2 FFT over the
 * first FFT-size samples, its magnitudes summed into bands, then the input slid left.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int fftSize;
static int fftSlide;
static double *re, *im, *win;
static jint *buf;

JNIEXPORT jstring JNICALL Java_com_talvobex_java_ndkspectra_Spectra_ninitFFT(JNIEnv *env, jobject self, jint fft, jint slide)
{
	char s[64];
	int i;

	fftSize = fft;
	fftSlide = slide;
	re = realloc(re, fft * sizeof(double));
	im = realloc(im, fft * sizeof(double));
	win = realloc(win, fft * sizeof(double));
	for (i = 0; i < fft; i++)
		win[i] = 0.5 - 0.5 * cos(2 * M_PI * i / fft);
	snprintf(s, sizeof(s), "fft %d slide %d", fft, slide);
	return (*env)->NewStringUTF(env, s);
}

/* In-place iterative radix-2 FFT; n is a power of two. */
static void fft(double *xr, double *xi, int n)
{
	int i, j, k, len;
	double t;

	for (i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1)
			j ^= bit;
		j |= bit;
		if (i < j) {
			t = xr[i]; xr[i] = xr[j]; xr[j] = t;
			t = xi[i]; xi[i] = xi[j]; xi[j] = t;
		}
	}
	for (len = 2; len <= n; len <<= 1) {
		double a = -2 * M_PI / len, wr = cos(a), wi = sin(a);
		for (i = 0; i < n; i += len) {
			double cr = 1, ci = 0;
			for (k = 0; k < len / 2; k++) {
				int p = i + k, q = p + len / 2;
				double tr = xr[q] * cr - xi[q] * ci, ti = xr[q] * ci + xi[q] * cr;
				xr[q] = xr[p] - tr; xi[q] = xi[p] - ti;
				xr[p] += tr; xi[p] += ti;
				t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
			}
		}
	}
}

/*
 * Bands split bins 1..fftSize/2-1 (DC left out) evenly. A band is its magnitudes' sum over
 * fftSize/2, so a full-scale tone gives about its amplitude; capped at 32767.
 */
JNIEXPORT jstring JNICALL Java_com_talvobex_java_ndkspectra_Spectra_nrunFFT(JNIEnv *env, jobject self, jintArray in, jintArray out, jint maxIn, jint maxOut)
{
	int n = fftSize, half = n / 2, i, b, peak = 0;
	jint bands[maxOut];
	char s[64];

	buf = realloc(buf, maxIn * sizeof(jint));
	(*env)->GetIntArrayRegion(env, in, 0, maxIn, buf);
	for (i = 0; i < n; i++) {
		re[i] = buf[i] * win[i];
		im[i] = 0;
	}
	fft(re, im, n);
	for (b = 0; b < maxOut; b++) {
		int from = (int)((long)half * b / maxOut), to = (int)((long)half * (b + 1) / maxOut);
		double sum = 0;
		for (i = from < 1 ? 1 : from; i < to; i++)
			sum += sqrt(re[i] * re[i] + im[i] * im[i]);
		sum /= half;
		bands[b] = sum > 32767 ? 32767 : (jint)sum;
		if (bands[b] > bands[peak])
			peak = b;
	}
	(*env)->SetIntArrayRegion(env, out, 0, maxOut, bands);
	if (maxIn > fftSlide)
		(*env)->SetIntArrayRegion(env, in, 0, maxIn - fftSlide, buf + fftSlide);
	snprintf(s, sizeof(s), "ok peak band %d value %d", peak, (int)bands[peak]);
	return (*env)->NewStringUTF(env, s);
}
