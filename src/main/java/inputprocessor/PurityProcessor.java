/*
 * Runs the purity mode off the event thread. It reads the input images into one stack, leaving out
 * files matching the GT, output and validation patterns. It measures each slice with Purity and
 * adds a row per slice to the table and to the CSV whose name writeHeader returns. Finally, done
 * draws the chart and restores the Start button.
 */
package inputprocessor;

import ZalteTra.ExtTable;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import charts.PurityChart;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import imgreader.PatternList;

import javax.swing.SwingWorker;

import segmentation.Purity;

import util.PurityCSV;

/**
 * Measures the purity of each image of the input folder into the purity CSV
 * and shows their mean in the purity chart.
 */
public class PurityProcessor extends SwingWorker<Void, Void> {

    private final StartButton startBtn;
    /**
     * Filled in the background and read in done only after get has returned, so the chart sees
     * every row.
     */
    private final ExtTable table = new ExtTable();

    /** @param startBtn the Start button, enabled again at the end */
    public PurityProcessor(StartButton startBtn) {
        this.startBtn = startBtn;
    }

    @Override
    protected Void doInBackground() throws Exception {
        IsletPlus img = new ImageReader(Parameters.getData(RunningMode.PURITY.dirIn()),
                new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR), Parameters.crop).getImg();
        String fn = PurityCSV.writeHeader();
        ImageStack stack = img.getStack();
        for (int i = 1; i <= stack.size(); i++) {
            String label = stack.getSliceLabel(i);
            Purity purity = new Purity(new ImagePlus(label, stack.getProcessor(i)));
            table.incrementCounter();
            table.addLabel(label);
            table.addValue("Purity", purity.getPurity());
            PurityCSV.saveData(label, table, fn);
        }
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            new PurityChart().getChart(table, "Purity");
            startBtn.finished(RunningMode.PURITY);
        } catch (Exception e) {
            startBtn.enable(RunningMode.PURITY);
            // get wraps a failure of doInBackground in an ExecutionException, so the cause carries
            // the real message; the cause is absent only for other exceptions.
            IJ.error("Purity failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
    }
}
