package com.ixsafen.android.sdk.capture.component.active.video.capture.di.host

import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.ActiveVideoCaptureApi
import com.ixsafen.api.client.IxsafenFetcher

/**
 * What the active video capture's host gives its screens.
 */
internal object AVCHostModule {

    /**
     * One API per fetcher; SdkComponent passes a fetcher built with the fragment's SDK token.
     */
    fun provideActiveVideoCaptureApi(ixsafenFetcher: IxsafenFetcher): ActiveVideoCaptureApi =
        ixsafenFetcher.create(ActiveVideoCaptureApi::class.java)
}
