package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletsTable;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the islets of a segmented image (islets 255 on 0), measures them and
 * outlines those above the threshold diameter.
 */
public class RoiGetter {

    private final Overlay overlay;
    private final double thrDiam;
    private final List<Roi> islets = new ArrayList<>();

    /**
     * @param overlay overlay that gets the islet outlines
     * @param thrDiam smallest diameter [µm] of an islet
     */
    public RoiGetter(Overlay overlay, double thrDiam) {
        this.overlay = overlay;
        this.thrDiam = thrDiam;
    }

    /**
     * @param segmented calibrated binary image
     * @param slice     stack position of the outlines
     * @return one row per islet above the threshold, labelled with the image title
     */
    public IsletsTable getIsletTable(ImagePlus segmented, int slice) {
        IsletsTable rt = new IsletsTable();
        List<Roi> rois = new ArrayList<>();
        ImageProcessor ip = segmented.getProcessor();
        ip.setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
        ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_NONE,
                Measurements.AREA | Measurements.ELLIPSE | Measurements.LABELS, rt, 0, Double.POSITIVE_INFINITY) {
            @Override
            protected void saveResults(ImageStatistics stats, Roi roi) {
                super.saveResults(stats, roi);
                rois.add((Roi) roi.clone()); // the analyzer reuses the outline arrays
            }
        };
        analyzer.analyze(segmented, ip);
        ip.resetThreshold();

        islets.clear();
        for (int row = rt.size() - 1; row >= 0; row--) {
            // not rt.getDiam: it writes the Diam column before the table has made its bins
            if (Math.sqrt(rt.getValue("Area", row) / Math.PI) * 2 > thrDiam) {
                Roi roi = rois.get(row);
                roi.setPosition(slice);
                roi.setStrokeColor(Color.GREEN);
                islets.add(0, roi);
            } else
                rt.deleteRow(row); // particles under the threshold are no islets
        }
        islets.forEach(overlay::add);
        return rt;
    }

    /** @return the islets above the threshold of the last table, islet and background labels of GT */
    public ImageProcessor getFilteredImage(ImagePlus segmented) {
        ByteProcessor bp = new ByteProcessor(segmented.getWidth(), segmented.getHeight());
        bp.setValue(GT.map.get(GT.BG));
        bp.fill();
        bp.setValue(GT.map.get(GT.ISL));
        for (Roi roi : islets)
            bp.fill(roi);
        return bp;
    }
}
