/*
 * Samples every pixel of an image into the inherited set, with no subsampling. With a ground-truth
 * processor, each instance is labelled and counted by class; without one, the class is left
 * missing and the counts do not change. Per-image counts are added to the running totals at the
 * end of each sample call.
 */
package segmentation.wekasampler;

import ZalteTra.GT;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import segmentation.RGBtoHSB;

public class RegularSampler extends Sampler {

    public RegularSampler(int size, int nSlices) {
        super(size, nSlices);
    }

    /**
     * Maps the ground-truth value back to its GT label through the inverse of GT.map; labels other
     * than ISL, BG and EXO change no counter.
     */
    private void incCounters(int x) {

        GT gtVal = GT.map.inverseBidiMap().get(x);
        switch (gtVal) {
            case ISL:
                nIsl++;
                break;
            case BG:
                nBg++;
                break;
            case EXO:
                nExo++;
                break;
            default:
                break;
        }
    }

    @Override
    public void sample(ColorProcessor cp, ImageProcessor gtp) {
        final int size = cp.getWidth() * cp.getHeight();

        resetCounters();

        ByteProcessor r = cp.getChannel(1, null);
        ByteProcessor g = cp.getChannel(2, null);
        ByteProcessor b = cp.getChannel(3, null);

        for (int i = 0; i < size; i++) {
            double[] hsb = RGBtoHSB.convert(r.get(i), g.get(i), b.get(i));

            if (gtp != null) {
                int x = gtp.get(i);

                incCounters(x);

                set.add(HSBInstance.getInstance(hsb, gtp.get(i)));
            } else {
                set.add(HSBInstance.getInstance(hsb));
            }
        }

        totBg += nBg;
        totExo += nExo;
        totIsl += nIsl;
    }

    @Override
    public void sample(ImageStack imgStack, ImageProcessor gtp) {
        final int size = imgStack.getWidth() * imgStack.getHeight();

        resetCounters();

        float r[], g[], b[];

        if (imgStack.getProcessor(1) instanceof FloatProcessor) {
            r = (float[]) imgStack.getProcessor(1).getPixels();
            g = (float[]) imgStack.getProcessor(2).getPixels();
            b = (float[]) imgStack.getProcessor(3).getPixels();
        } else {
            ColorProcessor cp = (ColorProcessor) imgStack.getProcessor(1);

            r = (float[]) cp.getChannel(1, null).convertToFloatProcessor().getPixels();
            g = (float[]) cp.getChannel(2, null).convertToFloatProcessor().getPixels();
            b = (float[]) cp.getChannel(3, null).convertToFloatProcessor().getPixels();
        }

        for (int i = 0; i < size; i++) {
            double[] hsb = RGBtoHSB.convert(r[i], g[i], b[i]);

            if (gtp != null) {
                int x = gtp.get(i);

                incCounters(x);

                set.add(HSBInstance.getInstance(hsb, gtp.get(i)));
            } else {
                set.add(HSBInstance.getInstance(hsb));
            }
        }

        totBg += nBg;
        totExo += nExo;
        totIsl += nIsl;
    }
}
