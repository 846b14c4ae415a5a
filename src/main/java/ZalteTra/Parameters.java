package ZalteTra;

import imgreader.DataAccess;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import valnoren.JPreferencesStorage;
import valnoren.ValnoRen;

/**
 * Settings and processing flags shared by all modes. Paths, patterns, pixel
 * size, threshold and operator are kept in the user preferences.
 */
public class Parameters {

	private static final ValnoRen storage = new JPreferencesStorage();

	/** Image file extensions that are read. */
	public static final String[] EXTENSIONS = { "tif", "tiff", "bmp", "png", "jpg" };

	/** Width and start of the Ricordi diameter classes [µm]. */
	public static int ricordiBinWidth = 50;
	public static int ricordiOffset = 0;
	/** Lower limits of the Ricordi classes [µm]. */
	public static int[] isletX = IntStream.range(0, 15).map(i -> ricordiOffset + i * ricordiBinWidth).toArray();
	/** Labels of the Ricordi classes; the last one takes all larger islets. */
	public static List<String> ricBins = IntStream.range(0, isletX.length)
			.mapToObj(i -> i < isletX.length - 1 ? isletX[i] + "-" + isletX[i + 1] : ">" + isletX[i])
			.collect(Collectors.toList());
	public static int ricordiNBins = ricBins.size();

	/** Pixel size [µm], optical magnification and the smallest islet diameter [µm]. */
	public static double dXpixNorm = storage.getDouble(Key.PIXSIZE) > 0 ? storage.getDouble(Key.PIXSIZE) : 1.0;
	public static double optMagnif = 1.0;
	public static double thrDiam = storage.getDouble(Key.THRDIAM);

	public static String operator = storage.getString(Key.OPERATOR);
	public static String note = "";

	/** Border [px] cut from images and GT, and the subsampling factor for resizing. */
	public static int crop = 0;
	public static int subsampling = 4;

	/** Colours of true/false positives/negatives in the validation map. */
	public static int[] tp = { 0, 255, 0 };
	public static int[] tn = { 0, 0, 0 };
	public static int[] fp = { 255, 0, 0 };
	public static int[] fn = { 0, 0, 255 };

	/** Processing flags, set from zaltetra_params.txt. */
	public static boolean prenormalized = false;
	public static boolean showNormalized = false;
	public static boolean dropBlue = false;
	public static boolean saveProbabs = false;
	public static boolean resizeBeforeNormalization = false;
	public static boolean saveNormalized = false;
	public static boolean useProbMap = false;
	public static boolean purity = false;
	public static boolean edges = false;
	public static boolean isletsSampler = true;
	public static boolean doResize = false;

	public static boolean useClassifier = true;
	public static boolean useGC = true;
	/** Images and GT are given by a test instead of being read. */
	public static boolean test = false;
	/** Images and their GT lie in one folder. */
	public static boolean useSingleDir = true;
	public static boolean classifierConfirmed = false;
	public static boolean classifierOwriteCheck = false;

	public static String getPath(Key key) {
		if (key == Key.CLASSIFIER_NAME || key == Key.OLD_CLASSIFIER_NAME)
			return storage.getFile(key, "classifier-HSV-RF");
		return storage.getDir(key);
	}

	public static void setPath(Key key, String path) {
		storage.setDir(key, path);
	}

	public static String getPattern(Key key) {
		return storage.getPattern(key);
	}

	public static void setPattern(Key key, String pattern) {
		storage.setPattern(key, pattern);
	}

	public static void setDouble(Key key, double value) {
		storage.setDouble(key, value);
	}

	public static void setOperator(String name) {
		operator = name;
		storage.putString(Key.OPERATOR, name);
	}

	/** @return the folder, pattern and image extensions of the key */
	public static DataAccess getData(Key key) {
		return new DataAccess(getPath(key), getPattern(key), EXTENSIONS);
	}
}
