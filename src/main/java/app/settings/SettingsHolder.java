/*
 * Holds the single SettingsProvider, created when this class is first initialized.
 */
package app.settings;

final class SettingsHolder {
    private static final SettingsProvider INSTANCE = new SettingsProvider();

    static SettingsProvider getInstance() {
        return INSTANCE;
    }
}
