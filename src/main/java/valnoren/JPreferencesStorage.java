/*
 * Stores and retrieves user settings (directories, file paths, filename patterns, numbers and
 * strings) in java.util.prefs under one user node. Each Key's string form is the preference name,
 * and patterns use that name with a suffix added. Most getters fall back to a computed default,
 * often the current or home directory, when nothing has been saved. getDirList uses a saved
 * pattern to list matching image files in a directory.
 */
package valnoren;

import ZalteTra.Key;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class JPreferencesStorage implements ValnoRen {
    public static String PREFS_ROOT = "zaltetra";
    public static String PATTERN_SUFFIX = "_PATTERN";

    /**
     * All settings live under the node named by PREFS_ROOT beneath the user root, so they persist
     * per user between runs.
     */
    Preferences prefs = Preferences.userRoot().node(PREFS_ROOT);


    public String getDir(Key key) {
        // The default is ImageJ's current directory, or the home directory if there is none. It is
        // used only when the key was never set.
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }
        return prefs.get(key.toString(), dir);
    }

    public String getDir(Key key, String init) {
        return prefs.get(key.toString(), init);
    }

    /**
     * Lookup order: the saved output directory, then the saved training input directory, then an
     * empty string.
     */
    public String getCSVDir() {
        String imgDir = prefs.get(Key.OUTPUT_DIR.toString(), "");
        if(imgDir.isEmpty()) {
            imgDir = prefs.get(Key.IN_TRAINING.toString(), "");
        }
        return prefs.get(Key.OUTPUT_DIR.toString(), imgDir);
    }

    public void setDir(Key key, String dir) {
        if(dir != null) {
            prefs.put(key.toString(), dir);
            try {
                // Only setDir flushes immediately. A BackingStoreException is printed, and the
                // value stays in the node.
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else {
            throw new IllegalArgumentException("dir must be non-null");
        }
    }

    public File[] getDirList(String pattern, String dir) {
        // The pattern is used as a regular expression, so its metacharacters take effect. Only
        // names ending in one of the listed image extensions pass, in any letter case.
        FileFilter filter = FileFilterUtils.and(new RegexFileFilter(".*" + pattern + ".*"),
                new SuffixFileFilter(new String[] { ".tif", ".tiff", ".bmp", ".png", ".jpg" }, IOCase.INSENSITIVE));
        File imgDir = new File(dir);
        File[] files = imgDir.listFiles(filter);
        // listFiles returns null when dir is not a readable directory. An existing directory with
        // no matches gives an empty array and no error.
        if (files == null) {
            IJ.error("No image files in directory " + dir);
            throw new RuntimeException("Macro canceled");
        }
        // Case-insensitive name order, so the files come back in a stable order.
        Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        return files;
    }

    public String getFile(Key key) {
        return prefs.get(key.toString(), "");
    }

    public String getFile(Key key, String initName) {
        String dir = IJ.getDirectory("current");
        if (dir == null)
            dir = IJ.getDirectory("home");
        // The default is initName inside the current or home directory.
        dir = Paths.get(dir, initName).toString();
        return prefs.get(key.toString(), dir);
    }

    public String getPattern(Key key){
        // Patterns are stored under the key name plus PATTERN_SUFFIX, so they never collide with
        // the directory value saved under the same key.
        return prefs.get(key.toString() + PATTERN_SUFFIX, "");
    }
    public void setPattern(Key key, String pattern) {
        prefs.put(key.toString() + PATTERN_SUFFIX, pattern);
    }

    public double getDouble(Key key) {
        return prefs.getDouble(key.toString(), 0.);
    }
    public void setDouble(Key key, double value) {
        prefs.putDouble(key.toString(), value);
    }

    public String getString(Key key) {
        return prefs.get(key.toString(), "");
    }

    public void putString(Key key, String value) {
        prefs.put(key.toString(), value);
    }
}
