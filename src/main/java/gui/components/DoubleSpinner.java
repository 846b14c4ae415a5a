/*
 * Wraps a JSpinner around a SpinnerNumberModel built from doubles, so get and set exchange the
 * value as a double.
 */
package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of double values.
 */
@SuppressWarnings("serial")
public class DoubleSpinner extends JSpinner {

	public DoubleSpinner(double init, double min, double max, double step) {
		super(new SpinnerNumberModel(init, min, max, step));
	}

	public double get() {
		return ((Number) getValue()).doubleValue();
	}

	public void set(double value) {
		setValue(value);
	}
}
