/*
 * Checks Validator's pixel counts, measures, saved CSV and colour map on one 10 x 10 slice pair;
 * islets() fills the leftmost columns with a value. Only GT 255, or 1 in a binary GT, counts as
 * islet, so exocrine 128 is a negative.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.*;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;

class ValidatorTest {
	@TempDir
	File tmp;

	private static ImagePlus image(ByteProcessor bp) {
		ImageStack stack = new ImageStack(10, 10);
		stack.addSlice("a.png", bp);
		return new ImagePlus("a", stack);
	}

	private static ByteProcessor islets(int value, int columns) {
		ByteProcessor bp = new ByteProcessor(10, 10);
		bp.setValue(value);
		bp.setRoi(0, 0, columns, 10);
		bp.fill();
		bp.resetRoi();
		return bp;
	}

	@Test
	void onlyIsletPixelsCountAsPositives() throws Exception {
		Parameters.setPath(Key.IN_EVAL, tmp.getPath());
		Parameters.setPath(Key.VALIDATION_DIR, tmp.getPath());
		// The GT has 50 islet pixels in columns 0–4 and five exocrine pixels on the last row.
		ByteProcessor gt = islets(255, 5);
		for (int x = 5; x < 10; x++)
			gt.set(x, 9, 128); // exocrine
		ByteProcessor seg = islets(255, 4);
		seg.set(9, 9, 255); // exocrine taken for islet
		seg.set(7, 2, 255); // background taken for islet
		// Counts: TP 40 (columns 0–3), FN 10 (column 4), FP 2 and TN 100 − 52 = 48. This gives
		// Sens 40/50, Spec 48/50, Acc 88/100, RIA 42/50 for the 42 segmented islet pixels, and RE
		// |42 − 50| / 50.
		ImageProcessor map = new Validator(image(gt), image(seg), "clf", Parameters.tp, Parameters.tn, Parameters.fp,
				Parameters.fn).getValidationImage().getProcessor();

		List<String> rows = Samples.csv(tmp, "validation_clf");
		String[] expected = { "FP", "2", "TP", "40", "FN", "10", "TN", "48", "Sens", "0.8", "Spec", "0.96", "Acc", "0.88",
				"RIA", "0.84", "RE", "0.16" };
		for (int i = 0; i < expected.length; i += 2)
			assertEquals(Double.parseDouble(expected[i + 1]), Double.parseDouble(Samples.value(rows, 1, expected[i])), 1e-9, expected[i]);
		assertArrayEquals(Parameters.tp, map.getPixel(0, 0, null));
		assertArrayEquals(Parameters.fn, map.getPixel(4, 0, null));
		assertArrayEquals(Parameters.fp, map.getPixel(9, 9, null));
		// (8, 9) is exocrine in the GT and not islet in the segmentation, so it is a true
		// negative.
		assertArrayEquals(Parameters.tn, map.getPixel(8, 9, null));
		assertTrue(new File(tmp, "a.png_val.png").isFile());
	}

	@Test
	void binaryGroundTruthMarksIsletsWithOne() {
		Parameters.setPath(Key.IN_EVAL, tmp.getPath());
		Parameters.setPath(Key.VALIDATION_DIR, tmp.getPath());
		Validator validator = new Validator(image(islets(1, 5)), image(islets(255, 4)), "clf", Parameters.tp,
				Parameters.tn, Parameters.fp, Parameters.fn);
		// 40 of the 50 pixels of value 1 are segmented, giving 40/50 = 0.8.
		assertEquals(0.8, validator.getValidationTable().getValue("RIA", 0), 1e-9);
	}
}
