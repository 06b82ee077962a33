package core;

/**
 * Logging levels, each with a lowercase caption.
 */
public enum LogLevel {
	/**
	 * No logging.
	 */
	NOTHING("nothing"),

	/**
	 * Debug logging
	 */
	DEBUG("debug");

	private String caption;

	LogLevel(String caption) {
		this.caption = caption;
	}
}
