package ZalteTra;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Classes of the ground-truth label images and their pixel values.
 */
public enum GT {
	ISL, BG, EXO;

	/** Binds each class to its label value in the GT images. */
	public static BidiMap<GT, Integer> map = new DualHashBidiMap<>();

	static {
		resetMap();
	}

	/** Restores the standard labels: islet 255, exocrine 128, background 0. */
	public static void resetMap() {
		map.clear();
		map.put(ISL, 255);
		map.put(EXO, 128);
		map.put(BG, 0);
	}

	/** @return the Weka class index: ClassI 0, ClassB 1, ClassE 2 */
	public int toInt() {
		return ordinal();
	}
}
