package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.network

import nd.c_2

/**
 * Response body with a single "message" field, bound by the field annotation rather than the
 * property name.
 */
data class AnalyticsResponse(
    @field:c_2("message") val message: String
)
