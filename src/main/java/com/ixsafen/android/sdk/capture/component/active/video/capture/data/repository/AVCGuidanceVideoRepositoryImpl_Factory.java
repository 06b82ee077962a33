/*
 * Creates an AVCGuidanceVideoRepositoryImpl for Dagger by combining a FileCache with an
 * AVCGuidanceVideoApi. Each of the two is read from its own provider whenever get() is called.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.repository;

import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.AVCGuidanceVideoApi;
import com.ixsafen.android.sdk.capture.internal.util.FileCache;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class AVCGuidanceVideoRepositoryImpl_Factory implements Factory<AVCGuidanceVideoRepositoryImpl> {
    private final Provider<AVCGuidanceVideoApi> apiProvider;
    private final Provider<FileCache> cacheProvider;

    /**
     * Parameters run cache first, then API, matching create, newInstance and the repository
     * constructor. The field declaration order differs and has no effect.
     */
    public AVCGuidanceVideoRepositoryImpl_Factory(Provider<FileCache> provider, Provider<AVCGuidanceVideoApi> provider2) {
        this.cacheProvider = provider;
        this.apiProvider = provider2;
    }

    public static AVCGuidanceVideoRepositoryImpl_Factory create(Provider<FileCache> provider, Provider<AVCGuidanceVideoApi> provider2) {
        return new AVCGuidanceVideoRepositoryImpl_Factory(provider, provider2);
    }

    public static AVCGuidanceVideoRepositoryImpl newInstance(FileCache fileCache, AVCGuidanceVideoApi aVCGuidanceVideoApi) {
        return new AVCGuidanceVideoRepositoryImpl(fileCache, aVCGuidanceVideoApi);
    }

    @Override
    public AVCGuidanceVideoRepositoryImpl get() {
        // Both providers are read again on each call. Whether repositories share one cache or API
        // instance therefore depends on how those providers are scoped, not on this class.
        return newInstance(this.cacheProvider.get(), this.apiProvider.get());
    }
}
