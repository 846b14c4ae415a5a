/*
 * Trains a random-forest HSV classifier once on drawn images, then runs analysis and validation on
 * other drawn, grey-mask, probability-map and 16-bit images and checks the CSV rows, output files,
 * overlays, windows, mouse toggling and failure messages. Static Parameters fields carry settings
 * between runs, so each test sets what it relies on before calling run.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.*;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;

class AnalysisTest {
	@TempDir
	static File trained;
	@TempDir
	File tmp;
	File out;

	/** Trains the classifier once, on images like those analysed. */
	@BeforeAll
	static void train() throws Exception {
		// Each row of the first array holds x, y and radius in pixels of an islet disc.
		Samples.draw(trained, "t1", 300, 300, new int[][] { { 80, 80, 30 }, { 200, 200, 40 }, { 230, 60, 15 } },
				new int[][] { { 80, 220, 45 } });
		Samples.draw(trained, "t2", 300, 300, new int[][] { { 150, 150, 25 }, { 60, 240, 20 } },
				new int[][] { { 230, 80, 40 } });
		Samples.use(Key.IN_TRAINING, trained, trained);
		// The button is disabled in training mode before the run, and waitFor blocks until the run
		// has finished.
		StartButton btn = new StartButton("");
		btn.disable(RunningMode.TRAINING);
		new TrainingProcessor(btn).execute();
		Samples.waitFor(btn);
	}

	@BeforeEach
	void settings() {
		// A fresh output folder under each test's own temporary folder, so CSV files of earlier
		// tests cannot be matched.
		out = new File(tmp, "out");
		out.mkdir();
		// Pixel size used by the diameter expectations: a radius of 30 px gives 60 px, or 120 µm.
		Parameters.dXpixNorm = 2;
		Parameters.thrDiam = 50;
		Parameters.test = false;
	}

	private File folder(String name) {
		File dir = new File(tmp, name);
		dir.mkdir();
		return dir;
	}

	private AVProcessor run(RunningMode mode, File in) throws Exception {
		Samples.use(mode.dirIn(), in, out);
		// Every run uses the classifier written by train into the shared folder.
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(trained, "classifier-HSV-RF").getPath());
		StartButton btn = new StartButton("");
		btn.disable(mode);
		// run returns only after waitFor, so the returned processor holds the finished results.
		AVProcessor processor = new AVProcessor(mode, btn);
		processor.run();
		Samples.waitFor(btn);
		return processor;
	}

	private static boolean shown(String title) {
		// Matches a visible frame by its exact title.
		return Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && title.equals(f.getTitle()));
	}

	@Test
	void classifierAnalysisCountsAndSizesIslets() throws Exception {
		File in = folder("in");
		// 2 µm pixels: diameters 120, 200 and 40 µm; the last is under the 50 µm threshold
		Samples.draw(in, "a", 300, 300, new int[][] { { 80, 80, 30 }, { 190, 190, 50 }, { 240, 60, 10 } },
				new int[][] { { 70, 230, 40 } });
		// These flags enable the probability, normalized, seg and edge files checked at the end.
		Parameters.saveProbabs = Parameters.saveNormalized = Parameters.showNormalized = Parameters.edges = true;
		AVProcessor processor = run(RunningMode.ANALYSIS, in);

		List<String> islets = Samples.csv(out, "islets_in");
		// Header plus one row for each islet of 120 and 200 µm; the 40 µm islet gives no row.
		assertEquals(3, islets.size());
		assertEquals(120, Double.parseDouble(Samples.value(islets, 1, "Islet size [µm]")), 3);
		assertEquals(200, Double.parseDouble(Samples.value(islets, 2, "Islet size [µm]")), 3);
		List<String> analysis = Samples.csv(out, "analysis_in");
		// Two islets counted, one in each of the 100-150 and 150-200 classes.
		assertEquals("2", Samples.value(analysis, 1, "Islet count"));
		assertEquals("1.0", Samples.value(analysis, 1, "100-150"));
		assertEquals("1.0", Samples.value(analysis, 1, "150-200"));
		String ie = "Volume (Sphere) [IE]"; // of the counted islets alone
		// The image total equals the sum over the two counted rows, so the small islet adds
		// nothing.
		assertEquals(Double.parseDouble(Samples.value(islets, 1, ie)) + Double.parseDouble(Samples.value(islets, 2, ie)),
				Double.parseDouble(Samples.value(analysis, 1, ie)), 1e-9);
		// One outline for each counted islet.
		assertEquals(2, processor.img.getOverlay().size());
		assertTrue(shown("Summary histogram") && shown("Summary statistics"));
		assertNotNull(WindowManager.getImage("histograms"));
		// Paths are relative to tmp: the plots and seg and edge images go to out, the
		// probabilities and normalized images to subfolders of in.
		for (String file : new String[] { "out/in_a.png_histogram.png", "out/in_histogram.png", "out/in_mean-std.png",
				"out/a.png_seg.png", "out/a.png_edge.png", "in/probabs/a.png_pIsl.tif", "in/normalized/a.png" })
			assertTrue(new File(tmp, file).isFile(), file);
	}

	/**
	 * Draws a 200 by 200 grey image with value fg inside the discs and bg elsewhere; a seed of 0
	 * gives a clean two-level mask, a positive seed adds noise of 0 to 59 per pixel and 20 pixels
	 * set to 255.
	 */
	private static void saveGrey(File dir, String name, int bg, int fg, int[][] discs, long seed) {
		ByteProcessor bp = new ByteProcessor(200, 200);
		Random rnd = new Random(seed);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++) {
				boolean inside = false;
				for (int[] d : discs)
					inside |= Math.hypot(x - d[0], y - d[1]) <= d[2];
				bp.set(x, y, (inside ? fg : bg) + (seed > 0 ? rnd.nextInt(60) : 0));
			}
		if (seed > 0) // lone bright pixels
			for (int i = 0; i < 20; i++)
				bp.set(rnd.nextInt(200), rnd.nextInt(200), 255);
		new FileSaver(new ImagePlus(name, bp)).saveAsPng(new File(dir, name + ".png").getPath());
	}

	@Test
	void greyMasksAndProbabilityMapsWithoutClassifier() throws Exception {
		File masks = folder("masks");
		// m1 has dark islets on white and m2 a bright islet on black, so both polarities are
		// exercised.
		saveGrey(masks, "m1", 255, 0, new int[][] { { 50, 50, 30 }, { 140, 140, 20 } }, 0);
		saveGrey(masks, "m2", 0, 255, new int[][] { { 100, 100, 25 } }, 0);
		run(RunningMode.ANALYSIS, masks);
		List<String> islets = Samples.csv(out, "islets_masks");
		// Header plus three islets; row 3 is the disc of m2, 50 px or 100 µm across.
		assertEquals(4, islets.size());
		assertEquals(100, Double.parseDouble(Samples.value(islets, 3, "Islet size [µm]")), 3);
		File none = folder("none");
		// A radius of 5 px gives 20 µm, under the 50 µm threshold.
		saveGrey(none, "n1", 255, 0, new int[][] { { 50, 50, 5 } }, 0); // under the threshold
		assertTrue(Samples.output(() -> run(RunningMode.ANALYSIS, none)).contains("No islets found"));
		File deep = folder("deep"); // 16-bit images are no masks: the run fails and says so
		// A blank 16-bit TIFF must end in the failure message instead of islet rows.
		new FileSaver(new ImagePlus("d1", new ShortProcessor(50, 50))).saveAsTiff(new File(deep, "d1.tif").getPath());
		assertTrue(Samples.output(() -> run(RunningMode.ANALYSIS, deep)).contains("The analysis failed: "));

		File maps = folder("maps");
		// Noisy map, with bright discs of 190 plus noise on a background of 0 plus noise.
		saveGrey(maps, "p1", 0, 190, new int[][] { { 60, 60, 30 }, { 150, 150, 20 } }, 1);
		Parameters.useProbMap = true;
		run(RunningMode.ANALYSIS, maps);
		islets = Samples.csv(out, "islets_maps");
		// Header plus two islets: 120 µm for the first disc and 80 µm for the second.
		assertEquals(3, islets.size());
		assertEquals(120, Double.parseDouble(Samples.value(islets, 1, "Islet size [µm]")), 3);
		assertTrue(new File(out, "p1.png_seg.png").isFile());
	}

	private void click(AVProcessor processor, int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Synthetic click at 5, 5 on the canvas, passed straight to the listener: the right
			// button toggles validity, any other switches the contours.
			MouseEvent e = new MouseEvent(processor.img.getCanvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1,
					false, button);
			(button == MouseEvent.BUTTON3 ? processor.img.mouseToggleValid : processor.img.mouseSwitchContours)
					.mouseClicked(e);
		});
	}

	@Test
	void rightClickExcludesAnImageAndBack() throws Exception {
		File in = folder("in");
		// 20 px is 40 µm, under the threshold, so image a gives no row.
		Samples.draw(in, "a", 200, 200, new int[][] { { 60, 60, 10 } }, new int[0][]); // under the threshold: no row
		Samples.draw(in, "b", 200, 200, new int[][] { { 60, 60, 30 } }, new int[0][]);
		Samples.draw(in, "c", 200, 200, new int[][] { { 100, 100, 40 } }, new int[0][]);
		Samples.draw(in, "d", 200, 200, new int[0][], new int[0][]); // no islet, last
		AVProcessor processor = run(RunningMode.ANALYSIS, in);
		assertNotNull(processor.getHistogramData());
		// Slice 2 is image b, the one the right click excludes.
		processor.img.setSlice(2);
		click(processor, MouseEvent.BUTTON3);
		List<String> analysis = Samples.csv(out, "analysis_in");
		assertEquals(3, analysis.size());
		// The expected order puts c, still valid, before the excluded b, and the b histogram file
		// gets the _excl suffix.
		assertEquals("c.png,y", String.join(",", Samples.value(analysis, 1, "Image"), Samples.value(analysis, 1, "Valid")));
		assertEquals("b.png,n", String.join(",", Samples.value(analysis, 2, "Image"), Samples.value(analysis, 2, "Valid")));
		assertTrue(new File(out, "in_b.png_histogram_excl.png").isFile());
		// The outline of b serves as a marker: black while excluded, green once valid again.
		Roi outline = processor.img.getOverlay().get(0);
		assertEquals(Color.BLACK, outline.getStrokeColor());

		click(processor, MouseEvent.BUTTON3);
		assertEquals("y", Samples.value(Samples.csv(out, "analysis_in"), 2, "Valid"));
		assertTrue(new File(out, "in_b.png_histogram.png").isFile());
		assertEquals(Color.GREEN, outline.getStrokeColor());
		// A left click hides the overlay.
		click(processor, MouseEvent.BUTTON1);
		assertTrue(processor.img.getHideOverlay());
		// closing a summary window closes it alone
		for (Frame f : Frame.getFrames())
			if (f.getTitle().startsWith("Summary"))
				SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertFalse(shown("Summary histogram"));
	}

	@Test
	void validationComparesWithGroundTruth() throws Exception {
		File val = folder("val");
		Samples.draw(val, "a", 200, 200, new int[][] { { 60, 60, 30 }, { 140, 140, 20 } }, new int[][] { { 60, 150, 30 } });
		run(RunningMode.VALIDATION, val);
		// The file name joins the classifier name and the input folder name.
		List<String> rows = Samples.csv(out, "validation_classifier-HSV-RF_val");
		assertEquals(2, rows.size());
		assertTrue(Double.parseDouble(Samples.value(rows, 1, "Sens")) > 0.95);
		assertTrue(Double.parseDouble(Samples.value(rows, 1, "Prec")) > 0.95);
		assertTrue(new File(out, "a.png_val.png").isFile());
		assertNotNull(WindowManager.getImage("val validation map"));

		// binary GT: islets 1, the rest 0
		File bin = folder("bin");
		Samples.draw(bin, "b", 200, 200, new int[][] { { 100, 100, 40 } }, new int[0][]);
		ByteProcessor gt = new ByteProcessor(200, 200);
		gt.setValue(1);
		// The oval's box runs from 60 to 140, matching the drawn disc of radius 40 at 100, 100,
		// with islet value 1 on 0.
		gt.fill(new ij.gui.OvalRoi(60, 60, 81, 81));
		new FileSaver(new ImagePlus("b_gt", gt)).saveAsPng(new File(bin, "b_gt.png").getPath());
		run(RunningMode.VALIDATION, bin);
		rows = Samples.csv(out, "validation_classifier-HSV-RF_bin");
		assertTrue(Double.parseDouble(Samples.value(rows, 1, "Sens")) > 0.95);
	}

	@Test
	void testAnalysisRunsWithoutStartButtonAfterAGreyRun() throws Exception {
		File in = folder("in");
		Samples.draw(in, "a", 200, 200, new int[][] { { 100, 100, 40 } }, new int[0][]);
		Samples.use(RunningMode.ANALYSIS.dirIn(), in, out);
		ImageStack stack = new ImageStack(200, 200);
		stack.addSlice("a.png", IJ.openImage(new File(in, "a.png").getPath()).getProcessor());
		// With both flags false, testAnalysis still has to find the islet with the classifier.
		Parameters.useClassifier = Parameters.useGC = false; // as a run on grey images leaves them
		Parameters.test = true;
		List<Throwable> thrown = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on other threads, the event thread included, are collected instead of
		// printed; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			AVProcessor processor = AVProcessor.testAnalysis(new IsletPlus("in", stack),
					new File(trained, "classifier-HSV-RF").getPath());
			processor.run();
			assertNotNull(processor.getHistogramData()); // the classifier found the islet
			Thread.sleep(500);
			// The pause and the empty event-thread task let queued work run, so late exceptions
			// reach the handler before the check.
			SwingUtilities.invokeAndWait(() -> { });
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(thrown.isEmpty(), thrown.toString());
	}

	@Test
	void missingClassifierEndsInMessage() throws Exception {
		File in = folder("in");
		Samples.draw(in, "a", 100, 100, new int[][] { { 50, 50, 20 } }, new int[0][]);
		Samples.use(RunningMode.ANALYSIS.dirIn(), in, out);
		StartButton btn = new StartButton("");
		btn.disable(RunningMode.ANALYSIS);
		String log = Samples.output(() -> new AVProcessor(RunningMode.ANALYSIS, btn).run());
		assertTrue(log.contains("Classifier not found"));
		// The failure has to enable the button again.
		assertTrue(btn.isEnabled());
	}
}
