package inputprocessor;

import java.io.IOException;

import weka.classifiers.AbstractClassifier;
import weka.core.SerializationHelper;

/**
 * Reads a Weka classifier saved by the training.
 */
public class ClassifierLoader {

    private final String path;

    public ClassifierLoader(String path) {
        this.path = path;
    }

    /** @throws IOException when the file is missing or holds no classifier */
    public AbstractClassifier getClassifier() throws IOException {
        try {
            return (AbstractClassifier) SerializationHelper.read(path);
        } catch (Exception e) {
            throw new IOException("Classifier not read from " + path, e);
        }
    }
}
