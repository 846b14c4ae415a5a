package segmentation.kmeans;

import ij.ImagePlus;

/**
 * Clusters the pixels of an image by colour.
 */
public interface KMeans {

    /** @return the cluster index of each pixel, in pixel order */
    int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception;
}
