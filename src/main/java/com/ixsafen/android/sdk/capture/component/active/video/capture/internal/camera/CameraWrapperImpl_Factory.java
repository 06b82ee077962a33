/*
 * Builds a CameraWrapperImpl for Dagger, passing the Context taken from the held provider into its
 * constructor on each get().
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class CameraWrapperImpl_Factory implements Factory<CameraWrapperImpl> {
    private final Provider<Context> contextProvider;

    public CameraWrapperImpl_Factory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static CameraWrapperImpl_Factory create(Provider<Context> provider) {
        return new CameraWrapperImpl_Factory(provider);
    }

    /**
     * Builds the wrapper directly when a Context is already at hand, without going through any
     * provider.
     */
    public static CameraWrapperImpl newInstance(Context context) {
        return new CameraWrapperImpl(context);
    }

    @Override
    public CameraWrapperImpl get() {
        return newInstance(this.contextProvider.get());
    }
}
