/*
 * Clusters the pixels of an image by colour with Weka's SimpleKMeans, using only hue and
 * saturation so that brightness plays no part in the grouping. kmeans sets the pixel count, builds
 * a two-attribute dataset with fillHS, and then runs clustering with k-means++ initialisation. It
 * returns one cluster index per pixel in row-major order.
 */
package segmentation.kmeans;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

import segmentation.RGBtoHSB;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.EuclideanDistance;
import weka.core.Instances;
import weka.core.SelectedTag;

public class KMWeka implements KMeans {

    /**
     * Pixel count of the image being clustered; kmeans assigns it before calling fillHS, and
     * fillHS reads it, so fillHS depends on that order.
     */
    int imgSize;
    
    /**
     * Uses the same HSB conversion paths as the classifier code but keeps only the first two
     * components. A ColorProcessor goes through java.awt.Color.RGBtoHSB on 0..255 channels;
     * anything else is read as a stack with float R, G and B in slices 1 to 3. There is no class
     * attribute, because the clustering is unsupervised.
     */
    private Instances fillHS(ImagePlus img) {
        ArrayList<Attribute> hsVec = new ArrayList<>();
        final int nAttr = 2;
        
        Attribute attrH = new Attribute("H");
        Attribute attrS = new Attribute("S");
        hsVec.add(attrH);
        hsVec.add(attrS);

        Instances dataSet = new Instances("HS", hsVec, imgSize);

        if (img.getProcessor() instanceof ColorProcessor) {
            ColorProcessor ip = (ColorProcessor) img.getProcessor();
            byte[] channelR = new byte[imgSize];
            byte[] channelG = new byte[imgSize];
            byte[] channelB = new byte[imgSize];
            ip.getRGB(channelR, channelG, channelB);

            float[] hsb = new float[3];

            for (int i = 0; i < imgSize; i++) {
                hsb = Color.RGBtoHSB(channelR[i] & 0xff, channelG[i] & 0xff, channelB[i] & 0xff, hsb);

                DenseInstance instance = new DenseInstance(nAttr);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
            return dataSet;
        }

        ImageStack rgbStack = img.getStack();
        float channelR[] = (float[]) rgbStack.getPixels(1);
        float channelG[] = (float[]) rgbStack.getPixels(2);
        float channelB[] = (float[]) rgbStack.getPixels(3);

        for (int i = 0; i < imgSize; i++) {
            double[] hsb = RGBtoHSB.convert(channelR[i], channelG[i], channelB[i]);

            DenseInstance instance = new DenseInstance(nAttr);
            for (int attr = 0; attr < nAttr; attr++) {
                instance.setValue(attr, hsb[attr]);
            }
            dataSet.add(instance);
        }
        return dataSet;
    }

    @Override
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception {
        int width = img.getWidth();
        int height = img.getHeight();
        imgSize = width * height;

        Instances dataset = fillHS(img);

        SimpleKMeans kmeans = new SimpleKMeans();
        kmeans.setNumClusters(nClusters);
        kmeans.setMaxIterations(nIterations);
        // The Euclidean distance is built on the dataset so that it can normalise H and S by their
        // ranges.
        kmeans.setDistanceFunction(new EuclideanDistance(dataset));
        // getAssignments relies on this setting to report one cluster per instance in input order,
        // so index i of the result is pixel i.
        kmeans.setPreserveInstancesOrder(true);
        kmeans.setInitializationMethod(new SelectedTag(SimpleKMeans.KMEANS_PLUS_PLUS, SimpleKMeans.TAGS_SELECTION));
        kmeans.buildClusterer(dataset);
        
        return kmeans.getAssignments();
    }
}
