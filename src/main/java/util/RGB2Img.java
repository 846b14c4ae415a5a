package util;

import ij.ImageStack;
import ij.process.ColorProcessor;

/**
 * Turns R, G, B slices back into an RGB image.
 */
public class RGB2Img {

	/** @param stack 3 slices R, G, B on the 0-255 scale */
	public static ColorProcessor stack2color(ImageStack stack) {
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		int[] pixels = (int[]) cp.getPixels();
		for (int c = 0; c < 3; c++) {
			float[] channel = (float[]) stack.getProcessor(c + 1).convertToFloatProcessor().getPixels();
			for (int i = 0; i < pixels.length; i++) {
				int v = (int) Math.round(Math.min(255, Math.max(0, channel[i])));
				pixels[i] |= v << (16 - 8 * c);
			}
		}
		return cp;
	}
}
