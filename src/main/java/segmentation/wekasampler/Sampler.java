package segmentation.wekasampler;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import weka.core.Attribute;
import weka.core.Instances;

/**
 * Collects HSB pixel instances with their GT class for training. The counters
 * hold the pixels of the last sampled slice, the totals those of all slices.
 */
public abstract class Sampler {

    protected Instances set;
    protected int nIsl;
    protected int nExo;
    protected int nBg;
    protected long totIsl;
    protected long totExo;
    protected long totBg;

    /**
     * @param size    pixels per image
     * @param nSlices number of images
     */
    public Sampler(int size, int nSlices) {
        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("H"));
        attributes.add(new Attribute("S"));
        attributes.add(new Attribute("B"));
        attributes.add(new Attribute("theClass", Arrays.asList("ClassI", "ClassB", "ClassE")));
        set = new Instances("Rel2", attributes, size);
        set.setClassIndex(3);
    }

    protected void resetCounters() {
        nIsl = 0;
        nExo = 0;
        nBg = 0;
    }

    /** Samples a stack of R, G, B slices with its GT. */
    public abstract void sample(ImageStack stack, ImageProcessor gt);

    /** Samples an RGB image with its GT, which may be null. */
    public abstract void sample(ColorProcessor cp, ImageProcessor gt);

    public Instances getInstances() {
        return set;
    }

    public long getNIsl() {
        return totIsl;
    }

    public long getNExo() {
        return totExo;
    }

    public long getNBg() {
        return totBg;
    }
}
