/*
 * Turns pixels into Weka instances and runs a trained classifier over them to produce per-pixel
 * class probabilities or labels as ImageJ images. The constructor fixes the attribute layout
 * shared by every dataset built here: three numeric colour attributes H, S and B, then the nominal
 * class theClass with values ClassI, ClassB and ClassE at index 3. fillHSB turns an image into
 * unlabelled instances, fillHSBandGT builds a labelled set from RGB stacks plus a ground-truth
 * stack, and getProbabilities and getSegmentation classify each instance and pass the results to
 * convertToImgPlus. Pixel loops run over the width times height given at construction, so images
 * must match those dimensions.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * This class uses trained Weka classifiers to segment and compute class
 * probabilities on other images.
 *
 * The attribute format of the Weka Instances (H, S, B and the pixel class)
 * is defined in the constructor.
 *
 */
public class WekaHandler {

    private AbstractClassifier classifier;
    /**
     * Attribute header reused for every Instances built here; its order fixes H at 0, S at 1, B at
     * 2 and the class at 3.
     */
    ArrayList<Attribute> hsbVec;

    private final int width;
    private final int height;
    private final int imgSize;
    /**
     * Count of colour attributes, which is also the index of the class attribute.
     */
    private final int nAttr; // HSB attributes

    private int countBg;
    private int countIsl;
    private int countExo;

    /**
     * The classifier is expected to have been trained on this same four-attribute layout, since
     * distributionForInstance and classifyInstance read values by position.
     */
    public WekaHandler(AbstractClassifier classifier, int width, int height) {
        this.width = width;
        this.height = height;
        this.imgSize = width * height;

        Attribute attrH = new Attribute("H");
        Attribute attrS = new Attribute("S");
        Attribute attrB = new Attribute("B");

        List<String> ibeClasses = new ArrayList<>(3);
        ibeClasses.add("ClassI");
        ibeClasses.add("ClassB");
        ibeClasses.add("ClassE");
        Attribute pixelClass = new Attribute("theClass", ibeClasses);

        hsbVec = new ArrayList<>();
        hsbVec.add(attrH);
        hsbVec.add(attrS);
        hsbVec.add(attrB);
        hsbVec.add(pixelClass);

        this.nAttr = 3;
        this.classifier = classifier;
    }

    /**
     * Builds a float image stack with one slice per selected channel of the
     * per-pixel values.
     *
     * @param distributions per-pixel values.
     * @param channels indices of the values to put into the slices.
     * @param title title of the resulting image.
     * @return the stacked image.
     */
    private ImagePlus convertToImgPlus(double[][] distributions, int[] channels, String title) {
        // Transposes pixel-major rows into channel-major float arrays: slice ch at pixel i gets
        // distributions[i][channels[ch]]. For example, channels {0,1,2} turns a three-value
        // distribution per pixel into three slices. distributions needs at least imgSize rows.
        int nChan = channels.length;
        float[][] slices = new float[channels.length][imgSize];

        for (int i = 0; i < imgSize; i++) {
            double[] pixDists = distributions[i];

            for (int ch = 0; ch < channels.length; ch++) {
                slices[ch][i] = (float) pixDists[channels[ch]];
            }
        }

        // Each FloatProcessor wraps its array directly, with pixel index i = y * width + x, as
        // ImageJ stores rows.
        ImageStack stack = new ImageStack(width, height);
        for (int slice = 0; slice < nChan; slice++) {
            FloatProcessor ip = new FloatProcessor(width, height, slices[slice], null);
            stack.addSlice(ip);
        }

        return new ImagePlus(title, stack);
    }

    /**
     * Builds one unlabelled instance per pixel in row-major order. A ColorProcessor is split into
     * 0..255 channels and converted with java.awt.Color.RGBtoHSB, which gives values in 0..1. Any
     * other image is read as a stack whose slices 1 to 3 hold float R, G and B, converted by
     * RGBtoHSB.convert.
     */
    private Instances fillHSB(ImagePlus img) {
        Instances dataSet = new Instances("Rel2", hsbVec, imgSize);
        // The class index must be set so that classifiers treat attribute 3 as the target rather
        // than as a feature.
        dataSet.setClassIndex(nAttr);

        if (img.getProcessor() instanceof ColorProcessor) {
            ColorProcessor ip = (ColorProcessor) img.getProcessor();
            byte[] channelR = new byte[imgSize];
            byte[] channelG = new byte[imgSize];
            byte[] channelB = new byte[imgSize];
            // getRGB fills the arrays in pixel order; the & 0xff below turns Java's signed bytes
            // back into 0..255, so byte -1 becomes 255.
            ip.getRGB(channelR, channelG, channelB);

            // Reused as the output buffer of Color.RGBtoHSB, so no new array is made per pixel.
            float[] hsb = new float[3];

            for (int i = 0; i < imgSize; i++) {
                hsb = Color.RGBtoHSB(channelR[i] & 0xff, channelG[i] & 0xff, channelB[i] & 0xff, hsb);

                // All four slots of a new DenseInstance start missing; only the colour values are
                // set, so the class stays missing for prediction.
                DenseInstance instance = new DenseInstance(4);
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

            DenseInstance instance = new DenseInstance(4);
            for (int attr = 0; attr < nAttr; attr++) {
                instance.setValue(attr, hsb[attr]);
            }
            dataSet.add(instance);
        }
        return dataSet;
    }

    /**
     * Builds a labelled training set in which slice s of gt pairs with imgStack.get(s), whose
     * processors 1 to 3 are float R, G and B. Each ground-truth byte is mapped back to its GT
     * label through the inverse of GT.map. That label's toInt() becomes the class value, taken as
     * a nominal index into ClassI, ClassB and ClassE. imgStack needs at least as many entries as
     * gt has slices.
     */
    public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt) {
        int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
        Instances set = new Instances("Rel2", hsbVec, size);
        set.setClassIndex(nAttr);

        ImageStack stack = gt.getStack();

        int nSlices = stack.size();
        for (int slice = 0; slice < nSlices; slice++) {
            ImageStack img = imgStack.get(slice);

            float[] r = (float[]) img.getProcessor(1).getPixels();
            float[] g = (float[]) img.getProcessor(2).getPixels();
            float[] b = (float[]) img.getProcessor(3).getPixels();

            // Stack processors are 1-based, hence slice + 1; the ground truth must be 8-bit, since
            // its pixels are cast to byte[].
            byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();

            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSB.convert(r[i], g[i], b[i]);

                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }

                // Masking to 0..255 keeps label values above 127 from being read as negative.
                int x = gtPix[i] & 0xFF;
                GT gtVal = GT.map.inverseBidiMap().get(x);
                instance.setValue(nAttr, gtVal.toInt());
                set.add(instance);
            }
        }
        return set;
    }

    /**
     * Method for probabilities computation with AbstractClassifiers.
     *
     * @param img target image.
     * @return probability image with one slice per class.
     */
    public ImagePlus getProbabilities(ImagePlus img) {
        // Rows of distributions line up with pixels because fillHSB adds instances in pixel order.
        // Any classifier exception is rethrown unchecked.
        Instances dataset = fillHSB(img);

        double[][] distributions = new double[dataset.size()][];
        try {
            for (int i = 0; i < dataset.size(); i++) {
                distributions[i] = classifier.distributionForInstance(dataset.get(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        int channels[] = {0, 1, 2}; // ClassI, ClassB, ClassE

        return convertToImgPlus(distributions, channels, img.getTitle());
    }

    /**
     * Method for segmentation with AbstractClassifiers.
     *
     * @param img target image.
     * @return segmentation image.
     */
    public ImagePlus getSegmentation(ImagePlus img) {
        // classifyInstance returns the predicted nominal index as a double (0 ClassI, 1 ClassB, 2
        // ClassE). It is stored as a one-column row per pixel so that convertToImgPlus can be
        // reused.
        Instances testingSet = fillHSB(img);

        double[][] classification = new double[imgSize][1];
        for (int i = 0; i < imgSize; i++) {
            try {
                classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // new int[1] is {0}, which selects that single column, so the result is one float slice of
        // labels titled with a seg_ prefix.
        return convertToImgPlus(classification, new int[1], "seg_".concat(img.getTitle()));
    }

    /**
     * Example run: loads a serialized classifier with Debug.loadFromFile, opens an image with
     * ImageJ and computes its probability stack. The handler takes its size from the loaded image,
     * so fillHSB's loops match it. Paths are relative to the working directory.
     */
    public static void main(String[] args) {
        String classifierFolder = "data";
        String classifierName = "classifier-HSV-RF";

        String dataFolder = "data/img";
        String testImg = "test_image.jpg";

        // Load classifier
        String classifierFile = Paths.get(classifierFolder, classifierName).toString();
        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);

        // Load image
        String imgPath = Paths.get(dataFolder, testImg).toString();
        ImagePlus image = IJ.openImage(imgPath);

        // Compute classification probabilities
        WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight());
        ImagePlus probabs = classInst.getProbabilities(image);
    }
}
