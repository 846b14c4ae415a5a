package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import util.ClassifierChkOverwrite;
import util.ParamReader;

public class PathSelectionPane extends JPanel 
{
	private static final long serialVersionUID = 1L;
	private final int dirFieldWidth = 30;
	private boolean getPath = true;
	private boolean fileSel	= false;
	private Parameters params;
	private JTextField pathField;
	private JPanel pattInPanel;
	private JPanel pattExPanel;
	private String titleStr;
	private JLabel title;
	private Key key;
	private String pattern;
	private String exPatt;
	private Map<String, JTextField> patternMap = new HashMap<String, JTextField>();
	
	/** Set up a JFileChooser for image files */
	private void setImageFileFilter(JFileChooser chooser)
	{
		FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
		chooser.addChoosableFileFilter(filter);
	}
	
	public MouseInputAdapter pathListener
	= new MouseInputAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			click(e, true);
		}
	};
	
	public FocusAdapter  pattInListener = new FocusAdapter()
	{
		@Override
		public void focusLost(FocusEvent e)
		{
			JTextField src = (JTextField)e.getSource();
			String text = src.getText();
			Parameters.setPattern(key, text);
		}
	};
	
	public FocusAdapter  pattExListener = new FocusAdapter()
	{
		@Override
		public void focusLost(FocusEvent e)
		{
			JTextField src = (JTextField)e.getSource();
			String text = src.getText();
			Parameters.setPattern(Key.GT_DIR, text);
		}
	};
	
	public MouseInputAdapter fileListener
	= new MouseInputAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			click(e, false);
		}
	};
	
	/**
	 * Constructor for a pattern area which has a default match pattern 
	 * and no external pattern. Will present a dialog for directory-based patterns 
	 * or file dialog for file-based patterns.
	 * @param params	Parameters object
	 * @param titleStr	Title for the field
	 * @param key		Key for this parameter (IN_TRAINING etc)
	 * @param pathToolTip ToolTip text
	 * @param fileSel	Flag: if true will present a file dialog
	 */
	public PathSelectionPane(
			Parameters 	params, 
			String 		titleStr,
			Key			key,
			String 		pathToolTip,
			boolean		fileSel)
	{
		this(params, titleStr, key, "Pattern", pathToolTip, fileSel, "");
	}
	
	/**
	 * Constructor for a pattern area which has a given match pattern 
	 * and no external pattern. 
	 * Will present a dialog for directory-based patterns 
	 * or file dialog for file-based patterns.
	 * @param params	Parameters object
	 * @param titleStr	Title for the field
	 * @param key		Key for this parameter (IN_TRAINING etc)
	 * @param pattern	Initial pattern text
	 * @param pathTiptext ToolTip text
	 * @param fileSel	Flag: if true will present a file dialog
	 */
	public PathSelectionPane(
			Parameters 	params, 
			String 		titleStr,
			Key			key,
			String		pattern,
			String 		pathTiptext,
			boolean		fileSel)
	{
		this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
	}

	/**
	 * Constructor for a pattern area with a match pattern and an external pattern.
	 * Will present a dialog for directory-based patterns 
	 * or file dialog for file-based patterns.
	 * @param params	Parameters object
	 * @param titleStr	Title for the field
	 * @param key		Key for this parameter (IN_TRAINING etc)
	 * @param pattern	Initial pattern text
	 * @param pathTiptext ToolTip text
	 * @param fileSel	Flag: if true will present a file dialog
	 * @param exPatt	External pattern
	 */
	public PathSelectionPane(
			Parameters 	params, 
			String 		titleStr,
			Key			key,
			String		pattern,
			String 		pathTiptext,
			boolean		fileSel,
			String		exPatt)
	{
		this.params 	= params;
		this.titleStr   = titleStr;
		this.key 		= key;
		this.fileSel	= fileSel; 
		this.pattern	= pattern;
		this.exPatt		= exPatt;

		if (titleStr == StrDefs.CLASSIFIER_WRITE 
			|| titleStr == StrDefs.CLASSIFIER_READ) getPath = false;

		setLayout(new MigLayout("ins 0", "[][grow, fill]"));

		pathField 		= new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathTiptext);
		// set listener according to whether we are getting a file/classifier or directory
		if (fileSel) pathField.addMouseListener(fileListener);
		else pathField.addMouseListener(pathListener);
		
		String path = Parameters.getPath(key);
		pathField.setText(path);

		title = new JLabel(titleStr);
		add(title, 	 			"growx, span 2, push, wrap");
		add(pathField,			"span 2, growx, push, wrap");

		if (!fileSel)
		{
			if (pattern != null && pattern.length() > 0) 
			{
				pattInPanel = patternFieldSetup(pattern, key);
				textFocusSetup(patternMap.get(pattern), pattInListener);
			}

			if (exPatt.length() > 0) 
			{
				pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
				textFocusSetup(patternMap.get(exPatt), pattExListener);
			}
		}
	}
	
	
	private JPanel patternFieldSetup(final String pattern, Key key)
	{
		JPanel panel = new JPanel();
		panel.setBorder(new CompoundBorder());
		panel.setLayout(new MigLayout("ins 0", "", ""));
		JLabel pattInLabel = new JLabel(pattern);
		panel.add(pattInLabel, "");
		JTextField field = new JTextField();
		patternMap.put(pattern, field);
		field.setText(Parameters.getPattern(key));
		field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
		panel.add(field, "growx, span, push, wrap");
		add(panel, "wrap, span, push, growx");
		return panel;
	}
	
	/**
	 * Set the key and update the relevant parameter
	 * @param key
	 */
	public void setKey(Key key)
	{
		this.key = key;
		pathField.setText(Parameters.getPath(key));
		
		// update the pattern to that associated with @key
		patternMap.get(pattern).setText(Parameters.getPattern(key));
		if (!Parameters.useSingleDir)
		{
			if (pattExPanel != null)
			{
				pattExPanel.setVisible(key != Key.IN_TRAINING);
			}
		}
		else if (exPatt.length() > 0)
		{
			patternMap.get(exPatt).setText(Parameters.getPattern(Key.GT_DIR));
		}
	}
	
	/**
	 * Set the title identifying this PathSelectionPanel
	 * @param titleStr
	 */
	public void setTitle(String titleStr)
	{
		title.setText(titleStr);
		this.titleStr = titleStr;
	}
	
	/**
	 * Given a supplied key, set the path prescribed 
	 * by the parameter map found in Params. Can be used for resetting. 
	 * @param key
	 */
	public void setPath(Key key)
	{
		String path = Parameters.getPath(key);
		pathField.setText(path);
	}
	
	/**
	 * Set the GT directory pattern for use when checking directory for GT
	 * @param key
	 */
	public void setGTPattern(Key key)
	{
		patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
	}
	
	/**
	 * User can select a file or directory or cancel
	 * This method is called when the path or filename text in the GUI field is clicked
	 * @param e	Event generated by mouse click
	 * @param getPath If true get the directory in which the file resides
	 * true	-> used to select a path to a set of images (patterns, IHC dirs)
	 * false-> used to select a filename (Classifier)
	 */
	private void click(MouseEvent e, boolean getPath)
	{
		boolean cancelled = false;

		// Use the cross-platform look and feel for the file chooser
		try {
			UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}

		JFileChooser chooser = new JFileChooser();

		/* 	Set the current directory to be the existing path in the field, 
		 * 	or if this does not exist, to the parent directory of the field. */
		File pfile = new File(pathField.getText());
		if (pfile.exists() && pfile.isDirectory())
			chooser.setCurrentDirectory(pfile);
		else chooser.setCurrentDirectory(pfile.getParentFile());

		chooser.setDialogTitle(titleStr);

		setImageFileFilter(chooser);
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		if (getPath) chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		else chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		/* Which field is the user refering to? */
		JTextField src = (JTextField)e.getSource();
		String path = "";
		/* keep asking until a path is chosen or the dialog is cancelled */ 
		
		while (path.isEmpty() && cancelled != true)
		{
			int chooserOutput;

			/* User can select a file object or save a new one to the system*/
			if (Parameters.classifierOwriteCheck && fileSel)
				chooserOutput = chooser.showSaveDialog(chooser);
			else chooserOutput = chooser.showOpenDialog(chooser);

			if (chooserOutput == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();

				if (getPath)
				{

					if (file.isFile()) path = file.getParent();
					else path = file.toString();

				} else { /* Use to get filename for storing/retrieving classifiers */ 
					path = ClassifierChkOverwrite.checkFile(file);
				}

				/* Blank result means no usable path was returned, so ask again */
				if (!path.isEmpty()) 
				{
					String oldPath = src.getText();
					src.setText(path);
					Parameters.setPath(key, path);
					// use as default directory the next time a dialog is opened
					OpenDialog.setDefaultDirectory(path);
					// need to do some processing for particular paths ...
					switch(key) 
					{
					case IN_EVAL:
						// sets up the parameters when a new directory has been selected
						ParamReader.readParams(key); 
						break;
					case CLASSIFIER_NAME: // sets the name of the old classifier before overwriting it
						Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
						break;
					default: 
						break;
					}
					/* If the classifier is to get data from a single directory, then just do it 
					 * if a subdirectory has been selected */
					if (Parameters.useSingleDir) 
					{
						switch (key) 
						{
						/* we have to change the GT and Validation directories when the working
						 * directory changes. */	
						case IN_TRAINING:
						case IN_EVAL:
							Parameters.setPath(Key.GT_DIR, path); 
						case OUTPUT_DIR: 
							break;
						default:
							continue;
						}
						Parameters.setPath(Key.VALIDATION_DIR, path);
					}
				}			
			/* Or the user presses Cancel */
			} else if (chooserOutput == JFileChooser.CANCEL_OPTION)
			{
				cancelled = true;
			}
		}
	}

	private void textFocusSetup(JTextField field, FocusListener listener)
	{
		field.addFocusListener(listener);
	}

}
