/*
 * Splits an image into seven colour clusters by k-means, then labels some clusters as islet and
 * some as exocrine from each cluster's mean green-to-red ratio. Exocrine clusters are kept only if
 * they are small compared with the largest cluster. The exocrine mask is median-filtered before
 * the islet mask is added, and purity is the islet share of the labelled pixels. The whole
 * computation runs in the constructor; the getters only return its results.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.stream.IntStream;

import segmentation.kmeans.KMWeka;

public class Purity {
    private int nClusters = 7;
    private final int width;
    private final int  height;
    private final int imgSize;
    private int nIsl;
    private int nExo;
    private final double purity ;

    private ImageProcessor ip;
    private ImageProcessor assignp;
    private String title;


    public Purity(ImagePlus img) throws Exception {
        title = img.getTitle();
        // Ratio bands: islet is in (0, 0.68] and exocrine is in (0.68, 0.94]. An exocrine
        // cluster's size relative to the largest cluster must not exceed 0.35.
        double  islUp = 0.68;
        double exoDown = islUp  ;
        double exoUp = 0.94;
        double areaNormThr = 0.35;
        width = img.getWidth();
        height = img.getHeight();
        imgSize = width*height;


        assignp = new ByteProcessor(width, height);
        ip = new ByteProcessor(img.getWidth(), img.getHeight());

        long start = System.nanoTime();
        int[] assignments = new KMWeka().kmeans(img, nClusters,170);
        long stop = System.nanoTime();

        IJ.log(String.format("kmeans CM: %f ms", (stop-start)/1E6));
        // One cluster index per pixel, stored in pixel order as a label image.
        IntStream.range(0, assignments.length).forEach(i -> assignp.set(i, assignments[i]));
        int[][] clusterIdx = getClusterIdx(assignments);

        double[] meanR = getMean(img, clusterIdx, 1);
        double[] meanG = getMean(img, clusterIdx, 2);
        // Counts the pixels of each cluster. The maximum count is the reference area for the
        // exocrine size test.
        int[] nrPixCl = Arrays.stream(clusterIdx).
                mapToInt(e -> e.length).toArray();
        int maxArea = Arrays.stream(nrPixCl).max().orElse(0);

        // green-to-red ratio of each cluster's mean colour
        double[] g2r= IntStream.range(0, nClusters).
                mapToDouble(i -> meanG[i]/meanR[i] ).toArray();

        // Example: a mean G of 120 and mean R of 200 give 0.6, an islet cluster. A mean G of 170
        // over 200 gives 0.85, an exocrine candidate.
        int[] indIsl = idxFilter(g2r, 0., islUp);
        int[] indExo = idxFilter(g2r, exoDown, exoUp);
        int sizeExoCl = indExo.length;
        int[] idxExoIn = null;
        int[] idxExoOut = null;

        if (sizeExoCl > 0) {
            // Example: an exocrine cluster of 3000 pixels against a largest cluster of 10000 gives
            // 0.3, which is within 0.35 and kept.
            int[] nrPixClExo = Arrays.stream(indExo).
                    map(i -> (int) Arrays.stream(assignments).
                            filter(e -> e == i).count()).toArray();
            double[] areaNorm = Arrays.stream(nrPixClExo).
                    mapToDouble(e -> ((double) e) / maxArea).toArray();

            idxExoIn = IntStream.range(0, areaNorm.length).
                    filter(i -> areaNorm[i] <= areaNormThr).toArray();
            // idxExoIn holds positions within indExo, and this maps them back to real cluster
            // numbers.
            idxExoOut =  IntStream.of(idxExoIn).
                    map(i -> indExo[i]).toArray();
        }

        int[] segIsl = segmentationOutput(assignments, indIsl);
        int[] segExo = (idxExoOut != null) ?
                segmentationOutput(assignments, idxExoOut) : null;


        int exoVal = GT.map.get(GT.EXO);
        int islVal = GT.map.get(GT.ISL);
        if(segExo != null) {
            IntStream.range(0, imgSize).
                    forEach(i -> ip.set(i, segExo[i]*exoVal));
        }
        // Only the exocrine labels are smoothed. Islet labels are added afterwards, so they are
        // never altered by the filter.
        ip.medianFilter();
        IntStream.range(0, imgSize).
                forEach(i -> {
                            // A pixel counts as exocrine or islet only when its sum exactly equals
                            // that class's value. A filtered exocrine value that lands on an islet
                            // pixel matches neither.
                            int val = ip.get(i) + segIsl[i] * islVal;
                            ip.set(i,val);
                            if(val == exoVal)
                                nExo++;
                            else if (val == islVal)
                                nIsl++;
                        }
                );

        // Example: 300 islet and 700 exocrine pixels give a purity of 0.3. If both counts are
        // zero, the result is NaN.
        purity = ((double) nIsl) / (nIsl+nExo);
    }

    public ImagePlus getClusters() {
        return new ImagePlus(title, ip);
    }

    public double getPurity() {
        return purity;
    }

    public ImagePlus getAssignments() {
        return new ImagePlus(title + "_cl", assignp);
    }

    private int[] getSingleCluster(int[] assignments , final int i) {
        return IntStream.range(0, assignments.length).
                filter(e -> assignments[e] == i).toArray();
    }

    private int[][] getClusterIdx(int[] assignments) {
        return IntStream.range(0, nClusters).
                mapToObj((i) -> getSingleCluster(assignments, i)).toArray(int[][]::new);
    }

    private double[] getMean(ImagePlus img, int[][] idx, int chan){
        ImageProcessor ip;
        if(img.getProcessor() instanceof ColorProcessor) {
            // Channel 1 is red and channel 2 is green. For a non-RGB image, the stack slice with
            // that number is read instead.
            ip = ((ColorProcessor) img.getProcessor()).getChannel(chan, null);
        }

        else {
            ImageStack stack = img.getStack();
            ip = stack.getProcessor(chan);
        }

            // An empty cluster averages to 0. A red mean of 0 then makes its ratio NaN or
            // Infinity, which lies outside both bands.
            return IntStream.range(0, nClusters).
                    mapToDouble(i ->
                            IntStream.of(idx[i]).
                                    mapToDouble(x -> ip.getf(x)).average().orElse(0)).toArray();

    }

    /**
     * The lower bound is excluded and the upper bound included, so a ratio of exactly 0.68 falls
     * in the islet band only.
     */
    private int[] idxFilter(double[] g2r, double low, double high) {
        return IntStream.range(0, g2r.length).
                filter(i -> g2r[i] > low && g2r[i] <= high).toArray();
    }

    /**
     * Returns a 0/1 mask over all pixels, set to 1 wherever a pixel's cluster is in the given
     * list.
     */
    private int[] segmentationOutput(int[] assignments, int[] clusters) {
        int[] segOut = new int[imgSize];
        IntStream.of(clusters).
               forEach(i ->
                       IntStream.range(0, imgSize).
                               filter(e -> assignments[e] == i).
                               forEach(e -> segOut[e] = 1)
                       ) ;
        return segOut;
    }

}
