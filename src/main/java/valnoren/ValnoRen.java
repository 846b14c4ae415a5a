/*
 * Declares the settings store used by the program: keyed getters and setters for directories,
 * files, patterns, numbers and strings, plus listing of matching image files.
 */
package valnoren;

import ZalteTra.Key;

import java.io.File;

public interface ValnoRen {
    String getDir(Key key);
    String getDir(Key key, String init);
    String getFile(Key key);
    String getFile(Key key, String initName);

    double getDouble(Key key);
    String getString(Key key);

    void putString(Key key, String value);
    void setDouble(Key key, double  value);

    String getPattern(Key key);
    void setPattern(Key key, String pattern);

    String getCSVDir();

    void setDir(Key key, String dir);

    File[] getDirList(String pattern, String dir);
}
