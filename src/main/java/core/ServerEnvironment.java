package core;

/**
 * An enumeration of supported environments.
 */
public enum ServerEnvironment {
	/** The automatic environment */
	AUTOMATIC,

	/** The production environment */
	PRODUCTION,

	/** The development environment */
	DEVELOPMENT,

	/** The stage environment */
	STAGE,
}
