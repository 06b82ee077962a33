/*
 * Two session kinds: interactive and custom.
 */
package sessions;

public enum SessionType {
	INTERACTIVE,
	CUSTOM,
}
