/*
 * Static helpers that wrap colour values in four-slot Weka instances matching the H, S, B and
 * class layout; any slot not written stays missing.
 */
package segmentation.wekasampler;

import ZalteTra.GT;

import weka.core.DenseInstance;

public class HSBInstance {

    public static DenseInstance getInstance(float[] hsb) {
        DenseInstance instance = new DenseInstance(4);
        for (int attr = 0; attr < hsb.length; attr++) {
            instance.setValue(attr, hsb[attr]);
        }
        return instance;
    }

    /**
     * The ground-truth pixel value is mapped back to its GT label through the inverse of GT.map
     * and stored as the class at index hsb.length, which is 3 for a three-value array.
     */
    public static DenseInstance getInstance(double[] hsb, int gt) {
        DenseInstance instance = new DenseInstance(4);
        for (int attr = 0; attr < hsb.length; attr++) {
            instance.setValue(attr, hsb[attr]);
        }

        GT gtVal = GT.map.inverseBidiMap().get(gt);
        instance.setValue(hsb.length, gtVal.toInt());

        return instance;
    }

    /**
     * Leaves the class slot missing, for pixels without ground truth.
     */
    public static DenseInstance getInstance(double[] hsb) {
        DenseInstance instance = new DenseInstance(4);
        for (int attr = 0; attr < hsb.length; attr++) {
            instance.setValue(attr, hsb[attr]);
        }

        return instance;
    }
}
