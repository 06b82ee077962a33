package imageloader

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.ui.SdkUtils
import app.util.DebugLog
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient

/**
 * Support class to load images from URLs.
 */
object ImageLoader {
    /**
     * Lazy, so the main-thread Handler is only built on the first delivered callback.
     */
    private val mainHandlerLazy =
        lazy { Handler(Looper.getMainLooper()) }

    private val mainHandler get() = mainHandlerLazy.value

    /**
     * Resolves the authorization header value based on the current API configuration.
     * Credentials take precedence, then the access token; in stub environments the JWT token
     * is used when neither of them is set.
     * @return The authorization header value or empty string if no auth is configured
     */
    private fun getAuthorization(): String {
        val config = SdkTracker.apiConfig
        if (config == null) return ""

        // The stub JWT is only a fallback, because credentials or an access token set below
        // overwrite it.
        var preferredApiConfig = ""
        if (SdkUtils.isStubBuild()) {
            val jwtToken = SdkTracker.apiConfig.jwtToken

            if (jwtToken?.jwt != null) {
                preferredApiConfig = "Bearer ${SdkTracker.apiConfig.jwtToken.jwt}"
            }
        }
        val gardafenAPI = SdkTracker.apiConfig
        // Credentials are used as given, without the "Bearer " prefix that the token branches add.
        if (gardafenAPI.basicAuth != null) {
            preferredApiConfig = gardafenAPI.basicAuth
        } else if (gardafenAPI.accessToken != null) {
            preferredApiConfig = "Bearer ${SdkTracker.apiConfig.accessToken}"
        }
        // Returns an empty string when nothing is configured, and the header is still sent with
        // that empty value.
        return preferredApiConfig
    }

    /**
     * Loads an image from the given URL into an ImageView or callback.
     * @param context Android context
     * @param imageUrl Relative URL for the API or absolute URL for direct loading
     * @param view Optional ImageView to display the loaded image
     * @param callback Optional callback with loaded bitmap or error
     * @param rawUrl Whether the URL is an absolute URL
     */
    @JvmStatic
    fun loadImage(context: Context, imageUrl: String, view: ImageView?, callback: ImageCallback?, rawUrl: Boolean) {
        loadImageWithOptions(context, imageUrl, view, callback, rawUrl, false)
    }

    /**
     * Loads an image from the given URL into an ImageView or callback with advanced options.
     * @param context Android context
     * @param imageUrl Relative URL for the API or absolute URL for direct loading
     * @param view Optional ImageView to display the loaded image
     * @param callback Optional callback with loaded bitmap or error
     * @param rawUrl Whether the URL is an absolute URL
     * @param circleCrop Whether to apply circular cropping to the image
     */
    @JvmStatic
    fun loadImageWithOptions(context: Context, imageUrl: String, view: ImageView?, callback: ImageCallback?, rawUrl: Boolean, circleCrop: Boolean) {
        // The application context is used for the device-info header and for the Glide request.
        val applicationContext = context.applicationContext

        val glideUrl = if (rawUrl) {
            // imageUrl is already a fully-qualified URL — no host prefix, no auth headers.
            GlideUrl(imageUrl)
        } else {
            // The headers only go on relative API URLs, which are resolved against the API host.
            LazyHeaders.Builder()
                .addHeader("Mobile-APP-Request", SdkUtils.mobileAppRequestHeader(applicationContext))
                .addHeader("Gardafen-API-Request-Token", ApiClient.requestToken ?: "")
                .addHeader("Authorization", getAuthorization())
                .build()
                .let { GlideUrl(ApiClient.resolveUrl(imageUrl), it) }
        }

        val listener = object : RequestListener<Bitmap> {
            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Handle on main thread
                callback?.let {
                    // Glide may report results off the main thread, so the callback is posted to
                    // the main looper.
                    mainHandler.post {
                        it.onLoaded(resource)
                    }
                }
                // Returning false lets Glide still deliver the bitmap to the target, such as the
                // ImageView.
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                // A null exception logs an empty reason.
                DebugLog.logError(this, "Image loading failed: ${if (e != null) e.message else ""}")
                callback?.let {
                    mainHandler.post {
                        it.onError()
                    }
                }
                // Returning false keeps Glide's normal failure handling, such as any error
                // placeholder.
                return false
            }
        }

        @Suppress("CheckResult")
        var requestBuilder = Glide.with(applicationContext)
            .asBitmap()
            .timeout(10000)
            .load(glideUrl)

        if (circleCrop) {
            requestBuilder = requestBuilder.apply(RequestOptions().circleCrop())
        }

        // Applied after any circle crop and before the listener, so the finished request carries
        // the strategy.
        setDiskCacheStrategy(requestBuilder)

        requestBuilder.listener(listener).run {
            // With no ImageView, the request is still started so the callback receives the bitmap.
            view?.let { v -> this.into(v) } ?: this.submit()
        }
    }

    /**
     * Sets the disk cache strategy using reflection.
     */
    private fun setDiskCacheStrategy(requestBuilder: RequestBuilder<Bitmap>) {
        // Looked up and invoked by name; if that fails, the request keeps the default disk
        // caching.
        val strategy = DiskCacheStrategy.AUTOMATIC
        
        try {
            val diskCacheStrategyMethod = requestBuilder.javaClass.getMethod("diskCacheStrategy", DiskCacheStrategy::class.java)
            diskCacheStrategyMethod.invoke(requestBuilder, strategy)
        } catch (e: Exception) {
            // Silently ignored if the method doesn't exist.
        }
    }
}
