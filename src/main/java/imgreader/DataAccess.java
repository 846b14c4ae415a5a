package imgreader;

/**
 * A folder, a file name pattern and the image extensions to read from it.
 */
public class DataAccess {
    private final String path;
    private final String pattern;
    private final String[] extensions;

    public DataAccess(String path, String pattern, String[] extensions) {
        this.path = path;
        this.pattern = pattern;
        this.extensions = extensions;
    }

    public String getPath() {
        return path;
    }

    public String getPattern() {
        return pattern;
    }

    public String[] getExtensions() {
        return extensions;
    }
}
