/*
 * Checks that ImageReader pairs each image with its "_gt" file, crops it and filters it by
 * pattern. It also checks that AVProcessor reports missing, empty or wrong input folders as
 * messages and gives the start button back. Samples.draw creates the images in a JUnit temporary
 * folder, and Samples.use makes that folder the input, GT and output folder.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.*;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import gui.components.StartButton;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;

import imgreader.PatternList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;

class ImageReaderTest {
	@TempDir
	File tmp;

	private static List<String> labels(ImagePlus img) {
		List<String> labels = new ArrayList<>();
		for (int i = 1; i <= img.getStackSize(); i++)
			labels.add(img.getStack().getSliceLabel(i));
		return labels;
	}

	private IsletPlus read(String[] gtLabels) {
		// When GT slice labels are given, only images that have a GT are read; null reads every
		// image that matches the input pattern. The crop of 5 matches the one given to GTReader.
		return new ImageReader(Parameters.getData(Key.IN_EVAL), new PatternList(Key.GT_DIR), gtLabels, 5).getImg();
	}

	private void drawAll(String... names) {
		for (String name : names)
			Samples.draw(tmp, name, 100, 80, new int[][] { { 40, 40, 15 } }, new int[0][]);
	}

	@Test
	void imagesPairWithTheirGroundTruth() {
		drawAll("b", "a", "c");
		// Without b's GT only a and c can pair. The images were drawn as b, a, c, yet the labels
		// come back sorted.
		new File(tmp, "b_gt.png").delete();
		Samples.use(Key.IN_EVAL, tmp, tmp);
		ImagePlus gt = new GTReader(Parameters.getData(Key.GT_DIR)).setCrop(5).getGT();
		IsletPlus img = read(gt.getStack().getSliceLabels());
		assertEquals(Arrays.asList("a_gt.png", "c_gt.png"), labels(gt));
		assertEquals(Arrays.asList("a.png", "c.png"), labels(img));
		// A crop of 5 takes 5 px off each side, so 100 x 80 becomes 90 x 70.
		assertEquals(90, img.getWidth());
		assertEquals(70, gt.getHeight());
		assertTrue(img.getValid(1));
		assertEquals(Arrays.asList("a.png", "b.png", "c.png"), labels(read(null)));
	}

	@Test
	void imagePatternNarrowsTheImages() {
		drawAll("a", "b");
		Samples.use(Key.IN_EVAL, tmp, tmp);
		Parameters.setPattern(Key.IN_EVAL, "b");
		assertEquals(Arrays.asList("b.png"), labels(read(null)));
	}

	private String run(RunningMode mode, File in) throws Exception {
		Samples.use(mode.dirIn(), in, tmp);
		StartButton btn = new StartButton("");
		// disable puts the button into its running state for the mode; run must bring back the
		// mode's start text and enable the button again.
		btn.disable(mode);
		String out = Samples.output(() -> new AVProcessor(mode, btn).run());
		assertEquals(mode.startStr(), btn.getText());
		assertTrue(btn.isEnabled());
		return out;
	}

	@Test
	void missingEmptyOrWrongFoldersEndInMessages() throws Exception {
		assertTrue(run(RunningMode.ANALYSIS, new File(tmp, "missing")).contains("No image files in directory"));
		File empty = new File(tmp, "empty");
		empty.mkdir();
		assertTrue(run(RunningMode.ANALYSIS, empty).contains("No images found"));
		drawAll("a");
		// Overwrites a's GT with an RGB image, which validation must name in its warning.
		new FileSaver(new ImagePlus("a_gt", new ColorProcessor(100, 80))).saveAsPng(new File(tmp, "a_gt.png").getPath());
		assertTrue(run(RunningMode.VALIDATION, tmp).contains(StrDefs.RGB_GT_WARN1 + "a_gt.png" + StrDefs.RGB_GT_WARN2));
	}
}
