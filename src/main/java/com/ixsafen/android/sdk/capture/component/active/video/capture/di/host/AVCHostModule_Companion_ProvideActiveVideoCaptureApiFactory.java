/*
 * Provides the ActiveVideoCaptureApi binding for the host component. It delegates to the
 * AVCHostModule companion, which builds the API from an IxsafenFetcher taken from the held
 * provider.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.di.host;

import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.ActiveVideoCaptureApi;
import com.ixsafen.api.client.IxsafenFetcher;
import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory implements Factory<ActiveVideoCaptureApi> {
    private final Provider<IxsafenFetcher> ixsafenFetcherProvider;

    public AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory(Provider<IxsafenFetcher> provider) {
        this.ixsafenFetcherProvider = provider;
    }

    public static AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory create(Provider<IxsafenFetcher> provider) {
        return new AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory(provider);
    }

    public static ActiveVideoCaptureApi provideActiveVideoCaptureApi(IxsafenFetcher ixsafenFetcher) {
        // The module result passes through checkNotNull, so a null API fails immediately with a
        // NullPointerException instead of surfacing later at the first upload call.
        return Preconditions.checkNotNull(AVCHostModule.INSTANCE.provideActiveVideoCaptureApi(ixsafenFetcher));
    }

    @Override
    public ActiveVideoCaptureApi get() {
        // A fresh fetcher is requested and the module is invoked again on every get(). Sharing a
        // single API instance relies on scoping outside this class.
        return provideActiveVideoCaptureApi(this.ixsafenFetcherProvider.get());
    }
}
