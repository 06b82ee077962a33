/*
 * Supplies ThrowableToErrorMessageMapper objects through Dagger. Every get() reads a Gson and a
 * Resources from two separate providers and hands both to the mapper's constructor.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.mapper.util;

import android.content.res.Resources;

import com.google.gson.Gson;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class ThrowableToErrorMessageMapper_Factory implements Factory<ThrowableToErrorMessageMapper> {
    private final Provider<Gson> gsonProvider;
    private final Provider<Resources> resourcesProvider;

    /**
     * The Gson provider comes first and the Resources provider second. Because the generic types
     * differ, swapping the arguments here or in create would fail to compile.
     */
    public ThrowableToErrorMessageMapper_Factory(Provider<Gson> provider, Provider<Resources> provider2) {
        this.gsonProvider = provider;
        this.resourcesProvider = provider2;
    }

    public static ThrowableToErrorMessageMapper_Factory create(Provider<Gson> provider, Provider<Resources> provider2) {
        return new ThrowableToErrorMessageMapper_Factory(provider, provider2);
    }

    public static ThrowableToErrorMessageMapper newInstance(Gson gson, Resources resources) {
        return new ThrowableToErrorMessageMapper(gson, resources);
    }

    @Override
    public ThrowableToErrorMessageMapper get() {
        // Java evaluates arguments left to right, so Gson is fetched before Resources on every
        // call, and any provider failure stops construction.
        return newInstance(this.gsonProvider.get(), this.resourcesProvider.get());
    }
}
