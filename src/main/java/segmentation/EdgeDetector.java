package segmentation;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

/**
 * Edge strength of an RGB image: the Sobel gradient of its smoothed brightness.
 */
public class EdgeDetector {

    /**
     * @param rgb       RGB image
     * @param scale     sigma [px] of the Gaussian smoothing
     * @param threshold edges weaker than this share of the strongest are dropped
     * @return 8-bit edge strength (0-255), titled as the image
     */
    public ImagePlus getEdges(ImagePlus rgb, int scale, double threshold) {
        FloatProcessor fp = rgb.getProcessor().convertToFloatProcessor();
        new GaussianBlur().blurGaussian(fp, scale, scale, 0.01);
        fp.findEdges();
        float[] pixels = (float[]) fp.getPixels();
        float max = 0;
        for (float v : pixels)
            max = Math.max(max, v);
        ByteProcessor edges = new ByteProcessor(fp.getWidth(), fp.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            double e = max > 0 ? pixels[i] / max : 0;
            edges.set(i, e < threshold ? 0 : (int) Math.round(255 * e));
        }
        return new ImagePlus(rgb.getTitle(), edges);
    }
}
