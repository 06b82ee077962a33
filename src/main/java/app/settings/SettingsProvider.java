/*
 * Singleton reached through the holder; each create() call returns a new SettingsStore.
 */
package app.settings;

import app.factory.InstanceFactory;

public final class SettingsProvider implements InstanceFactory {
    public static SettingsProvider getInstance() {
        return SettingsHolder.getInstance();
    }

    @Override
    public final Object create() {
        return new SettingsStore();
    }
}
