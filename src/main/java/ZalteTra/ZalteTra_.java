/*
 * Builds the plugin window and starts the chosen mode. The mode box, path panes, spinners and
 * operator field all read and write the shared Parameters settings. Choosing a mode moves the
 * input pane to that mode's input key and retitles the classifier pane. Start disables the button,
 * points the GT folder at the input folder when images and GT share one, and hands off to
 * TrainingProcessor, PurityProcessor or AVProcessor. The first two run as SwingWorkers;
 * AVProcessor's run is called directly.
 */
package ZalteTra;

import gui.components.PathSelectionPane;
import gui.components.SpinnerPane;
import gui.components.StartButton;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import inputprocessor.AVProcessor;
import inputprocessor.PurityProcessor;
import inputprocessor.TrainingProcessor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The plugin: its window chooses the mode, the folders, the classifier and
 * the sizes, and starts the chosen mode.
 */
public class ZalteTra_ implements PlugIn {

	/**
	 * Starts as ANALYSIS, so the first panes use the analysis input key; setMode replaces it on
	 * each change of the box.
	 */
	private RunningMode mode = RunningMode.ANALYSIS;
	private PathSelectionPane inPane;
	private PathSelectionPane classifierPane;
	private StartButton startBtn;
	JFrame frame;

	/** Starts ImageJ and opens the plugin window. */
	public static void main(String[] args) {
		new ImageJ();
		IJ.runPlugIn(ZalteTra_.class.getName(), "");
	}

	@Override
	public void run(String arg) {
		Parameters params = new Parameters();
		JComboBox<RunningMode> modeBox = new JComboBox<>(RunningMode.values());
		modeBox.setSelectedItem(mode);
		inPane = new PathSelectionPane(params, "Input folder", mode.dirIn(), "Image pattern",
				"Click to choose the folder of the images", false, "GT pattern");
		classifierPane = new PathSelectionPane(params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME,
				"Click to choose the classifier file", true);
		PathSelectionPane outPane = new PathSelectionPane(params, "Output folder", Key.OUTPUT_DIR, "",
				"Click to choose the folder of the results", false);
		SpinnerPane pixSize = new SpinnerPane("Pixel size", Parameters.dXpixNorm, 1000, 0.1, Key.PIXSIZE, "\u00b5m");
		SpinnerPane thrDiam = new SpinnerPane("Smallest islet diameter", Parameters.thrDiam, 10000, 1, Key.THRDIAM, "\u00b5m");
		JTextField operator = new JTextField(Parameters.operator, 20);
		// The operator name goes to the preferences through setOperator when the field loses
		// focus, not on each keystroke.
		operator.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Parameters.setOperator(operator.getText());
			}
		});
		startBtn = new StartButton(mode.startStr());
		modeBox.addActionListener(e -> setMode((RunningMode) modeBox.getSelectedItem()));
		startBtn.addActionListener(e -> start());

		JPanel panel = new JPanel(new MigLayout("", "[grow, fill]"));
		panel.add(new JLabel("Mode"), "split 2");
		panel.add(modeBox, "wrap");
		panel.add(inPane, "wrap");
		panel.add(classifierPane, "wrap");
		panel.add(outPane, "wrap");
		panel.add(pixSize.getPane(), "wrap");
		panel.add(thrDiam.getPane(), "wrap");
		panel.add(new JLabel("Operator"), "split 2");
		panel.add(operator, "wrap");
		panel.add(startBtn);
		frame = new JFrame("ZalteTra " + StrDefs.VERSION);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	private void setMode(RunningMode mode) {
		this.mode = mode;
		inPane.setKey(mode.dirIn());
		// Only training writes a classifier, so only then is the overwrite check set and the pane
		// titled for writing.
		Parameters.classifierOwriteCheck = mode == RunningMode.TRAINING;
		classifierPane.setTitle(Parameters.classifierOwriteCheck ? StrDefs.CLASSIFIER_WRITE : StrDefs.CLASSIFIER_READ);
		startBtn.enable(mode);
	}

	private void start() {
		// Disabled first so a second Start cannot launch another run meanwhile; the training and
		// purity processors enable it again in their done.
		startBtn.disable(mode);
		// the GT lies beside the images of the mode
		if (Parameters.useSingleDir)
			Parameters.setPath(Key.GT_DIR, Parameters.getPath(mode.dirIn()));
		switch (mode) {
		case TRAINING:
			new TrainingProcessor(startBtn).execute();
			break;
		case PURITY:
			new PurityProcessor(startBtn).execute();
			break;
		// Covers VALIDATION and ANALYSIS, which share one processor that receives the mode.
		default:
			new AVProcessor(mode, startBtn).run();
		}
	}
}
