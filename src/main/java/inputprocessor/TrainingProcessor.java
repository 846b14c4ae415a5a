/*
 * Trains the classifier off the event thread. The GT is read first, and the input images are then
 * stacked in the order of its slice labels, so image slice i pairs with GT slice i. Each image may
 * be cut and subsampled to the GT size, then stacked and, unless prenormalized, corrected.
 * HSBInstances samples the images against the GT, and a RandomForest built on the samples is saved
 * with its protocol. done restores the Start button on success or failure.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import imgreader.PatternList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import segmentation.HSBInstances;

import util.ClassifierProtocol;

import weka.classifiers.trees.RandomForest;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Trains a Random Forest on the HSB values of images with ground truth and
 * saves it, with its protocol, at the classifier path.
 */
public class TrainingProcessor extends SwingWorker<Void, Void> {

    /** Sampling steps [px] inside the GT regions and on the background grid. */
    private final int fgInc = 2;
    private final int bgInc = 10;

    private final StartButton startBtn;

    /** @param startBtn the Start button, enabled again at the end */
    public TrainingProcessor(StartButton startBtn) {
        this.startBtn = startBtn;
    }

    @Override
    protected Void doInBackground() throws Exception {
        ImagePlus gt = new GTReader(Parameters.getData(Key.GT_DIR), Parameters.doResize)
                .setCrop(Parameters.crop).getGT();
        // Restores labels 255, 128 and 0 in the shared static map, so sampling uses the standard
        // labels whatever an earlier run left there.
        GT.resetMap();
        IsletPlus img = new ImageReader(Parameters.getData(RunningMode.TRAINING.dirIn()),
                new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR),
                gt.getStack().getSliceLabels(), Parameters.crop).getImg();

        // GT and images are subsampled alike
        StackUtils resizer = Parameters.doResize
                ? new StackUtils(ResizeUtils.getSubsamplingRoi(img, Parameters.subsampling), true, gt.getWidth(), gt.getHeight())
                : null;
        ImageStack stack = img.getStack();
        // Sized as the GT: with resizing the slices are scaled to the GT size, and without it
        // addSlice rejects any image of another size.
        ImageStack rgb = new ImageStack(gt.getWidth(), gt.getHeight());
        List<ImagePlus> normalized = new ArrayList<>();
        IsletNormalizer normalizer = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector());
        for (int i = 1; i <= stack.size(); i++) {
            ImagePlus image = new ImagePlus(stack.getSliceLabel(i), stack.getProcessor(i));
            if (resizer != null)
                image.setProcessor(resizer.resize(image));
            rgb.addSlice(image.getTitle(), image.getProcessor());
            // Prenormalized images go in as read; otherwise each image gets its own corrected
            // float copy, while rgb still keeps the uncorrected slices.
            if (!Parameters.prenormalized)
                normalized.add(normalizer.getNormalized(image));
        }

        HSBInstances hsb = new HSBInstances(null, fgInc, bgInc);
        IsletPlus images = new IsletPlus(img.getTitle(), rgb);
        Instances set = Parameters.prenormalized ? hsb.getInstances(images, gt) : hsb.getInstances(normalized, gt);

        RandomForest forest = new RandomForest();
        forest.buildClassifier(set);
        // Written before the protocol, so a failing protocol write still leaves the classifier
        // file in place.
        SerializationHelper.write(Parameters.getPath(Key.CLASSIFIER_NAME), forest);
        if (Parameters.prenormalized)
            ClassifierProtocol.write(Key.CLASSIFIER_NAME, images, gt);
        else
            ClassifierProtocol.write(Key.CLASSIFIER_NAME, normalized, gt);
        IJ.log("Classifier saved: " + Parameters.getPath(Key.CLASSIFIER_NAME));
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            startBtn.finished(RunningMode.TRAINING);
        } catch (Exception e) {
            startBtn.enable(RunningMode.TRAINING);
            // Failures reach done wrapped by get, so the message of the cause is shown when there
            // is one.
            IJ.error("Training failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
    }
}
