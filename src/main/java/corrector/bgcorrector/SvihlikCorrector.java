package corrector.bgcorrector;

import ij.process.FloatProcessor;

import java.util.Arrays;

import weka.core.matrix.Matrix;

/**
 * Flattens uneven illumination: a smooth quadratic surface is fitted to the
 * background of a channel by least squares, leaving out the darker tissue in a
 * few rounds, and the channel is divided by it.
 */
public class SvihlikCorrector {

	private final int grid = 64;
	private final int rounds = 4;

	private static double[] terms(double x, double y) {
		return new double[] { 1, x, y, x * x, x * y, y * y };
	}

	/** @return the channel divided by its background surface, at the mean background level */
	public FloatProcessor correct(FloatProcessor channel) {
		int w = channel.getWidth();
		int h = channel.getHeight();
		int step = Math.max(1, Math.min(w, h) / grid);
		int n = ((w + step - 1) / step) * ((h + step - 1) / step);
		double[][] a = new double[n][];
		double[] v = new double[n];
		int k = 0;
		for (int y = 0; y < h; y += step)
			for (int x = 0; x < w; x += step) {
				a[k] = terms(2.0 * x / w - 1, 2.0 * y / h - 1);
				v[k++] = channel.getf(x, y);
			}

		boolean[] bg = new boolean[n];
		Arrays.fill(bg, true);
		double[] coef = null;
		for (int round = 0; round < rounds; round++) {
			coef = fit(a, v, bg);
			// keep the points that are not darker than the surface by more than the spread
			double sum2 = 0;
			int count = 0;
			for (int i = 0; i < n; i++)
				if (bg[i]) {
					double d = v[i] - eval(coef, a[i]);
					sum2 += d * d;
					count++;
				}
			double sd = Math.sqrt(sum2 / Math.max(1, count));
			for (int i = 0; i < n; i++)
				bg[i] = v[i] - eval(coef, a[i]) > -sd;
		}

		FloatProcessor out = new FloatProcessor(w, h);
		double[] surface = new double[w * h];
		double mean = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double s = Math.max(1e-3, eval(coef, terms(2.0 * x / w - 1, 2.0 * y / h - 1)));
				surface[y * w + x] = s;
				mean += s;
			}
		mean /= w * h;
		for (int i = 0; i < w * h; i++)
			out.setf(i, (float) (channel.getf(i) * mean / surface[i]));
		return out;
	}

	private static double eval(double[] coef, double[] t) {
		double s = 0;
		for (int j = 0; j < coef.length; j++)
			s += coef[j] * t[j];
		return s;
	}

	private static double[] fit(double[][] a, double[] v, boolean[] use) {
		int m = 0;
		for (boolean u : use)
			if (u)
				m++;
		double[][] am = new double[m][];
		double[][] vm = new double[m][1];
		for (int i = 0, r = 0; i < a.length; i++)
			if (use[i]) {
				am[r] = a[i];
				vm[r++][0] = v[i];
			}
		Matrix x = new Matrix(am).solve(new Matrix(vm));
		return x.getColumnPackedCopy();
	}
}
