package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Sizes for subsampling images by an integer factor.
 */
public class ResizeUtils {

    /** @return the centred area whose sides are multiples of the factor */
    public static Roi getSubsamplingRoi(ImagePlus img, int subsampling) {
        int w = img.getWidth() - img.getWidth() % subsampling;
        int h = img.getHeight() - img.getHeight() % subsampling;
        return new Roi((img.getWidth() - w) / 2, (img.getHeight() - h) / 2, w, h);
    }

    /** @return the size of the image after subsampling by {@link Parameters#subsampling}, or its own size */
    public static Rectangle getDims(ImagePlus img, boolean resize) {
        int s = resize ? Parameters.subsampling : 1;
        return new Rectangle(0, 0, img.getWidth() / s, img.getHeight() / s);
    }
}
