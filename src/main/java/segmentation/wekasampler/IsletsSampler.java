/*
 * Draws a class-balanced training sample from one image and its ground truth into the inherited
 * set, favouring islet and exocrine pixels and the background near them. Each sample call first
 * builds a foreground mask of ISL and EXO pixels and takes every fgInc-th foreground pixel. It
 * then samples, at the same step, a band along the mask edge found by repeated erosion, and
 * finally a sparser grid every bgInc pixels over the rest of the image. Per-image counts nIsl,
 * nExo and nBg are added to the running totals at the end of each call.
 */
package segmentation.wekasampler;

import ZalteTra.GT;

import ij.ImageStack;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import segmentation.RGBtoHSB;

import weka.core.Instance;

public class IsletsSampler extends Sampler {

    /**
     * Sets the band width together with fgInc: erode() runs nDilations * fgInc times, for example
     * 5 * 2 = 10 passes.
     */
    final int nDilations;

    final int b2fRatio;
    /**
     * Grid step for the foreground and edge-band passes, while bgInc is the step of the sparse
     * background grid. Both need to be positive for the loops to advance.
     */
    final int fgInc;
    final int bgInc;

    /**
     * Channel and ground-truth processors of the current image. sample(ImageStack) sets them and
     * getHSBinstance reads them, so that helper only works after they are assigned.
     */
    ImageProcessor r, g, b, gt;

    public IsletsSampler(int size, int nSlices, int fgInc, int bgInc) {
        super(size, nSlices);
        this.nDilations = 5;
        this.b2fRatio = 5;
        this.fgInc = fgInc;
        this.bgInc = bgInc;
    }

    /**
     * Marks with 255 each pixel whose ground-truth value maps to GT.ISL or GT.EXO; every other
     * pixel keeps its prior value, which is 0 in a new ByteProcessor. Pixels are addressed by
     * linear index, so map and gtp must have the same dimensions.
     */
    private void setFgMap(ImageProcessor map, ImageProcessor gtp) {
        int w = gtp.getWidth();
        int h = gtp.getHeight();
        int size = w * h;

        IntStream.range(0, size)
                .filter(i -> {
                    GT gtVal = GT.map.inverseBidiMap().get(gtp.get(i));
                    if (gtVal == GT.ISL || gtVal == GT.EXO) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .forEach(i -> {
                    map.set(i, 255);
                });
    }

    /**
     * i is the x coordinate and j the y coordinate; colour is read as floats, and the label comes
     * from the ground truth at the same point.
     */
    private Instance getHSBinstance(int i, int j) {
        double[] hsb = RGBtoHSB.convert(r.getf(i, j), g.getf(i, j), b.getf(i, j));
        return HSBInstance.getInstance(hsb, gt.get(i, j));
    }

    @Override
    public void sample(ImageStack stack, ImageProcessor gt) {
        int w = stack.getWidth();
        int h = stack.getHeight();
        int size = w * h;

        ImageProcessor fgMap = new ByteProcessor(w, h);

        resetCounters();

        this.r = stack.getProcessor(1);
        this.g = stack.getProcessor(2);
        this.b = stack.getProcessor(3);
        this.gt = gt;

        setFgMap(fgMap, gt);

        // Dense grid over the whole image: only ISL and EXO points are counted and kept here, and
        // background is left to the later passes.
        for (int i = 0; i < w; i += fgInc) {
            for (int j = 0; j < h; j += fgInc) {

                if (gt != null) {
                    int x = gt.get(i, j);

                    GT gtVal = GT.map.inverseBidiMap().get(x);
                    switch (gtVal) {
                        case ISL:
                            nIsl++;
                            break;
                        case EXO:
                            nExo++;
                            break;
                        default:
                            break;
                    }

                    switch (gtVal) {
                        case ISL:
                        case EXO:
                            set.add(getHSBinstance(i, j));
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        // The copy keeps the original mask. XOR of the eroded map with it leaves only the pixels
        // the erosions changed, a band up to nDilations * fgInc pixels wide along the foreground
        // edge.
        ImageProcessor fgBackup = fgMap.duplicate();
        for (int i = 0; i < nDilations * fgInc; i++) {
            fgMap.erode();
        }
        fgMap.copyBits(fgBackup, 0, 0, Blitter.XOR);

        // Every band point is counted in nBg, while the stored class still comes from the ground
        // truth at that point.
        for (int i = 0; i < w; i += fgInc) {
            for (int j = 0; j < h; j += fgInc) {
                if (fgMap.get(i, j) > 0) {
                    nBg++;
                    set.add(getHSBinstance(i, j));
                }
            }
        }

        // For 8-bit images ADD saturates at 255, so fgMap becomes nonzero over the foreground and
        // the band together.
        fgMap.copyBits(fgBackup, 0, 0, Blitter.ADD);

        int bgRem = size - nBg - nIsl - nExo;

        // Center the regular background grid within the image
        int xOffset = (int) Math.floor((w - ((w / bgInc) * bgInc)) / 2);
        int yOffset = (int) Math.floor((h - ((h / bgInc) * bgInc)) / 2);

        for (int i = xOffset; i < w; i += bgInc) {
            for (int j = yOffset; j < h; j += bgInc) {
                // Only pixels that are zero in the combined mask, that is, away from both the
                // foreground and the band.
                if (fgMap.get(i, j) == 0) {
                    nBg++;
                    set.add(getHSBinstance(i, j));
                }
            }
        }

        totIsl += nIsl;
        totBg += nBg;
        totExo += nExo;
    }

    @Override
    public void sample(ColorProcessor cp, ImageProcessor gt) {
        int w = cp.getWidth();
        int h = cp.getHeight();
        int size = w * h;

        ImageProcessor fgMap = new ByteProcessor(w, h);

        resetCounters();

        ImageProcessor r = cp.getChannel(1, null);
        ImageProcessor g = cp.getChannel(2, null);
        ImageProcessor b = cp.getChannel(3, null);

        setFgMap(fgMap, gt);

        for (int i = 0; i < w; i += fgInc) {
            for (int j = 0; j < h; j += fgInc) {

                if (gt != null) {
                    int x = gt.get(i, j);
                    GT gtVal = GT.map.inverseBidiMap().get(x);
                    switch (gtVal) {
                        case ISL:
                            nIsl++;
                            break;
                        case EXO:
                            nExo++;
                            break;
                        default:
                            break;
                    }

                    switch (gtVal) {
                        case ISL:
                        case EXO:
                            double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                            set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        ImageProcessor fgBackup = fgMap.duplicate();
        for (int i = 0; i < nDilations * fgInc; i++) {
            fgMap.erode();
        }
        fgMap.copyBits(fgBackup, 0, 0, Blitter.XOR);

        for (int i = 0; i < w; i += fgInc) {
            for (int j = 0; j < h; j += fgInc) {
                if (fgMap.get(i, j) > 0) {
                    nBg++;
                    double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                    set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                }
            }
        }

        fgMap.copyBits(fgBackup, 0, 0, Blitter.ADD);

        int bgRem = size - nBg - nIsl - nExo;

        // Center the regular background grid within the image
        int xOffset = (int) Math.floor((w - ((w / bgInc) * bgInc)) / 2);
        int yOffset = (int) Math.floor((h - ((h / bgInc) * bgInc)) / 2);

        for (int i = xOffset; i < w; i += bgInc) {
            for (int j = yOffset; j < h; j += bgInc) {
                if (fgMap.get(i, j) == 0) {
                    nBg++;
                    double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                    set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                }
            }
        }

        totIsl += nIsl;
        totBg += nBg;
        totExo += nExo;
    }
}
