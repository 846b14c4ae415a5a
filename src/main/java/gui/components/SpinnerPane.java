package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

//TODO spinner's editor to lock to @lim
/**
 * A labelled spinner with units, held in a JPanel
 *
 */
public class SpinnerPane
{
	private JPanel pane = new JPanel(new MigLayout("ins 0"));
	private DoubleSpinner spinner;
	
	/**
	 * Constructor sets up a spinner in a JPanel that sees its change state and updates a given param
	 * @param prompt
	 * @param init
	 * @param lim
	 * @param inc
	 * @param key
	 * @param units
	 */
	public SpinnerPane(
			String prompt, 
			double init, 
			double lim, 
			double inc,
			Key key, 
			String units)
	{

		// label
		JLabel label = new JLabel(prompt);
		pane.add(label);
		// spinner
		spinner = new DoubleSpinner(init, 0.0, lim, inc);
		spinner.addChangeListener(new ChangeListener() 
				{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				double val = spinner.get();
				// Set this parameter when the spinner string has changed
				switch(key) 
				{
				case PIXSIZE:
					Parameters.dXpixNorm = val;
					break;
				case THRDIAM:
					Parameters.thrDiam = val;
				default:
					break;
				}
				Parameters.setDouble(key, val);
			}
				});
		// now allow for user to enter their own value of spinner
		JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor)spinner.getEditor();
		final JTextField editor = numEditor.getTextField();
		editor.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent arg0) {}

			@Override
			public void focusLost(FocusEvent e)
			{
				String str = editor.getText().trim();
				try {
					// the editor's format reads the locale's separators
					double val = numEditor.getFormat().parse(str).doubleValue();
					spinner.set(val);
				} catch (ParseException ex) {
					// no number: the editor shows the spinner's value again
				}
			}			
		});

		pane.add(spinner);
		// units
		pane.add(new JLabel(units), "wrap 1");
	}

	public JPanel getPane()
	{
		return pane;
	}

	public DoubleSpinner getSpinner()
	{
		return spinner;
	}

}
