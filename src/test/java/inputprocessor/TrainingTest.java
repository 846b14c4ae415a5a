/*
 * Runs training end to end on two drawn 300 x 300 images. TrainingProcessor writes a classifier
 * and a protocol CSV into the temporary folder, and WekaHandler then loads that classifier in a
 * separate JVM. A helper thread answers the overwrite dialogs of ClassifierChkOverwrite. A
 * parameter file selects the regular sampler, whose pixel counts are checked. Before each test,
 * the drawing and Samples.use make the folder the training input, GT and output.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.*;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import gui.components.StartButton;

import ij.IJ;
import ij.io.FileSaver;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;
import util.ClassifierChkOverwrite;
import util.ParamReader;

class TrainingTest {
	@TempDir
	File tmp;

	@BeforeEach
	void images() {
		Samples.draw(tmp, "t1", 300, 300, new int[][] { { 80, 80, 30 }, { 200, 200, 40 } }, new int[][] { { 80, 220, 45 } });
		Samples.draw(tmp, "t2", 300, 300, new int[][] { { 150, 150, 25 } }, new int[][] { { 230, 80, 40 } });
		Samples.use(Key.IN_TRAINING, tmp, tmp);
	}

	/**
	 * The processor runs in the background through execute, so output is captured until waitFor
	 * sees the button enabled again.
	 */
	private static String train() throws Exception {
		StartButton btn = new StartButton("");
		btn.disable(RunningMode.TRAINING);
		return Samples.output(() -> {
			new TrainingProcessor(btn).execute();
			Samples.waitFor(btn);
		});
	}

	@Test
	void trainingSavesClassifierAndProtocol() throws Exception {
		Parameters.setOperator("Carol");
		assertTrue(train().contains("The training has finished."));
		List<String> protocol = Samples.csv(tmp, "classifier-HSV-RF_protocol_");
		assertEquals(Arrays.asList("ZalteTra version:," + StrDefs.VERSION, "Classifier:,classifier-HSV-RF",
				"Path:," + tmp.getPath(), "Operator:,Carol"), protocol.subList(0, 4));
		// Date and time change on each run, so only their format is checked.
		assertTrue(protocol.get(4).matches("Date:,\\d\\d\\.\\d\\d\\.\\d{4}") && protocol.get(5).matches("Time:,\\d\\d:\\d\\d"));
		assertEquals(Arrays.asList("Image,GT", "t1.png,t1_gt.png", "t2.png,t2_gt.png"), protocol.subList(6, 9));

		// WekaHandler.main reads data/classifier-HSV-RF and data/img/test_image.jpg
		File data = new File(tmp, "data/img");
		data.mkdirs();
		Files.copy(new File(tmp, "classifier-HSV-RF").toPath(), new File(tmp, "data/classifier-HSV-RF").toPath());
		new FileSaver(IJ.openImage(new File(tmp, "t1.png").getPath())).saveAsJpeg(new File(data, "test_image.jpg").getPath());
		// A child JVM with the test classpath is started in tmp so that WekaHandler's relative
		// data paths resolve there. It runs headless so no window opens, and exit code 0 means it
		// finished without failing.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "segmentation.WekaHandler").directory(tmp).inheritIO().start();
		assertEquals(0, main.waitFor());
	}

	/**
	 * Answers the next dialog and returns its message. A dialog resets its value
	 * when its "shown" event is handled, so the answer waits for that event.
	 */
	private static String[] answer(Object value) {
		String[] message = new String[1];
		// Polls every 50 ms for a visible JDialog, because the caller stays inside checkFile until
		// the dialog is answered.
		new Thread(() -> {
			JDialog dialog = null;
			while (dialog == null) {
				IJ.wait(50);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isVisible())
						dialog = (JDialog) w;
			}
			JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
			message[0] = String.valueOf(pane.getMessage());
			IJ.wait(100);
			try {
				// The empty task runs on the event thread only after the events queued before it.
				SwingUtilities.invokeAndWait(() -> { }); // the shown event has been handled
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			SwingUtilities.invokeLater(() -> pane.setValue(value));
		}).start();
		// The thread fills the array before it answers, so the message is there once checkFile has
		// returned.
		return message;
	}

	@Test
	void existingClassifierIsOverwrittenOnlyWhenConfirmed() throws Exception {
		File existing = new File(tmp, "t1.png");
		Parameters.classifierOwriteCheck = true;
		String[] asked = answer(JOptionPane.YES_OPTION);
		// With the check on, an existing file is kept only if YES is answered, and then its path
		// comes back.
		assertEquals(existing.getPath(), ClassifierChkOverwrite.checkFile(existing));
		assertEquals(StrDefs.WARN_OWRITE_CLASSIFIER, asked[0]);
		answer(JOptionPane.NO_OPTION);
		assertEquals("", ClassifierChkOverwrite.checkFile(existing));
		asked = answer(JOptionPane.OK_OPTION);
		// A folder brings a different warning and yields "" after OK.
		assertEquals("", ClassifierChkOverwrite.checkFile(tmp));
		assertEquals(StrDefs.WARN_FOLDER_SEL, asked[0]);
		// No answer thread is started here: a file that does not exist returns its path without a
		// dialog.
		assertEquals(new File(tmp, "new").getPath(), ClassifierChkOverwrite.checkFile(new File(tmp, "new")));
	}

	@Test
	void regularSamplerTakesSubsampledImagesAndGroundTruth() throws Exception {
		// isletSampler set to false selects the regular sampler for the training that ParamReader
		// configures.
		Files.write(new File(tmp, "zaltetra_params.txt").toPath(), "Parameter,Value\nisletSampler,false\n".getBytes());
		Parameters.setPath(Key.IN_EVAL, tmp.getPath());
		ParamReader.readParams(Key.IN_EVAL);
		Matcher counts = Pattern.compile("Isl: (\\d+), Exo: (\\d+), Bg: (\\d+)").matcher(train());
		assertTrue(counts.find());
		// every pixel of two 300 x 300 images subsampled by 4
		int isl = Integer.parseInt(counts.group(1));
		// 300 / 4 = 75, so each image gives 75 x 75 samples, and the three classes must add up to
		// 2 x 5625 = 11250.
		assertEquals(2 * 75 * 75, isl + Integer.parseInt(counts.group(2)) + Integer.parseInt(counts.group(3)));
		// Islet samples follow the disc areas: π(30² + 40² + 25²) / 16 ≈ 614, accepted within 30.
		assertEquals(Math.PI * (900 + 1600 + 625) / 16, isl, 30);
		assertTrue(new File(tmp, "classifier-HSV-RF").isFile());
	}
}
