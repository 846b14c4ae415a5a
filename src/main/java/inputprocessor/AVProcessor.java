/*
 * Segments islets in every slice of an image stack and either scores the result against
 * ground-truth masks (validation) or measures the islets and charts their size histograms
 * (analysis). A public constructor sets up calibration, islet parameters and the results table;
 * run() then loads the images unless Parameters.test is set, decides whether a Weka classifier is
 * needed, and starts an AVWorker on a SwingWorker thread. The worker handles the slices in order
 * and fills outputRT, CSV files and per-slice histogram images, and its done() builds the summary
 * chart frames and resets the start button. handleImageToggle later flips one slice's validity and
 * rebuilds the Ricordi CSV and both chart panels. The private constructor, reached through
 * testAnalysis and testValidation, takes an image that is already loaded, so run() skips reading.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.ImageTable;
import ZalteTra.IsletParameters;
import ZalteTra.IsletPlus;
import ZalteTra.IsletsTable;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import charts.HistogramChart;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imgreader.PatternList;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import segmentation.EdgeDetector;
import segmentation.GCSegmenter;
import segmentation.WekaHandler;

import util.ImageWriter;
import util.IsletCSV;
import util.RGB2Img;
import util.RicordiCSV;

import weka.classifiers.AbstractClassifier;

/**
 * Holds the state that run(), the worker and later click handling share: the image, ground truth,
 * slice labels, the accumulated outputRT and the chart frames.
 */
public class AVProcessor {

    /**
     * Ground-truth stack; run() reads it in VALIDATION mode, testValidation passes it in, and in
     * analysis it stays null.
     */
    private ImagePlus gt;
    /**
     * Assigned only in the VALIDATION branch of doInBackground, to the stack of filtered slices;
     * the loop there declares a local with the same name that hides this field.
     */
    private ImagePlus segmented;
    /**
     * Set by Validator in the worker; getValidationMap returns it after waiting for the worker to
     * finish.
     */
    private ImagePlus validation;
    /**
     * Unless Parameters.test is set, run() replaces this with the stack returned by ImageReader.
     */
    public IsletPlus img;
    private ImagePlus histImgs;

    /**
     * Loaded through ClassifierLoader when the classifier is used; its file name also labels the
     * Validator output.
     */
    private String classifierPath;

    /**
     * Decides which reader is used, whether CSV files are written and which final step the worker
     * takes.
     */
    private final RunningMode mode;
    /**
     * Starts from the global flag but is forced to false for any image that is not RGB.
     */
    private boolean      useClassifier  = Parameters.useClassifier;
    /**
     * Passed to GCSegmenter in the order data, Potts, edge; run() logs all three before it starts.
     */
    private float        gcDataWeight   = 0.5f;
    private float        gcPottsWeight  = 100f;
    private float        gcEdgeWeight   =  40f;

    /**
     * The worker rebuilds this from the current Parameters; its getSumHistogram supplies histTot.
     */
    private IsletParameters islParams;
    /**
     * Micrometre calibration built by setCalibration; the worker applies its own copy to every
     * segmented slice.
     */
    private Calibration     cal;

    /**
     * Copied from img before the worker starts; the worker's output stack is sized from width and
     * height.
     */
    private int nSlices;
    private int width;
    private int height;

    /** Classifier for islet segmentation. */
    private AbstractClassifier classifier;
    /**
     * Set in run() only when images come from the reader; handleImageToggle indexes it by slice,
     * so it must be set before any toggle.
     */
    private String[] sliceLabels;

    /**
     * Null until run() starts it, so getValidationMap and getHistogramData must be called after
     * run().
     */
    private AVWorker worker;

    /**
     * Stays null when an analysis counts no islets; done() treats null as "no islets found".
     */
    private int[] histTot;
    /**
     * The panels and frames are created in done(); handleImageToggle swaps the panels inside these
     * frames, so it needs done() to have run.
     */
    private JPanel hPanel;
    private JPanel statPanel;
    private JFrame hFrame = null;
    private JFrame statFrame = null;

    /**
     * Callbacks check startBtnString for null before touching startBtn; the private constructor
     * leaves both unset.
     */
    private StartButton startBtn;
    private String      startBtnString;

    /**
     * Gets one table per slice that has at least one islet, in slice order, so a row index is not
     * a slice index.
     */
    private ImageTable outputRT = new ImageTable();
 
 
    /**
     * Both file names are set only in ANALYSIS mode, by writing the CSV headers.
     */
    private String ricFilename;
    private String islFilename;

    /**
     * @param startBtn  a reference to the "Start" button. The button is enabled
     *                  after processing.
     */
    public AVProcessor(StartButton startBtn) {
        // With no mode given, the processor runs a validation.
        this(RunningMode.VALIDATION, startBtn);
    }

    /**
     * @param mode  running mode (either validation or analysis)
     * @param startBtn  a reference to the "Start" button. The button is enabled
     *                  after processing.
     */
    public AVProcessor(RunningMode mode, StartButton startBtn) {
        this.mode = mode;
        this.startBtn = startBtn;
        // Later code only checks whether this string is null.
        this.startBtnString = mode.startStr();
        classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
        // Pixel size comes from the global pixel width divided by the optical magnification.
        cal = this.setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        islParams = new IsletParameters(cal, Parameters.thrDiam,
                                        Parameters.ricordiNBins);
        // Must follow the mode assignment, because initRT writes the CSV headers only in ANALYSIS
        // mode.
        initRT();
    }

    /**
     * Initialize results table.
     */
    private void initRT() {
        // Reuses ImageJ's shared results table when it exists, otherwise installs a new one, and
        // resets its headings either way.
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null)
            rt = new ResultsTable();
        rt.setDefaultHeadings();
        Analyzer.setResultsTable(rt);
        if (mode == RunningMode.ANALYSIS) {
            // The returned names are where the worker later appends per-slice histogram and islet
            // rows.
            ricFilename = RicordiCSV.writeHeader();
            islFilename = IsletCSV.writeHeader();
        }

    }

    private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt,
                        String classifierPath)
    {
        // Checked first, because setSegmentationParam reads the image's processor.
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");

        // Besides this object's flag, this also overwrites the global Parameters.useClassifier and
        // Parameters.useGC.
        setSegmentationParam(img);
        // PURITY mode and non-RGB images never use the classifier.
        if (mode == RunningMode.PURITY|| img.getType()!= ImagePlus.COLOR_RGB)
            this.useClassifier = false;

        GT.resetMap();

        this.mode = mode;
        this.gt = gt;
        this.img = img;
        this.classifierPath = classifierPath;
        width  = img.getWidth();
        height = img.getHeight();
        nSlices = img.getNSlices();
        cal = this.setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        islParams = new IsletParameters(cal, Parameters.thrDiam,
                                        Parameters.ricordiNBins);
        initRT();
    }

    /**
     * @param img                   input image
     * @param classifierPath        classifier used for islet segmentation
     * @return  object with given parameters
     */
    public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
        // No ground truth is needed for analysis, so gt is null.
        return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
    }

    /**
     * @param img                   input image
     * @param gt                    ground truth of the input image
     * @param classifierPath        classifier used for islet segmentation
     * @return  object with given parameters
     */
    public static AVProcessor testValidation(IsletPlus img, ImagePlus gt,
                                             String classifierPath)
    {
        // The given ground truth is used as-is; run() does not read it again because
        // Parameters.test skips reading.
        return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
    }

    /**
     * @param sliceIdx index of the toggled image
     */
    public void handleImageToggle(int sliceIdx) {

        // only images with islets have a row: find the image's row by its label
        String[] rowLabels = IntStream.range(0, outputRT.size())
                .mapToObj(outputRT::getLabel).toArray(String[]::new);
        // Finds the row by label. Example: with slices A, B, C where only A and C had islets, rows
        // are A, C; toggling slice index 2 finds row 1, and toggling B gives -1 and returns
        // without change.
        int row = Arrays.asList(rowLabels).indexOf(this.sliceLabels[sliceIdx]);
        if (row < 0)
            return;
        // Flips the valid flag of that one row; every chart and CSV below is rebuilt from the
        // updated table.
        outputRT.toggleValid(row);

        // A new header is written and then every row is saved again, so the CSV shows the current
        // valid flags of all slices.
        this.ricFilename = RicordiCSV.writeHeader();
        RicordiCSV.saveHistogramData(rowLabels, this.outputRT,
                                     this.ricFilename);
        if(outputRT.isValid(row))
            HistogramChart.setValid(this.sliceLabels[sliceIdx]);
        else
            HistogramChart.setInvalid(this.sliceLabels[sliceIdx]);

        // The old panel is removed before a new one is built from outputRT; histTot is recomputed
        // from the islet parameters.
        this.hFrame.remove(this.hPanel);
        this.histTot = this.islParams.getSumHistogram();
        HistogramChart h = new HistogramChart(nSlices, Parameters.thrDiam);
        this.hPanel = h.getPanelStats(this.outputRT);
        this.hFrame.add(this.hPanel);
        // repaint and revalidate make Swing lay out and draw the new child component.
        this.hFrame.repaint();
        this.hFrame.revalidate();

        this.statFrame.remove(this.statPanel);
        // The same HistogramChart instance builds the statistics panel for the second frame.
        this.statPanel = h.getPanel(this.outputRT);
        this.statFrame.add(this.statPanel);
        this.statFrame.repaint();
        this.statFrame.revalidate();

    }

    /**
     * Tests whether more than half of the pixels are white.
     *
     * @param ip    8-bit image processor
     * @return  true for a white background
     */
    private boolean testWBackground(ImageProcessor ip) {
        int w = ip.getWidth();
        int h = ip.getHeight();
        // The processor must hold byte pixels; any other pixel array makes this cast throw
        // ClassCastException.
        final byte[] pixels = (byte[]) ip.getPixels();
        int nWhite = (int)
                     IntStream.range(0, pixels.length)
                              .map(i -> ((pixels[i] & (0xFF)))) // to unsigned
                              .filter(e -> e == 255) // white pixel == 255
                              .count();
        // Strictly more than half: on a 100x100 image, 5001 white pixels gives true and exactly
        // 5000 gives false.
        if (nWhite > (w * h) / 2)
            return true;
        else
            return false;
    }

    private void setSegmentationParam(ImagePlus img) {
        // RGB images switch on both the classifier and graph-cut; other images turn the classifier
        // off and use graph-cut only when a probability map is expected. These are global static
        // flags, so they outlast this run.
        if (img.getProcessor() instanceof ColorProcessor) {
            Parameters.useClassifier = useClassifier = Parameters.useGC = true;
        } else {
            Parameters.useClassifier = useClassifier = false;
            Parameters.useGC  = Parameters.useProbMap;
        }
    }

    /**
     * Executes validation or analysis in the background.
     */
    public void run() {

        // Logs the graph-cut weights that the worker will use.
        IJ.log("gcEdgeWeight: " + gcEdgeWeight);
        IJ.log("gcDataWeight: " + gcDataWeight);
        IJ.log("gcPottsWeight: " + gcPottsWeight);

        // In test mode img was set by the private constructor, so reading from disk is skipped.
        if (!Parameters.test) {
            // Gathers the comma-separated, lower-cased patterns stored under the ground-truth,
            // output and validation directory keys and hands them to ImageReader.
            PatternList patternEx = new PatternList(Key.GT_DIR,
                                    Key.OUTPUT_DIR, Key.VALIDATION_DIR);
            try {
                ImageReader reader;
                if (mode == RunningMode.VALIDATION) {
                    // In validation the ground truth is read first so that its slice labels can be
                    // passed to ImageReader.
                    this.gt = new GTReader(Parameters.getData(Key.GT_DIR))
                             .setCrop(Parameters.crop).getGT();
                    GT.resetMap();
                    reader = new ImageReader(Parameters.getData(mode.dirIn()),
                                             patternEx,
                                             gt.getStack().getSliceLabels(),
                                             Parameters.crop);
                }
                else
                    reader = new ImageReader(Parameters.getData(mode.dirIn()),
                                             patternEx,
                                             Parameters.crop);

                // The reader's image is cast to IsletPlus; a failed cast or any read error lands
                // in the catch below.
                this.img = (IsletPlus)(reader.getImg());
                this.img.show();

                // Registers this processor with the image and adds the contour-switching click
                // listener; the validity-toggle listener is added only in done().
                if (mode == RunningMode.ANALYSIS) {
                    this.img.setAVProcessor(this);
                    this.img.addClickListener(this.img.mouseSwitchContours);
                }

                this.sliceLabels = this.img.getStack().getSliceLabels();

                // The segmentation flags are set again from the type of the image that was
                // actually loaded.
                setSegmentationParam(this.img);

            } catch (Exception e) {
                // Any read failure re-enables the button and returns before a worker exists.
                IJ.showMessage("Exception when reading images: "+e.getMessage());
                startBtn.enable(mode);
                return;
            }
        }

        // A null image means nothing was read; the button is re-enabled and no worker is started.
        if (this.img == null) {
                if (this.startBtnString != null)
                  startBtn.enable(mode);

                IJ.error("No images found");
                return;
        }
        // The dimensions are copied before the worker starts, since the worker reads them from its
        // first step.
        width = img.getWidth();
        height = img.getHeight();
        nSlices = img.getNSlices();


        try {
            // The classifier only works on RGB input, so any other type skips loading it.
            if (img.getType() != ImagePlus.COLOR_RGB)
                useClassifier = false;
            if (useClassifier)
                classifier = new ClassifierLoader(classifierPath).getClassifier();

            // Only VALIDATION and ANALYSIS start a worker; any other mode returns with worker left
            // null.
            switch(mode) {
                case VALIDATION:
                case ANALYSIS:
                    worker = new AVWorker();
                    // execute returns at once; run() ends while the slices are processed on a
                    // background thread.
                    worker.execute();
                    break;
            }
        } catch(IOException e) {

            if (startBtnString != null)
                    startBtn.enable(mode);
            IJ.error("Classifier not found");
            return;
        }
    }

    public ImagePlus getValidationMap() throws InterruptedException, ExecutionException {

        // Blocks until the worker has finished; an exception thrown in the worker comes back
        // wrapped in ExecutionException.
        worker.get();

        return this.validation;
    }

    public int[] getHistogramData() {

        // Polls every 100 ms until the worker is done; an interrupt is printed and polling goes
        // on. The result is null in validation or when no islets were counted.
        while(!worker.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return histTot;
    }

    /**
     * @param pw        pixel width
     * @param magnif    optical magnification
     * @return  calibration in micrometres
     */
    public Calibration setCalibration(double pw, double magnif) {
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        // Example: a pixel width of 6.45 at magnification 10 gives 0.645 micrometres per pixel,
        // with the same value for height.
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }

    /**
     * Shows the panel in a new frame.
     *
     * @param panel     chart panel
     * @param title     frame title
     * @return  the frame
     */
    private JFrame setChartToFrame(JPanel panel, String title) {
        final JFrame frame= new JFrame(title);
        // DISPOSE_ON_CLOSE frees the frame when it is closed without ending the application; pack
        // sizes it to the panel.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /**
     * doInBackground runs on a worker thread, and done() runs afterwards on the Event Dispatch
     * Thread.
     */
    private class AVWorker extends SwingWorker<Void, Void> {

        private void fillHoles(ImageProcessor ips) {
            // This is a global ImageJ preference; "fill holes" then treats 255 as the objects and
            // fills enclosed 0 regions in place.
            Prefs.blackBackground = true; // islets are 255 on 0
            final Binary filler = new Binary();
            filler.setup("fill holes", null);
            filler.run(ips);
        }

        private void saveProbabs(ImagePlus probabs) {
            final ImageStack stack = probabs.getStack();
            // Files go to a "probabs" folder under the input directory; if it cannot be created, a
            // message is shown and saving is still attempted.
            final String dir = Parameters.getPath(mode.dirIn());
            final Path saveDir = Paths.get(dir, "probabs");

            if (!Files.exists(saveDir))
                try {
                    Files.createDirectories(saveDir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                                 + "for intenzity-normalized images</html>");
                }

            final String imgName = probabs.getTitle();
            final String[] suffix = {"pIsl"};

            // With one suffix, only the first probability slice is saved: a title "img1" becomes
            // "img1_pIsl.tif".
            for (int slice = 0; slice < Math.min(probabs.getStackSize(),
                                                 suffix.length); slice++) {
                final String fn = new StringJoiner("_").add(imgName)
                                                       .add(suffix[slice])
                                                       .toString();
                final ImagePlus img = new ImagePlus(fn,
                                                    stack.getProcessor(slice + 1));
                IJ.save(img,
                    Paths.get(saveDir.toString(),
                      new StringJoiner(".").add(fn).add("tif").toString())
                     .toString());
            }

        }

        @Override
        protected Void doInBackground() throws Exception {

              // Receives one filtered slice per processed input slice; validation compares it with
              // the ground truth.
              ImageStack stackOut =  new ImageStack(width, height);
              ImageStack hStack = null;
              int nIslets = 0;

              final ImageStack stackIn = img.getStack();
              // One overlay for the whole stack is attached to img and handed to each slice's
              // RoiGetter.
              Overlay overlay = new Overlay();
              img.setOverlay(overlay);

              // The calibration and islet parameters are rebuilt from the current Parameters when
              // the worker starts.
              Calibration cal = setCalibration(Parameters.dXpixNorm,
                                               Parameters.optMagnif);
              islParams = new IsletParameters(cal, Parameters.thrDiam,
                                              Parameters.ricordiNBins);
              final Binary filler = new Binary();
              filler.setup("fill holes", null);

              // ImageJ stack indices are 1-based, hence idx + 1; the loop also ends early if the
              // worker is cancelled.
              for (int idx = 0; idx < nSlices && !this.isCancelled(); idx++) {

                  ImagePlus edges = null;

                  // create input image from a slice
                  String sliceLabel = stackIn.getSliceLabel(idx + 1);
                  ImageProcessor ip = stackIn.getProcessor(idx + 1);
                  ImagePlus input = new ImagePlus(sliceLabel, ip);

                  ImagePlus   segmented;

                  if (useClassifier) {
                   
                      ImagePlus normalized;
                          
                      // Prenormalized input goes to the classifier unchanged.
                      if (!Parameters.prenormalized) {

                          final IsletNormalizer normalizer =
                              new IsletNormalizer(new SvihlikCorrector(),
                                                  new ColorCorrector());
                          if (Parameters.saveNormalized)
                              normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
          
                          normalized = normalizer.getNormalized(input);

                          // Writes the normalized colour image back into img's own stack at this
                          // slice, so the displayed image changes too.
                          if (Parameters.showNormalized) {
                              ImageProcessor ipRGB =
                                    RGB2Img.stack2color(normalized.getStack());
                              stackIn.setProcessor(ipRGB, idx + 1);
                              input.setStack(stackIn);
                          }
                      } else {
                          normalized = input;
                      }

                      // Edges are only computed in the classifier branch; otherwise edges stays
                      // null when passed to GCSegmenter.
                      if (Parameters.edges) {
                              ImagePlus img;
                          // convert to RGB image
                          if (normalized.getProcessor() instanceof ColorProcessor)
                              img = normalized;
                          else {
                              ImageProcessor ipRGB =
                                    RGB2Img.stack2color(normalized.getStack());
                              img = new ImagePlus(input.getTitle(), ipRGB);
                          }

                          edges = new EdgeDetector().getEdges(img, 4, 0.2);
                          ImageWriter.saveImage(edges, Key.OUTPUT_DIR, "edge");
                      }

                      final WekaHandler wekaHandler =
                            new WekaHandler(classifier, width, height);
                      // The classifier gives per-pixel probabilities for the slice.
                      segmented = wekaHandler.getProbabilities(normalized);

                      if (Parameters.saveProbabs)
                          saveProbabs(segmented);

                  } else { // prob map
                      // Without a classifier the slice itself is taken as the probability map.
                      segmented = input;
                  }

                  if (Parameters.useGC) {
                      final GCSegmenter segmenter =
                           new GCSegmenter(gcDataWeight, gcPottsWeight,
                                           gcEdgeWeight);
                      // Graph-cut replaces the probability map with a segmentation, using edges
                      // when they exist.
                      segmented = segmenter.apply(segmented, edges);
                  }

                  segmented.setCalibration(cal);
                  final ImageProcessor ips = segmented.getProcessor();
                  // Classifier output is always inverted; other input is inverted only when more
                  // than half its pixels are white, so islets are 255 on 0 before holes are
                  // filled.
                  if (useClassifier || testWBackground(ips))
                      ips.invert();
                  // Fills holes in place on the processor that segmented also holds.
                  fillHoles(ips);

                  IJ.log("nslices: "+segmented.getNSlices());

                  if (Parameters.useGC)
                      ImageWriter.saveImage(new ImagePlus (segmented.getTitle(), ips),
                                            Key.OUTPUT_DIR, "seg");

                  RoiGetter roiGetter =
                          new RoiGetter(overlay, Parameters.thrDiam);
                  // Builds the islet table for this slice, numbered from 1 like the stack.
                  IsletsTable rt =
                          roiGetter.getIsletTable(segmented, idx + 1);
                          rt.setThreshold(Parameters.thrDiam);

                  // The image from RoiGetter.getFilteredImage, not the raw segmentation, goes to
                  // the output stack.
                  stackOut.addSlice(segmented.getTitle(),
                                    roiGetter.getFilteredImage(segmented));
                  nIslets += rt.size();

                  // Only slices with islets get a table in outputRT, which is why
                  // handleImageToggle looks rows up by label.
                  if (rt.getCounter() > 0) {

                      outputRT.addTable(rt);

                      if (mode == RunningMode.ANALYSIS) {

                          try {
                          HistogramChart h = new HistogramChart(nSlices,
                                                  Parameters.thrDiam);
                          BufferedImage bImg =
                               h.getHistogramBuffered(outputRT, "Frequency",
                                                      sliceLabel);

                          ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);

                          // The histogram stack is created at the size of the first histogram
                          // image; later images are added to that stack.
                          if (hStack == null)
                              hStack = new ImageStack(hImage.getWidth(),
                                                      hImage.getHeight());
                          hStack.addSlice(hImage.getProcessor());

                          } catch (Exception e) {
                              // A chart failure is reported with the input folder name and slice
                              // title, and the loop carries on with the CSV output.
                              String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS))
                                      .getFileName().toString() + "_"
                                      + segmented.getTitle();
                              IJ.error("Histogram " + fn + " not saved");
                          }

                          // Appends this slice's histogram row and its islet rows to the files
                          // named in initRT.
                          RicordiCSV.saveHistogramData(sliceLabel, outputRT, ricFilename);
                          IsletCSV.saveIsletData(sliceLabel, rt, Parameters.thrDiam,
                                                 islFilename);

                      }
                  }
              }// end of "for" - slices

            switch(mode) {
                case ANALYSIS:
                    // The histogram stack is shown and histTot set only when islets were counted;
                    // otherwise histTot stays null and done() reports an error.
                    if (nIslets > 0) {
                        histImgs = new ImagePlus("histograms", hStack);
                        histImgs.show();
                        histTot = islParams.getSumHistogram();
                    }
                    break;

                case VALIDATION:
                      // Assigns the outer field, since the loop's local of the same name is out of
                      // scope here.
                      segmented = new ImagePlus(img.getTitle(), stackOut);
                      // Compares the ground truth with the filtered output stack, labelled by the
                      // classifier's file name and given the four count settings from Parameters.
                      Validator valid = new Validator(gt, segmented,
                              Paths.get(classifierPath)
                              .getFileName().toString(),
                              Parameters.tp, Parameters.tn,
                              Parameters.fp, Parameters.fn);
                      validation = valid.getValidationImage();
                      valid.getValidationTable();
                      validation.setTitle(validation.getTitle() + " validation map");
                      // In test mode the validation map is built but not shown.
                      if (!Parameters.test)
                          validation.show();
                      break;
            }
            return null;
        }

        /**
         * Executed on Event Dispatch Thread after doInBackground method is
         * finished.
         */
        @Override
        protected void done() {
            // get() rethrows any exception from doInBackground, sending a failed run to the catch
            // below.
            try {
              get();
              if (mode == RunningMode.ANALYSIS) {
                  // Frames are built only outside test mode and when histTot was set; otherwise
                  // the "no islets" error is shown.
                  if (!Parameters.test && (histTot != null)) {

                  hPanel =  new HistogramChart(nSlices, Parameters.thrDiam)
                      .getPanelStats(outputRT);

                  hFrame = setChartToFrame(hPanel, "Summary histogram");
                  hFrame.setVisible(true);

                  // Adds the frame to ImageJ's window list.
                  WindowManager.addWindow(hFrame);

                  statPanel = new HistogramChart(nSlices, Parameters.thrDiam)
                      .getPanel(outputRT);

                  statFrame = setChartToFrame(statPanel,
                             "Summary statistics");
                  statFrame.setVisible(true);
                  WindowManager.addWindow(statFrame);

                  } else IJ.error("No islets found, check threshold");
                }
                // Puts the button in its finished state, but only when a real button was given.
                if (startBtnString != null)
                    startBtn.finished(mode);
                // The validity-toggle listener is added only after processing ends, when outputRT
                // and the chart frames exist.
                if (mode == RunningMode.ANALYSIS)
                    img.addClickListener(img.mouseToggleValid);

          } catch (InterruptedException | ExecutionException e) {
              e.printStackTrace();
              if (startBtnString != null)
                  startBtn.enable(mode);
              // The message uses the cause when there is one, since ExecutionException wraps the
              // worker's own exception.
              IJ.error("The " + mode + " failed: "
                       + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
          }
        }

    }
}
