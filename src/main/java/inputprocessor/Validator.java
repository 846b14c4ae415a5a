/*
 * Compares a segmented image stack with a ground-truth stack pixel by pixel and reports how well
 * they agree. For each slice, getComparisonImage labels every pixel as a true or false positive or
 * negative for the islet class, paints it in one of four caller-supplied colours, and fills the
 * shared tp/tn/fp/fn counters. evalStats then turns those counters into ratio fields, and csvData
 * packs them into one CSV row. The counters and ratios are overwritten for every slice, so these
 * three calls must run in that order within each slice.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.Key;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

import util.ImageWriter;
import util.ResultWriter;

public class Validator {

    private ImagePlus gt;
    private ImagePlus segmented;
    /**
     * Both maps start as copies of GT.map and are read backwards with getKey, turning a pixel
     * value into its class. Only gtMap can be altered, for binary ground truth.
     */
    private BidiMap<GT, Integer> gtMap = new DualHashBidiMap<>();
    private BidiMap<GT, Integer> segMap = new DualHashBidiMap<>();
    /**
     * Pixel counts for the most recent slice only; getComparisonImage zeroes and refills them.
     */
    private int tp;
    private int tn;
    private int fp;
    private int fn;
    /**
     * RGB triples handed to ColorProcessor.putPixel, one per outcome.
     */
    private int[] tpCol;
    private int[] tnCol;
    private int[] fpCol;
    private int[] fnCol;
    private double sens;
    private double spec;
    private double acc;
    private double balAcc;
    private double prec;
    private double aseg;
    private double agt;
    private double ria;
    private double absErr;
    private double relErr;

    private String csvFilename;
    String[] csvHeader = { "Image",  "ZalteTra Version", "Classifier", "FP", "TP",
            "FN", "TN", "Sens", "Spec", "Acc", "BallAcc", "Prec", "AS", "GT",
            "RIA", "RE" };
    String classifier;

    private void saveMap(String title, ColorProcessor cp) {
        ImagePlus img = new ImagePlus(title, cp);
        ImageWriter.saveImage(img, Key.VALIDATION_DIR, "val");
    }

    public Validator(ImagePlus gt, ImagePlus segmented, String classifier,
            int[] tp, int[] tn, int[] fp, int[] fn) {
        this.classifier = classifier;

        tpCol = tp;
        tnCol = tn;
        fpCol = fp;
        fnCol = fn;

        String filename = "validation_" + classifier;

        // The returned name is where later csvWrite calls append their rows.
        csvFilename = ResultWriter
                .csvHeader(Arrays.asList(csvHeader), RunningMode.VALIDATION,
                        filename);
        if (segmented == null) {
            IJ.log("segmented null");
        } else {
            IJ.log("segmented OK");
        }

        if (gt == null) {
            IJ.log("gt null");
        } else {
            IJ.log("gt OK");
        }

        this.gt = gt;
        this.segmented = segmented;

        // GT.map is reset before copying, so both lookups begin from the same mapping.
        GT.resetMap();
        gtMap.putAll(GT.map);
        segMap.putAll(GT.map);
        // binary ground truth: label 1 marks islets and there is no exocrine class
        ImageStatistics stats = gt.getStatistics();
        if (stats.max == 1) {
            gtMap.remove(GT.EXO);
            // A BidiMap keeps values unique, so binding ISL to 1 also drops any other class that
            // was bound to 1.
            gtMap.put(GT.ISL, 1);
        }
    }

    /**
     * The loop runs over ip's size but writes into an image sized from gt, so both processors must
     * have the same dimensions.
     */
    private ColorProcessor getComparisonImage(ImageProcessor ip,
            ImageProcessor gt) {
        ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());

        tp = 0;
        tn = 0;
        fp = 0;
        fn = 0;
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                // Pixel values with no entry in the map give null, which falls into the non-islet
                // branches.
                GT lip = segMap.getKey(ip.get(i, j));
                GT lgt = gtMap.getKey(gt.get(i, j));
                // Only the islet class counts as positive. An exocrine pixel in both images is
                // therefore a true negative, and an islet pixel segmented as exocrine is a false
                // negative.
                if (lgt == GT.ISL) {
                    if (lip == GT.ISL) {
                        r.putPixel(i, j, tpCol);
                        tp++;
                    } else {
                        r.putPixel(i, j, fnCol);
                        fn++;
                    }
                } else if (lip == GT.ISL) {
                    r.putPixel(i, j, fpCol);
                    fp++;
                } else {
                    r.putPixel(i, j, tnCol);
                    tn++;
                }
            }
        }
        return r;
    }

    /**
     * One NotNull per header column, so a row with a null cell is rejected when it is written.
     */
    private CellProcessor[] cellProcessors() {
        final List<String> header = Arrays.asList(csvHeader);

        final CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i = 0; i < processor.length; i++) {
            processor[i] = new NotNull();
        }
        return processor;
    }

    /**
     * Values are added in the same order as csvHeader; changing one requires changing the other.
     */
    private List<Object> csvData(String title) {

        final List<Object> list = new ArrayList<>();
        list.add(title);
        list.add(StrDefs.VERSION);
        list.add(classifier);
        list.add(fp);
        list.add(tp);
        list.add(fn);
        list.add(tn);
        list.add(sens);
        list.add(spec);
        list.add(acc);
        list.add(balAcc);
        list.add(prec);
        list.add(aseg);
        list.add(agt);
        // aseg / agt equals (tp+fp)/(tp+fn), the same ratio held in ria.
        list.add(aseg / agt);
        list.add(relErr);
        return list;
    }

    /**
     * Example: tp=80, fn=20, fp=10, tn=890 gives sens 0.8, spec 890/900≈0.989, acc 0.97,
     * balAcc≈0.894, prec≈0.889, aseg 90, agt 100, ria 0.9 and relErr 0.1. If a slice has no
     * ground-truth islet pixels, tp+fn is 0 and these double ratios become NaN or Infinity instead
     * of throwing an exception.
     */
    void evalStats() {
        sens = ((double)tp)/(tp+fn);
        spec = ((double)tn)/(fp+tn);
        acc =  ((double)tp+tn)/(tp+tn+fp+fn);
        balAcc = (sens+spec)/2;
        aseg = tp+fp;
        agt = tp+fn;
        prec = ((double) tp)/(tp+fp);
        ria = ((double) tp+fp)/(tp+fn);
        absErr = Math.abs(((double) (fp-fn)) / (tp+fn));
        relErr = Math.abs(((double) (tp+fp) - (tp+fn))) / (tp+fn) ;

    }

    /**
     * The slice count comes from segmented, so gt must have at least as many slices. Each slice's
     * map is saved to disk, and one CSV row is written before the next slice overwrites the
     * counters.
     */
    public ImagePlus getValidationImage(){
        final int nSlices = segmented.getStack().getSize();
        final ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
        final ImageStack sSeg = segmented.getStack();
        final ImageStack sGT = gt.getStack();

        String filename = "validation_" + classifier;
        // The header is written again under the same name, and rows from this call go to the
        // returned file.
        csvFilename = ResultWriter.csvHeader(Arrays.asList(csvHeader),
                RunningMode.VALIDATION, filename);


        for ( int i = 0; i < nSlices; i++ ) {
            ImageProcessor ipGT = sGT.getProcessor(i+1);
            ImageProcessor ipSeg = sSeg.getProcessor(i+1);
            ColorProcessor cp = getComparisonImage(ipSeg, ipGT);
            String title = sSeg.getSliceLabel(i+1);
            stack.addSlice(title, cp);
            saveMap(title, cp);
            evalStats();
            ResultWriter.csvWrite(cellProcessors(),
                    csvData(title),
                    RunningMode.VALIDATION, csvFilename);
        }
        return  new ImagePlus(segmented.getTitle(), stack);
    }

    /**
     * Runs the same per-slice comparison without saving images or CSV rows. It keeps only each
     * slice label and its aseg/agt ratio, one table row per slice.
     */
    public ResultsTable getValidationTable() {
        ResultsTable rt = new ResultsTable();
        final int nSlices = segmented.getStack().getSize();
        final ImageStack sSeg = segmented.getStack();
        final ImageStack sGT = gt.getStack();
        for ( int i = 0; i < nSlices; i++ ) {
            ImageProcessor ipGT = sGT.getProcessor(i+1);
            ImageProcessor ipSeg = sSeg.getProcessor(i+1);
            getComparisonImage(ipSeg, ipGT);
            String title = sSeg.getSliceLabel(i+1);
            evalStats();
            rt.incrementCounter();
            rt.addValue("Image", title);
            rt.addValue("RIA", aseg/agt);
        }
        return rt;
    }
}
