/*
 * Declares the Retrofit contract that uploads a recorded face scan as a multipart POST. The parsed
 * AVCUploadResponse comes back through an RxJava Single.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote;

import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.model.AVCUploadResponse;

import io.reactivex.rxjava3.core.Single;

import com.ixsafen.api.client.ApiVersion;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ActiveVideoCaptureApi {
    public static final Companion INSTANCE = Companion.$$INSTANCE;

    public static final class Companion {
        /**
         * Holds the same path that the POST annotation below spells out as a literal. The
         * annotation does not read this constant, so editing one leaves the other unchanged.
         */
        private static final String PROCESS_VIDEO_DATA_ENDPOINT = "biometrics/media";
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }

    /**
     * Sends three parts: the file part, which Retrofit requires to be unnamed because its name
     * travels inside MultipartBody.Part, then form fields named type and metadata. ApiVersion tags
     * the call as v3.
     */
    @ApiVersion(version = "v3")
    @Multipart
    @POST("biometrics/media")
    Single<AVCUploadResponse> uploadFaceScan(@Part MultipartBody.Part multipartBody, @Part("type") RequestBody requestBody, @Part("metadata") RequestBody requestBody2);
}
