package imgreader;

import ZalteTra.Key;
import ZalteTra.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public PatternList() {  }

    public PatternList(List<String> pattList) {
        this.addAll(pattList);
    }

    public PatternList(String pattern) {
        this.add(pattern);
    }

    public PatternList(Key... keys) {
        this.addPattern(keys);
    }

    public PatternList(Key key) {
        this.addPattern(key);
    }

    /**
     * Adds the comma-separated, lower-cased patterns stored for each key.
     *
     * @param keys  parameter keys
     */
    void addPattern(Key... keys) {
        for (Key key : keys) {
            final String pattern = Parameters.getPattern(key);
            if (!pattern.isEmpty())
                this.addAll(Arrays.asList(pattern.toLowerCase().split(",")));

        }
    }

    /**
     * Adds the comma-separated, lower-cased patterns stored for the key.
     *
     * @param key   parameter key
     */
    void addPattern(Key key) {
        final String pattern = Parameters.getPattern(key);
        if (!pattern.isEmpty())
            this.addAll(Arrays.asList(pattern.toLowerCase().split(",")));
    }

}
