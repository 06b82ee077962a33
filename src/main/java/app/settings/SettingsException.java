/*
 * Checked exception for settings failures, carrying a message and optionally a cause.
 */
package app.settings;

public final class SettingsException extends Exception {
    public SettingsException(String str) {
        super(str);
    }

    public SettingsException(String str, Throwable th) {
        super(str, th);
    }
}
