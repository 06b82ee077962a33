/*
 * Gson maps the JSON "message" field of an analytics response here.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.network

import com.google.gson.annotations.SerializedName

data class AnalyticsResponse(
    @field:SerializedName("message") val message: String
)
