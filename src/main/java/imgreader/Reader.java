package imgreader;

import ij.ImagePlus;

/**
 * Gives the images of a source one after the other.
 */
public interface Reader {

    /** @return the next image, or null when all were read */
    ImagePlus getImage();

    /** Starts again at the first image. */
    void reset();

    /** @param crop border [px] cut from each side of the images */
    void setCrop(int crop);
}
