/*
 * Builds a PreferencesManager for Dagger. Each get() takes a Context from the held provider and
 * passes it to the constructor, so the factory never keeps a manager of its own.
 */
package com.ixsafen.android.sdk.capture.common.preferences;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class PreferencesManager_Factory implements Factory<PreferencesManager> {
    private final Provider<Context> contextProvider;

    public PreferencesManager_Factory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static PreferencesManager_Factory create(Provider<Context> provider) {
        return new PreferencesManager_Factory(provider);
    }

    /**
     * Lets a caller that already holds a Context build a manager without creating a factory or a
     * provider.
     */
    public static PreferencesManager newInstance(Context context) {
        return new PreferencesManager(context);
    }

    @Override
    public PreferencesManager get() {
        return newInstance(this.contextProvider.get());
    }
}
