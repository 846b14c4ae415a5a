/*
 * Builds a Weka training set from colour images, with ground truth where it is available. Each
 * call picks a sampler from Parameters.isletsSampler; the islet sampler also gets the
 * constructor's fgInc and bgInc. The sampler is fed slice by slice, then its collected instances
 * and per-class counts are read back. One overload takes a list of images; the other takes a
 * single RGB stack whose ground truth may be null.
 */
package segmentation;

import ZalteTra.GT;
import ZalteTra.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;
import segmentation.wekasampler.Sampler;

import weka.core.DenseInstance;
import weka.core.Instances;

public class HSBInstances {

    //hue, saturation, brightness
    private final int nAttr = 3;
    private Sampler sampler;
    private int fgInc;
    private int bgInc;


    public HSBInstances(Sampler sampler, int fgInc, int bgInc){
        this.sampler = sampler;
        this.fgInc = fgInc;
        this.bgInc = bgInc;
    }
    /**
     * images.get(k) is paired with ground-truth slice k+1, so gt needs at least images.size()
     * slices.
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {

        ImageStack gtStack = gt.getStack();
        byte[] gtPix = null;

        long nIsl = 0;
        long nExo = 0;
        long nBg = 0;

        Instances set;
        // Holding the list's lock keeps its size and elements fixed while sampling runs.
        synchronized (images) {
            int nSlices = images.size();
            ImageStack imgSlice = images.get(0).getImageStack();
            int imgSize = imgSlice.getWidth()*imgSlice.getHeight();

            // Only the first image's dimensions are compared with gt.
            if (imgSlice.getWidth() != gt.getWidth() ||
                    imgSlice.getHeight() != gt.getHeight()) {
                throw new IllegalArgumentException("Images and GT differ in size!");
            }
            // A new sampler is built on every call, so instances and counts never carry over
            // between calls.
            Sampler sampler;
            if (Parameters.isletsSampler) {
                sampler = new IsletsSampler(imgSize, nSlices, fgInc, bgInc);
            }
            else {
                sampler = new RegularSampler(imgSize, nSlices);
            }

            for (int slice = 0; slice < nSlices; slice++) {
                ImageStack img = images.get(slice).getImageStack();
                ImageProcessor gtp = gtStack.getProcessor(slice + 1);
                sampler.sample(img, gtp);
            }

            set = sampler.getInstances();
            nIsl = sampler.getNIsl();
            nExo = sampler.getNExo();
            nBg = sampler.getNBg();
        }
        IJ.log("Isl: " + nIsl + ", Exo: " + nExo +
                ", Bg: " + nBg);


        return set;
    }

    /**
     * Builds one instance from nAttr HSB values plus a class value. It maps the pixel label back
     * to a GT class through the inverted GT.map, then stores that class's toInt.
     */
    private DenseInstance getInstance(float[] hsb, int gt) {
        DenseInstance instance = new DenseInstance(nAttr+1);

        for (int attr = 0; attr < nAttr; attr++) {
            instance.setValue(attr, hsb[attr]);
        }
        GT gtVal = GT.map.inverseBidiMap().get(gt);
        instance.setValue(nAttr, gtVal.toInt());
        return instance;
    }

    /**
     * With gt null, the size check is skipped and each slice is sampled with a null ground-truth
     * processor.
     */
    public Instances getInstances(ImagePlus images, ImagePlus gt){

        ImageStack gtStack = (gt != null) ? gt.getStack(): null;
        ImageStack imgStack = images.getStack();
            long nIsl = 0;
            long nExo = 0;
            long nBg = 0;

            Instances set;
            synchronized (images) {
                int nSlices = imgStack.size();
                int imgSize = images.getWidth()*images.getHeight();

                Sampler sampler;
                if (Parameters.isletsSampler) {
                    sampler = new IsletsSampler(imgSize, nSlices, fgInc, bgInc);
                }
                else {
                    sampler = new RegularSampler(imgSize, nSlices);
                }

                if (gt != null && (imgStack.getWidth() != gt.getWidth() ||
                        imgStack.getHeight() != gt.getHeight())) {
                    throw new IllegalArgumentException("Images and GT differ in size!");
                }

                for (int slice = 0; slice < nSlices; slice++) {
                    // The cast requires an RGB stack; any other processor type throws
                    // ClassCastException.
                    ColorProcessor cp = (ColorProcessor) imgStack.getProcessor(slice + 1);
                    ImageProcessor gtp = (gt!= null) ? gtStack.getProcessor(slice+1) : null;
                    sampler.sample(cp, gtp);
                }
                set = sampler.getInstances();
                nIsl = sampler.getNIsl();
                nExo = sampler.getNExo();
                nBg = sampler.getNBg();
            }
        IJ.log(String.format("I: %d, E: %d, B: %d\n", nIsl, nExo, nBg));
        IJ.log(String.format("tot: %d, nInst: %d\n", nIsl+nExo+nBg, set.numInstances()));
        return set;
    }
}
