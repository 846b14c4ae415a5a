package charts;

import ZalteTra.ExtTable;
import ZalteTra.Key;
import ZalteTra.Parameters;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;

import util.ImageWriter;

/**
 * Generate a {@link CategoryChart} object to display the mean islet purity for
 * sequential images.
 */
public class PurityChart implements ExampleChart<CategoryChart> {

    // Unicode character for separation between mean and std
    private static String PM = "\u00B1";
    private String title;
    private String xAxisTitle = "";
    private String yAxisTitle;
    private List<Double> yData, error;
    private JPanel panel;
    private JFrame frame;

    /**
     * Get a {@link JFrame} object containing a {@link PurityChart} with mean and
     * std.
     * 
     * @param rt passed {@link ExtTable} object
     * @param yAxisTitle the y axis title
     * @return {@link JFrame} with passed {@link ExtTable} object
     * @throws IOException 
     */
    public JFrame getChart(ExtTable rt, String yAxisTitle) throws IOException {
        this.yAxisTitle = yAxisTitle;

        // Get info from the table
        double mean = rt.getColMean("Purity");
        double std = rt.getColStd("Purity", mean);

        // Load data into chart
        yData = new ArrayList<Double>();
        error = new ArrayList<Double>();
        yData.add(0.0);
        yData.add(mean);
        yData.add(0.0);

        // Need 3 points to place data in the middle
        error.add(0.0);
        error.add(std);
        error.add(0.0);

        // Get the size of the analyzed subset
        int nImages = rt.getCounter();

        // Construct a formatted string for the title
        String format = "Average purity: Mean" + PM + "Std: %f" + PM + "%f ";
        if (nImages == 1) {
            format += "(%d image)";
        } else {
            format += "(%d images)";
        }
        title = String.format(format, mean, std, nImages);

        // Get the chart object
        CategoryChart chart = getChart();

        // Create the output file name for saving
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName()
                .toString();
        ImageWriter.saveChart(chart, fn, "purity");
        
        chart.getStyler().setYAxisTickMarkSpacingHint(100);

        // Check for previously instantiated frame
        if (panel != null) {
            this.frame.remove(this.panel);
        }
        panel = new XChartPanel<CategoryChart>(chart);

        // Set and display the chart
        if (this.frame != null) {
            this.frame.add(this.panel);
            this.frame.repaint();
            this.frame.revalidate();
        } else {
            this.frame = setChartToFrame(panel, "Purity");
        }

        return this.frame;
    }

    /**
     * Required method.
     */
    @Override
    public CategoryChart getChart() {

        List<String> xData = new ArrayList<String>();
        xData.add(" ");
        xData.add(" ");
        xData.add(" ");

        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().title(title)
                .xAxisTitle(xAxisTitle).yAxisTitle(yAxisTitle).build();

        // Customize chart
        chart.getStyler().setPlotContentSize(1.0);
        chart.getStyler().setYAxisMax(1.0);
        chart.getStyler().setMarkerSize(5);

        chart.addSeries("diameters", xData, yData, error);
        chart.getStyler().setLegendVisible(false);

        return chart;
    }

    /**
     * Create a {@link JFrame} to display a {@link JPanel} with the
     * {@link CategoryChart} passed.
     * 
     * @param panel {@link JPanel} with chart
     * @param title the frame title
     * @return {@link JFrame} with the chart
     */
    private JFrame setChartToFrame(JPanel panel, String title) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);

        return frame;
    }
}
