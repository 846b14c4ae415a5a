package charts;

import ZalteTra.ExtTable;
import ZalteTra.ImageTable;
import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;

import util.ImageWriter;

/**
 * Generates different types of {@link CategoryChart} objects to display
 * histogram data for accepted/excluded islets and mean/std data for sequential
 * images.
 */
public class HistogramChart implements ExampleChart<CategoryChart> {

    private List<Double> values;
    private List<Double> std;
    private int nImages;
    private double thr;
    private String title;
    private String yAxisTitle;

    /**
     * Constants for controlling the strings in IE sum and average.
     */
    private enum Separator {
        COLON(":"),
        NOSEP("");

        private final String separator;

        private Separator(String sep) {
            this.separator = sep;
        }

        @Override
        public String toString() {
            return this.separator;
        }
    }

    /**
     * Constants for controlling text and column selection in {@link ExtTable}.
     */
    private enum ShapeSelector {
        PROLATE("(prolate)", ImageTable.IEQ_PROLATE_TOT),
        SPHERE("(sphere)", ImageTable.IEQ_SPHERE_TOT);

        private final String text;
        private final String colSelector;

        private ShapeSelector(String label, String col) {
            this.text = label;
            this.colSelector = col;
        }

        @Override
        public String toString() {
            return this.text;
        }

        public String colSel() {
            return this.colSelector;
        }
    }

    // Unicode character for separation between mean and std
    private static String PM = "\u00B1";

    /**
     * Create empty HistogramChart object.
     */
    public HistogramChart() {

    }

    /**
     * Create a HistogramChart object from the mean histogram values.
     * 
     * @param nImages The number of analyzed images.
     * @param thr A threshold diameter for the smallest islets.
     */
    public HistogramChart(int nImages, double thr) {

        this.nImages = nImages;
        this.thr = thr;
        this.title = "Histogram of Islet diameters";

    }

    /**
     * Create a new {@code CategoryChart} object from an {@code IntStream}.
     * 
     * @param hRic {@code IntStream} of histogram values.
     * @param title The title to display.
     * @param yAxisTitle The y axis title to display.
     * @return {@code CategoryChart} finished chart object.
     */
    public CategoryChart getHistogram(IntStream hRic, String title,
            String yAxisTitle) {

        this.title = title;
        this.values = hRic.asDoubleStream().boxed()
                .collect(Collectors.toCollection(ArrayList::new));
        this.yAxisTitle = yAxisTitle;

        return getChart();
    }

    /**
     * Create a new {@code CategoryChart} object from histogram values, standard
     * deviations and a title.
     * 
     * @param values {@link List} of {@code Double} histogram values.
     * @param std {@link List} of {@code Double} standard deviations.
     * @param title The title to display.
     * @param yAxisTitle The y axis title to display.
     * @return {@code CategoryChart} finished chart object.
     */
    private CategoryChart getHistogram(List<Double> values, List<Double> std,
            String title, String yAxisTitle) {

        this.title = title;
        this.values = values;
        this.std = std;
        this.yAxisTitle = yAxisTitle;

        return getChart();

    }

    /**
     * Format a {@link String} with sum of IE for shape.
     *
     * @param rt The analyzed {@link ExtTable} object.
     * @param selector The {@link ShapeSelector} for either prolate or sphere.
     * @param separator The {@link Separator} appended after the shape.
     * @return {@link String} with IE sum and shape enclosed in parentheses,
     *         followed by the separator.
     */
    private String ieSumFormatter(ExtTable rt, ShapeSelector selector,
            Separator separator) {
        double sum = rt.getColSum(selector.colSel());
        String format = (sum < 1) ? " %.1f IE " : " %.0f IE ";
        return String.format(format + selector.toString() + separator.toString(),
                sum);
    }

    /**
     * Format a {@link String} with the IE of the last table row for shape.
     * Must always adjoin previous label.
     *
     * @param rt The analyzed {@link ExtTable} object.
     * @param selector The {@link ShapeSelector} for either prolate or sphere.
     * @param separator The {@link Separator} appended after the shape.
     * @return {@link String} with IE value and shape enclosed in parentheses,
     *         followed by the separator.
     */
    private String ieFormatter(ExtTable rt, ShapeSelector selector,
            Separator separator) {

        double value = rt.getLastValue(selector.colSel());
        String format = (value < 1) ? " %.1f IE " : " %.0f IE ";
        return String.format(format + selector.toString() + separator.toString(),
                value);
    }

    /**
     * Display and save a histogram of the passed table.
     * 
     * @param rt An {@link ImageTable} objects with data.
     * @param yAxisTitle The y axis title.
     * @param filename The suffix for the saved file name.
     * @return {@link BufferedImage} of the chart.
     * @throws IOException 
     */
    public BufferedImage getHistogramBuffered(ImageTable rt,
            String yAxisTitle, String filename) throws IOException {

        String title = String.format("%s: %d islets,",
                rt.getLabel(rt.size() - 1), rt.getNIslets())
                + ieFormatter(rt, ShapeSelector.PROLATE, Separator.COLON)
                + ieFormatter(rt, ShapeSelector.SPHERE, Separator.NOSEP);

        // Get the CategoryChart
        CategoryChart chart = getHistogram(rt.getHistogram(), title, yAxisTitle);
        
        chart.getStyler().setYAxisTickMarkSpacingHint(100);

        // Create the output file name for saving
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName()
                .toString();
        // Create the filename for the saved images
        fn = fn + "_" + filename;
        ImageWriter.saveChart(chart, fn, "histogram");

        return BitmapEncoder.getBufferedImage(chart);

    }

    /**
     * Create a {@link JPanel} object from the passed {@link ImageTable} and save
     * the main histogram.
     * 
     * @param rt {@link ImageTable} object with valid data.
     * @return {@link JPanel} with XChart plot.
     */
    public JPanel getPanelStats(ImageTable rt) {
        String yAxisTitle;
        String t1;

        // Frequency axis label for summed histogram
        int nValid = rt.getNValid();
        if (nImages > 1) {
            // When more than one image is passed
            t1 = String.format("Sum (%d of %d images):", nValid, nImages);
            yAxisTitle = String.format("Frequency (%d of %d images)", nValid,
                    nImages);
        } else {
            // When a single image is passed
            t1 = String.format("%d of 1 image:", nValid);
            yAxisTitle = String.format("Frequency (%d of 1 image)", nValid);
        }

        String t2 = String.format(" %.0f islets,",
                rt.getColSum(ImageTable.RT_ISLET_NO))
                // Sum IEQ for prolate spheroids
                + ieSumFormatter(rt, ShapeSelector.PROLATE, Separator.COLON)
                // Sum IEQ for spheres
                + ieSumFormatter(rt, ShapeSelector.SPHERE, Separator.NOSEP);

        String title = t1 + t2;

        // Save a summed histogram
        CategoryChart chart = getHistogram(rt.getSumHistogram(), title,
                yAxisTitle);
        
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        
        // Create the output file name for saving
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName()
                .toString();
        try {
            ImageWriter.saveChart(chart, fn, "histogram");
        } catch (IOException e) {
            IJ.error("Histogram not saved");
        }

        return new XChartPanel<CategoryChart>(chart);
    }

    /**
     * Create a {@link JPanel} object from the passed {@link ImageTable} and save
     * the mean/std histogram.
     * 
     * @param rt {@link ImageTable} object with valid data.
     * @return {@link JPanel} with XChart plot.
     */
    public JPanel getPanel(ImageTable rt) {
        String t1, t2;

        int nValid = rt.getNValid();
        if (nValid > 1) {
            // For multiple passed images
            t1 = String.format("Mean" + PM + "SD (%d of %d images): ", nValid,
                    nImages);
            t2 = String.format("%.0f" + PM + "%.0f islets, ",
                    rt.getColMean(ImageTable.RT_ISLET_NO),
                    rt.getColStd(ImageTable.RT_ISLET_NO))
                    + String.format("%.0f" + PM + "%.0f IE (prolate), ",
                            rt.getColMean(ImageTable.IEQ_PROLATE_TOT),
                            rt.getColStd(ImageTable.IEQ_PROLATE_TOT))
                    + String.format("%.0f" + PM + "%.0f IE (sphere)",
                            rt.getColMean(ImageTable.IEQ_SPHERE_TOT),
                            rt.getColStd(ImageTable.IEQ_SPHERE_TOT));
        } else {
            // For a single passed image
            if (nImages > 1) {
                t1 = String.format("Num islets (%d of %d images):", nValid,
                        nImages);
            } else {
                t1 = String.format("Num islets (%d of 1 image):", nValid);
            }
            t2 = String.format(" %.0f islets,",
                    rt.getColMean(ImageTable.RT_ISLET_NO))
                    // Sum IEQ for prolate spheroids
                    + ieSumFormatter(rt, ShapeSelector.PROLATE, Separator.COLON)
                    // Sum IEQ for spheres
                    + ieSumFormatter(rt, ShapeSelector.SPHERE, Separator.NOSEP);
        }

        String title = t1 + t2;

        String yAxisTitle;
        // Y axis labels depend whether multiple or single images are passed
        if (nValid >= 1 && nImages > 1) {
            yAxisTitle = String.format("Mean frequency (%d of %d images)",
                    nValid, nImages);
        } else {
            yAxisTitle = String.format("Mean frequency (%d of 1 image)", nValid);
        }

        // Put mean and std into different Lists
        List<Double> mean = rt.getRicordiMean();
        List<Double> std = rt.getRicordiStd(mean);

        // Save a histogram with error bars
        CategoryChart chart = getHistogram(mean, std, title, yAxisTitle);
        
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        
        // Create the output file name for saving
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName()
                .toString();
        try {
            ImageWriter.saveChart(chart, fn, "mean-std");
        } catch (IOException e) {
            IJ.error("Mean-std chart not saved");
        }

        return new XChartPanel<CategoryChart>(chart);
    }

    /**
     * Check for the presence of existing {@link Path} and delete.
     * 
     * @param name {@link String} for the new file name.
     */
    private static void staleFileCheck(String name) {
        Path path = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), name);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.delete(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rename the histogram file to exclude invalid data.
     * 
     * @param filename {@link String} with new table suffix.
     */
    public static void setInvalid(String filename) {
        // Get parent directory name
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS))
                .getFileName().toString() + "_";
        String old = prefix + filename + "_histogram.png";
        String newName = prefix + filename + "_histogram_excl.png";
        staleFileCheck(newName);
        renameFile(old, newName);
    }

    /**
     * Rename the histogram file to include valid data.
     * 
     * @param filename {@link String} with new table suffix.
     */
    public static void setValid(String filename) {
        // Get parent directory name
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS))
                .getFileName().toString() + "_";
        String old = prefix + filename + "_histogram_excl.png";
        String newName = prefix + filename + "_histogram.png";
        staleFileCheck(newName);
        renameFile(old, newName);
    }

    /**
     * Convenience method for renaming files.
     * 
     * @param old {@link String} with old file name.
     * @param newName {@link String} with new file name.
     */
    private static void renameFile(String old, String newName) {
        Path oldName = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), old);
        try {
            Files.move(oldName, oldName.resolveSibling(newName));
        } catch (IOException e) {
            IJ.error("Could not rename file");
        }
    }

    @Override
    public CategoryChart getChart() {

        List<String> xData = Parameters.ricBins;
        List<Double> yData = new ArrayList<>();

        for (Double d : values) {
            yData.add(d);
        }

        // Round the threshold for X axis labels
        String thrs = new DecimalFormat("0.0",
                DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(thr);
        String xTitle = "Islet Diameter Range [\u00B5m] (islet size > " + thrs
                + " " + '\u00B5' + "m)";

        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().title(title)
                .xAxisTitle(xTitle).yAxisTitle(yAxisTitle).build();

        chart.getStyler().setPlotContentSize(1.0);

        if (std != null) {
            List<Double> error = new ArrayList<>();
            for (Double d : std) {
                error.add(d);
            }
            chart.addSeries("diameters", xData, yData, error);
        } else {
            chart.addSeries("diameter", xData, yData);
        }

        chart.getStyler().setXAxisLabelRotation(45);
        chart.getStyler().setLegendVisible(false);

        return chart;
    }

}
