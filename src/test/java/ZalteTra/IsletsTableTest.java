/*
 * Builds islet tables from round islets of chosen diameters and checks their size classes, sphere
 * and ellipsoid volumes, islet equivalents, per-image totals, validity toggling and CSV export
 * against values worked out by hand.
 */
package ZalteTra;

import static org.junit.jupiter.api.Assertions.*;

import ij.measure.Calibration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;
import util.RicordiCSV;

class IsletsTableTest {
	@TempDir
	File tmp;

	/**
	 * Each diameter becomes one row labelled img whose area is that of a circle and whose major
	 * and minor axes both equal the diameter; the threshold of 50 is set only after all rows
	 * exist.
	 */
	private static IsletsTable table(double... diameters) {
		IsletsTable rt = new IsletsTable();
		for (double d : diameters) {
			rt.incrementCounter();
			rt.addLabel("img");
			rt.addValue("Area", Math.PI * d * d / 4);
			rt.addValue("Major", d);
			rt.addValue("Minor", d);
		}
		rt.setThreshold(50);
		return rt;
	}

	@Test
	void diametersFallIntoRicordiClassesOverTheThreshold() {
		// 49.9 is under the threshold, leaving five islets: 50.5 and 99.9 land in class 1, 100.5
		// in class 2, 420 in class 8 and 800 in class 14, the last of the 15 classes.
		IsletsTable rt = table(49.9, 50.5, 99.9, 100.5, 420, 800);
		int[] h = rt.getHistogram().toArray();
		int[] expected = new int[15];
		expected[1] = 2;
		expected[2] = 1;
		expected[8] = 1;
		expected[14] = 1;
		assertArrayEquals(expected, h);
		assertEquals(5, rt.getNIslets());
	}

	@Test
	void volumesAndIsletEquivalents() throws Exception {
		IsletsTable rt = table(150, 300);
		// Only the axes of row 1 change; its area still belongs to a 300 diameter circle.
		rt.setValue("Major", 1, 400);
		rt.setValue("Minor", 1, 200);
		// Volume of a 150 diameter sphere, the unit of the islet equivalents; the factor 1e-6
		// turns cubic micrometres into nanolitres.
		double sphere150 = 4. / 3 * Math.PI * Math.pow(75, 3);
		assertEquals(1, rt.getValue(IsletsTable.IEQ_SPHERE, 0), 1e-6);
		assertEquals(sphere150 * 1e-6, rt.getValue(IsletsTable.VOL_SPHERE_nl, 0), 1e-6);
		// The sphere value follows the area: (300/150)^3 = 8, although the axes now read 400 and
		// 200.
		assertEquals(8, rt.getValue(IsletsTable.IEQ_SPHERE, 1), 1e-6);
		// prolate ellipsoid of axes 400 and 200 µm
		assertEquals(4. / 3 * Math.PI * 200 * 100 * 100 / sphere150, rt.getValue(IsletsTable.IEQ_PROLATE, 1), 1e-6);

		ImageTable images = new ImageTable();
		images.addTable(table(40)); // no islet over the threshold: no row
		images.addTable(rt);
		// Total 9 is 1 + 8 from the two rows of rt, since table(40) adds no row.
		assertEquals(9, images.getLastValue(ImageTable.IEQ_SPHERE_TOT), 1e-6);
		assertEquals(2, images.getLastValue(ImageTable.RT_ISLET_NO));
		assertEquals(2, images.getSumHistogram().sum());
		// Row 0 is the row of rt, the only one, so excluding it empties the summed histogram.
		images.toggleValid(0);
		assertEquals(0, images.getSumHistogram().sum());

		Samples.use(Key.IN_ANALYSIS, tmp, tmp);
		RicordiCSV.saveHistogramData("Total valid", images, RicordiCSV.writeHeader());
		assertTrue(Samples.csv(tmp, "analysis_").get(1).startsWith("Total valid,,,,,,,,,,"));
	}

	@Test
	void paramsEvalHistogramsTheAreasOfTheResultsTable() {
		table(120, 420); // the analyzer's results table
		IsletParameters params = new IsletParameters(new Calibration(), 50, 15);
		params.paramsEval();
		assertEquals(1, params.hDiam[2]);
		assertEquals(1, params.hDiam[8]);
	}
}
