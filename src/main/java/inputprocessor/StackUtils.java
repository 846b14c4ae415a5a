package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * Cuts images to a processing area and resizes them to one size.
 */
public class StackUtils {

    private final Roi area;
    private final boolean resize;
    private final int width;
    private final int height;

    /**
     * @param area   area to keep, or null for the whole image
     * @param resize resize to width x height
     */
    public StackUtils(Roi area, boolean resize, int width, int height) {
        this.area = area;
        this.resize = resize;
        this.width = width;
        this.height = height;
    }

    /**
     * Label images (8-bit) are resized nearest-neighbour so that no new labels
     * appear, other images bilinearly with averaging.
     *
     * @return the cut and resized processor of the image
     */
    public ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        if (area != null) {
            ip.setRoi(area);
            ip = ip.crop();
        }
        if (!resize)
            return ip;
        boolean labels = ip instanceof ByteProcessor;
        ip.setInterpolationMethod(labels ? ImageProcessor.NONE : ImageProcessor.BILINEAR);
        return ip.resize(width, height, !labels);
    }
}
