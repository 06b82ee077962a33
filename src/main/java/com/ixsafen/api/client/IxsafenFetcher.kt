package com.ixsafen.api.client

import com.gardafen.members.sdk.api.ApiClient
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Makes the capture API's Retrofit interfaces: their calls go to the capture server (the app's
 * server, ApiClient.baseUrl, under ixsafen/), authorized by the flow's SDK token, each under the
 * version of its ApiVersion.
 */
class IxsafenFetcher(private val sdkToken: String?, gson: Gson) {

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("${ApiClient.baseUrl}/ixsafen/")
        .client(OkHttpClient.Builder().addInterceptor(Interceptor { chain -> chain.proceed(versioned(chain.request())) }).build())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    /**
     * The request with the SDK token and, for a call under an ApiVersion, the version before its
     * path.
     */
    private fun versioned(request: okhttp3.Request): okhttp3.Request {
        // Retrofit tags each request with its Invocation, so the called method's annotation can be
        // read here. A request without ApiVersion keeps its URL.
        val version = request.tag(Invocation::class.java)?.method()?.getAnnotation(ApiVersion::class.java)?.version
        val url = if (version == null) request.url else {
            val base = retrofit.baseUrl()
            // With base path /ixsafen/, the path /ixsafen/biometrics/media becomes
            // biometrics/media, and then /ixsafen/v3/biometrics/media.
            val path = request.url.encodedPath.removePrefix(base.encodedPath)
            request.url.newBuilder().encodedPath("${base.encodedPath}$version/$path").build()
        }
        return request.newBuilder()
            .url(url)
            .header("Authorization", "Token token=$sdkToken")
            .build()
    }
}
