package testutil;

import ZalteTra.Key;
import ZalteTra.Parameters;

import gui.components.StartButton;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/** Draws bright-field islet images with their GT and points the settings at folders. */
public final class Samples {
	public static final int[] ISLET = { 190, 70, 50 };
	public static final int[] EXO = { 225, 195, 180 };
	public static final int[] BG = { 242, 238, 232 };

	/**
	 * Saves name.png (red discs {x, y, r} and paler tissue discs on a light,
	 * unevenly lit background) and its GT name_gt.png (255, 128, 0) in dir.
	 */
	public static void draw(File dir, String name, int w, int h, int[][] islets, int[][] exo) {
		ColorProcessor cp = new ColorProcessor(w, h);
		ByteProcessor gt = new ByteProcessor(w, h);
		Random rnd = new Random(name.hashCode());
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int[] col = BG;
				int label = 0;
				if (inside(exo, x, y)) {
					col = EXO;
					label = 128;
				}
				if (inside(islets, x, y)) {
					col = ISLET;
					label = 255;
				}
				double shade = 0.9 + 0.1 * x / w;
				int[] rgb = new int[3];
				for (int c = 0; c < 3; c++)
					rgb[c] = (int) Math.max(0, Math.min(255, col[c] * shade + rnd.nextGaussian() * 4));
				cp.putPixel(x, y, rgb);
				gt.set(x, y, label);
			}
		new FileSaver(new ImagePlus(name, cp)).saveAsPng(new File(dir, name + ".png").getPath());
		new FileSaver(new ImagePlus(name, gt)).saveAsPng(new File(dir, name + "_gt.png").getPath());
	}

	private static boolean inside(int[][] discs, int x, int y) {
		for (int[] d : discs)
			if ((x - d[0]) * (x - d[0]) + (y - d[1]) * (y - d[1]) <= d[2] * d[2])
				return true;
		return false;
	}

	/** Sets the input folder of the key (and GT pattern "_gt") and the output folders to out. */
	public static void use(Key in, File dir, File out) {
		Parameters.setPath(in, dir.getPath());
		Parameters.setPath(Key.GT_DIR, dir.getPath());
		Parameters.setPattern(in, "");
		Parameters.setPattern(Key.GT_DIR, "_gt");
		for (Key key : new Key[] { Key.OUTPUT_DIR, Key.VALIDATION_DIR, Key.TRAINING_OUT })
			Parameters.setPath(key, out.getPath());
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(out, "classifier-HSV-RF").getPath());
	}

	/** @return the lines of the newest file in dir whose name starts with prefix */
	public static List<String> csv(File dir, String prefix) throws Exception {
		List<Path> found = Files.list(dir.toPath()).filter(p -> p.getFileName().toString().startsWith(prefix))
				.sorted().collect(Collectors.toList());
		return Files.readAllLines(found.get(found.size() - 1));
	}

	/** @return the values of the line's column */
	public static String value(List<String> csv, int line, String column) {
		return csv.get(line).split(",")[Arrays.asList(csv.get(0).split(",")).indexOf(column)];
	}

	/** Waits until the mode has run and the button is enabled again. */
	public static void waitFor(StartButton btn) throws InterruptedException {
		for (int i = 0; i < 1200 && !btn.isEnabled(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeLater(() -> { });
		if (!btn.isEnabled())
			throw new AssertionError("still running: " + btn.getText());
	}

	public interface Job {
		void run() throws Exception;
	}

	/** @return what the job printed; messages and the log go to System.out without the ImageJ window */
	public static String output(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		System.out.print(bytes);
		return bytes.toString();
	}
}
