package corrector.colorcorrector;

import ij.ImageStack;

import java.util.Arrays;

/**
 * Scales the R, G, B channels so that the background comes out neutral white.
 * The background is taken as the brightest quarter of the pixels.
 */
public class ColorCorrector {

	private final double bgShare = 0.25;

	/** @param rgb 3 float slices R, G, B on the 0-255 scale, scaled in place */
	public void correct(ImageStack rgb) {
		float[][] ch = new float[3][];
		for (int c = 0; c < 3; c++)
			ch[c] = (float[]) rgb.getPixels(c + 1);
		int n = ch[0].length;

		float[] brightness = new float[n];
		for (int i = 0; i < n; i++)
			brightness[i] = ch[0][i] + ch[1][i] + ch[2][i];
		float[] sorted = brightness.clone();
		Arrays.sort(sorted);
		float limit = sorted[(int) ((n - 1) * (1 - bgShare))];

		for (int c = 0; c < 3; c++) {
			double sum = 0;
			int count = 0;
			for (int i = 0; i < n; i++)
				if (brightness[i] >= limit) {
					sum += ch[c][i];
					count++;
				}
			double scale = sum > 0 ? 255.0 * count / sum : 1.0;
			for (int i = 0; i < n; i++)
				ch[c][i] = (float) Math.min(255.0, ch[c][i] * scale);
		}
	}
}
