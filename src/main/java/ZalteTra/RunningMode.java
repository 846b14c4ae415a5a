package ZalteTra;

/**
 * The modes of the plugin, with the texts of the Start button and the folders
 * each mode reads from and writes to.
 */
public enum RunningMode {
	TRAINING("training", Key.IN_TRAINING, Key.TRAINING_OUT),
	VALIDATION("validation", Key.IN_EVAL, Key.VALIDATION_DIR),
	ANALYSIS("analysis", Key.IN_ANALYSIS, Key.OUTPUT_DIR),
	PURITY("purity", Key.IN_ANALYSIS, Key.OUTPUT_DIR);

	private final String name;
	private final Key dirIn;
	private final Key dirOut;

	private RunningMode(String name, Key dirIn, Key dirOut) {
		this.name = name;
		this.dirIn = dirIn;
		this.dirOut = dirOut;
	}

	public String startStr() {
		return "Start " + name;
	}

	public String runStr() {
		return "Running " + name + "...";
	}

	public String finishedStr() {
		return "The " + name + " has finished.";
	}

	/** @return the key of the input folder */
	public Key dirIn() {
		return dirIn;
	}

	/** @return the key of the output folder */
	public Key dirOut() {
		return dirOut;
	}

	@Override
	public String toString() {
		return name;
	}
}
