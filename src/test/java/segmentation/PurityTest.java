/*
 * Runs PurityProcessor on a folder of drawn images and checks the per-image purity CSV, the chart
 * window and the saved plot. It then checks Purity alone on an image of flat colour blocks. Purity
 * is expected to equal islet area over islet plus exocrine area.
 */
package segmentation;

import static org.junit.jupiter.api.Assertions.*;

import ZalteTra.ExtTable;
import ZalteTra.Key;
import ZalteTra.RunningMode;

import gui.components.StartButton;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import inputprocessor.PurityProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;
import util.PurityCSV;

class PurityTest {
	@TempDir
	File tmp;

	@Test
	void purityOfEachImageFollowsItsIsletShare() throws Exception {
		File in = new File(tmp, "in"), out = new File(tmp, "out");
		in.mkdir();
		out.mkdir();
		int[][] exo = { { 200, 200, 45 } };
		Samples.draw(in, "p1", 300, 300, new int[][] { { 80, 80, 20 } }, exo);
		Samples.draw(in, "p2", 300, 300, new int[][] { { 80, 80, 35 } }, exo);
		Samples.draw(in, "p3", 300, 300, new int[][] { { 80, 80, 45 }, { 220, 80, 30 } }, exo);
		Samples.use(Key.IN_ANALYSIS, in, out);
		StartButton btn = new StartButton("");
		btn.disable(RunningMode.PURITY);
		new PurityProcessor(btn).execute();
		Samples.waitFor(btn);

		List<String> rows = Samples.csv(out, "purity_in");
		// One header line plus one row per image.
		assertEquals(4, rows.size());
		// Areas are in units of π: islet discs of radius 20, 35, and 45 plus 30 against one
		// exocrine disc of 45. For p1 this gives 400 / (400 + 2025) ≈ 0.165.
		double[] drawn = { 400. / (400 + 2025), 1225. / (1225 + 2025), 2925. / (2925 + 2025) };
		for (int i = 0; i < 3; i++)
			assertEquals(drawn[i], Double.parseDouble(Samples.value(rows, i + 1, "Purity")), 0.02);
		assertTrue(new File(out, "in_purity.png").isFile());
		Frame chart = Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && "Purity".equals(f.getTitle()))
				.findFirst().get();
		// closing the chart closes it alone
		SwingUtilities.invokeAndWait(() -> chart.dispatchEvent(new WindowEvent(chart, WindowEvent.WINDOW_CLOSING)));
		// invokeAndWait returns only after the closing event is handled, so visibility can be
		// checked at once.
		assertFalse(chart.isVisible());

		PurityCSV.saveData("Total", new ExtTable(), PurityCSV.writeHeader());
		assertEquals("Total,,,,", Samples.csv(out, "purity_in").get(1));
	}

	private static void fill(ColorProcessor cp, int x, int y, int w, int h, int r, int g, int b) {
		cp.setColor(new Color(r, g, b));
		cp.fillRect(x, y, w, h);
	}

	/** Seven colours, one cluster each, at known green-to-red ratios and areas. */
	@Test
	void colourBandsAndClusterSizesDecide() throws Exception {
		ColorProcessor cp = new ColorProcessor(200, 100);
		// The background is filled first, and later fills paint over it.
		fill(cp, 0, 0, 200, 100, 235, 235, 235); // background, the largest cluster
		fill(cp, 10, 60, 20, 20, 225, 232, 240); // background shades
		fill(cp, 40, 60, 20, 20, 240, 232, 236);
		fill(cp, 10, 10, 30, 30, 200, 100, 80); // islet, ratio 0.5
		fill(cp, 50, 10, 10, 10, 250, 170, 150); // ratio 0.68: still islet
		fill(cp, 70, 10, 20, 20, 230, 200, 190); // exocrine, ratio 0.87, small
		// Its ratio is 180 / 220 ≈ 0.82 over 5600 px.
		fill(cp, 100, 20, 80, 70, 220, 180, 160); // exocrine ratio, but over 0.35 of the largest cluster
		// Islet area is 900 + 100 = 1000 px and exocrine is the 20 x 20 square of 400 px; the
		// shades and the large block count as neither.
		double purity = new Purity(new ImagePlus("bands", cp)).getPurity();
		// the median filter takes the 4 corners off the exocrine square
		assertEquals(1000. / (1000 + 400 - 4), purity, 1e-9);
	}
}
