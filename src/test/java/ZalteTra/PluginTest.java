/*
 * Drives the plugin window on the Swing event thread: selects and starts each running mode against
 * a folder that does not exist, edits settings and checks that a second JVM reads them back, and
 * feeds an options file to the parameter reader.
 */
package ZalteTra;

import static org.junit.jupiter.api.Assertions.*;

import gui.components.DoubleSpinner;
import gui.components.StartButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Samples;
import util.ParamReader;

class PluginTest {
	@TempDir
	File tmp;

	/**
	 * Depth-first walk in component order, so get(0) on the result is the first match in the
	 * component tree.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static ZalteTra_ open() throws Exception {
		ZalteTra_ plugin = new ZalteTra_();
		// invokeAndWait blocks until the window is built, so the frame can be searched as soon as
		// this returns.
		SwingUtilities.invokeAndWait(() -> plugin.run(""));
		return plugin;
	}

	@Test
	@SuppressWarnings("unchecked")
	void windowChoosesAndStartsEveryMode() throws Exception {
		ZalteTra_ plugin = open();
		// The mode chooser is taken to be the first combo box in the frame.
		JComboBox<RunningMode> modes = find(plugin.frame, JComboBox.class).get(0);
		StartButton start = find(plugin.frame, StartButton.class).get(0);
		for (RunningMode mode : RunningMode.values()) {
			// Pointing each mode's input at a folder that does not exist makes every start end at
			// once with the message checked below.
			Parameters.setPath(mode.dirIn(), new File(tmp, "missing").getPath());
			SwingUtilities.invokeAndWait(() -> modes.setSelectedItem(mode));
			// The classifier label has to switch between its write text in training and its read
			// text in the other modes.
			String title = mode == RunningMode.TRAINING ? StrDefs.CLASSIFIER_WRITE : StrDefs.CLASSIFIER_READ;
			assertTrue(find(plugin.frame, JLabel.class).stream().anyMatch(l -> title.equals(l.getText())));
			String out = Samples.output(() -> {
				SwingUtilities.invokeAndWait(start::doClick);
				Samples.waitFor(start);
			});
			assertTrue(out.contains("No image files in directory"), mode.toString());
			// Once the run ends, the button must show the start text of the selected mode again.
			assertEquals(mode.startStr(), start.getText());
		}
	}

	@Test
	void settingsComeBackAfterRestart() throws Exception {
		ZalteTra_ plugin = open();
		List<DoubleSpinner> spinners = find(plugin.frame, DoubleSpinner.class);
		// The operator field is picked out by its width of 20 columns.
		JTextField operator = find(plugin.frame, JTextField.class).stream()
				.filter(f -> f.getColumns() == 20).findFirst().get();
		JSpinner.NumberEditor thrEditor = (JSpinner.NumberEditor) spinners.get(1).getEditor();
		SwingUtilities.invokeAndWait(() -> {
			spinners.get(0).set(2.5);
			operator.setText("Bob");
			// Focus listeners are called directly, so the field commits its text without the
			// window really losing focus.
			for (FocusListener l : operator.getFocusListeners())
				l.focusLost(new FocusEvent(operator, FocusEvent.FOCUS_LOST));
			// typed: not a number, then a number with the locale's grouping separator
			for (String typed : new String[] { "abc", thrEditor.getFormat().format(1040.0) }) {
				// abc must be rejected, and the second text, formatted by the editor itself,
				// carries the locale's grouping separator; the expected 1040.0 after restart shows
				// both cases.
				thrEditor.getTextField().setText(typed);
				for (FocusListener l : thrEditor.getTextField().getFocusListeners())
					l.focusLost(new FocusEvent(thrEditor.getTextField(), FocusEvent.FOCUS_LOST));
			}
		});
		Parameters.setPath(Key.IN_ANALYSIS, tmp.getPath());
		Parameters.setPattern(Key.IN_ANALYSIS, "islets");
		// Flushing writes the preferences out before the second JVM starts and reads them.
		Preferences.userRoot().node("zaltetra").flush();

		// Same class path and preferences root, running main below, so the child sees exactly the
		// settings stored here.
		Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				PluginTest.class.getName()).start();
		String settings = IOUtils.toString(restart.getInputStream(), "UTF-8").trim();
		assertEquals("2.5 1040.0 Bob " + tmp.getPath() + " islets", settings);
	}

	/** Prints the settings as a new start reads them. */
	public static void main(String[] args) {
		// Field order must match the expected line in settingsComeBackAfterRestart.
		System.out.println(Parameters.dXpixNorm + " " + Parameters.thrDiam + " " + Parameters.operator + " "
				+ Parameters.getPath(Key.IN_ANALYSIS) + " " + Parameters.getPattern(Key.IN_ANALYSIS));
	}

	@Test
	void optionsFileSetsFlagsAndLogsUnknownOnes() throws Exception {
		// A header line, two known flags and one unknown option.
		Files.write(new File(tmp, "zaltetra_params.txt").toPath(),
				"Parameter,Value\nsaveProbabs,true\nisletSampler,false\nnoSuchOption,true\n".getBytes());
		Parameters.setPath(Key.IN_EVAL, tmp.getPath());
		String log = Samples.output(() -> ParamReader.readParams(Key.IN_EVAL));
		// doResize, absent from the file, must still be true.
		assertTrue(Parameters.saveProbabs && !Parameters.isletsSampler && Parameters.doResize);
		assertTrue(log.contains("Parameter noSuchOption not recognized"));
		assertTrue(log.contains("isletSampler: false"));
	}
}
