/*
 * Gathers the plugin's fixed texts as string constants, so the window title (ZalteTra plus
 * VERSION), the classifier pane titles and the warnings read the same wherever they are used.
 */
package ZalteTra;

/**
 * Texts shared by the windows, messages and output files.
 */
public class StrDefs {
	public static final String VERSION = "1.0.0";
	public static final String CLASSIFIER_READ = "Classifier to use";
	/**
	 * Title of the classifier pane while the training mode is chosen, because only then is the
	 * classifier file written rather than read.
	 */
	public static final String CLASSIFIER_WRITE = "Classifier to write";
	public static final String ISLETS_PREFIX = "islets";
	public static final String PURITY_PREFIX = "purity";
	public static final String PATTERN_TIP_TEXT = "Comma-separated parts of the file names; empty takes all images";
	public static final String RGB_GT_WARN1 = "Ground truth image ";
	public static final String RGB_GT_WARN2 = " is not an 8-bit label image";
	public static final String SEL_EXISTING = "Please select an existing classifier file";
	public static final String WARNING = "Warning";
	public static final String WARN_FOLDER_SEL = "A folder was selected, please select a file";
	public static final String WARN_OWRITE_CLASSIFIER = "The classifier file exists. Overwrite it?";
}
