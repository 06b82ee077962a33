package core;

/**
 * Logging levels, each with a lowercase caption and a priority: a level with a higher priority is
 * more severe, and a sink that takes a minimum level takes every level of equal or higher priority.
 */
public enum LogLevel {
	/**
	 * No logging.
	 */
	NOTHING("nothing", Integer.MAX_VALUE),

	/**
	 * Failures the app cannot go on from.
	 */
	CRITICAL("critical", 60),

	/**
	 * Errors
	 */
	ERROR("error", 50),

	/**
	 * Warnings
	 */
	WARN("warn", 40),

	/**
	 * Information
	 */
	INFO("info", 30),

	/**
	 * Debug logging
	 */
	DEBUG("debug", 20),

	/**
	 * The finest detail.
	 */
	TRACE("trace", 10);

	private String caption;
	private final int priority;

	LogLevel(String caption, int priority) {
		this.caption = caption;
		this.priority = priority;
	}

	/**
	 * The level's severity; NOTHING, above every other level, lets nothing through as a minimum.
	 */
	public int priority() {
		return priority;
	}
}
