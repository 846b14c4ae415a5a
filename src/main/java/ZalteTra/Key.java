/*
 * Configuration keys whose toString returns a stored text. That text differs from name() for
 * IN_TRAINING, GT_DIR and OPERATOR.
 */
package ZalteTra;

public enum Key {

	IN_TRAINING("INPUT_TRAINING"),
	IN_ANALYSIS("IN_ANALYSIS"),
	IN_EVAL("IN_EVAL"),
	GT_DIR("LABEL_DIR"),
	CLASSIFIER_NAME("CLASSIFIER_NAME"),
	OLD_CLASSIFIER_NAME("OLD_CLASSIFIER_NAME"),
	OUTPUT_DIR("OUTPUT_DIR"),
	VALIDATION_DIR("VALIDATION_DIR"),
	TRAINING_OUT("TRAINING_OUT"),
	PIXSIZE("PIXSIZE"),
	THRDIAM("THRDIAM"),
	OPERATOR("OP");
	
	private final String text;
	
	private Key(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
        return text;
    }
	
}
