/*
 * A button whose label and enabled state follow a run: disable shows the mode's running text, and
 * finished restores the start text, then shows the mode's finish message.
 */
package gui.components;

import ZalteTra.RunningMode;

import ij.IJ;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class StartButton extends JButton {

  public StartButton(String text)
  {
    super(text);
  }

  public void enable(RunningMode mode)
  {
    setEnabled(true);
    setText(mode.startStr());
  }

  public void finished(RunningMode mode)
  {
    enable(mode);
    IJ.showMessage(mode.finishedStr());
  }

  public void disable(RunningMode mode)
  {
    setText(mode.runStr());
    setEnabled(false);
  }
}
