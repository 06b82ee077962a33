package app.rtc.wiring

import org.json.JSONObject
import telehealth.comm.PingData

/** Ping interval used when the response does not provide one. */
private const val DEFAULT_PING_INTERVAL = 5000L

/**
 * Extension function to parse JSON for a [TrackingType.PROVIDER]/[TrackingType.HEARTBEAT] API response.
 *
 * @receiver The [JSONObject] to parse.
 * @param trackingType The [TrackingType] for determining which token to parse.
 *
 * @return The [PingData] if parsing is successful, otherwise null.
 */
internal fun JSONObject.parseTrackingResponse(trackingType: TrackingType): PingData? {
    // optString returns an empty string for a missing key, so a missing token is caught by the
    // emptiness check below.
    val token = when (trackingType) {
        TrackingType.PROVIDER -> this.optString("waiting_token")
        TrackingType.HEARTBEAT -> this.optString("heartbeat_token")
    }
    val url = this.optString("url")
    if (token.isNotEmpty() && url.isNotEmpty()) {
        // Zero or a missing interval falls back to the default; e.g. {"ping_interval":0} gives
        // 5000. Negative values are kept as sent.
        val pingInterval = this.optLong("ping_interval").takeIf { it != 0L } ?: DEFAULT_PING_INTERVAL
        return PingData(token, url, pingInterval)
    }
    return null
}

/**
 * Extension function to check if the JSON response indicates that the session is ready.
 *
 * @receiver The [JSONObject] to check.
 *
 * @return True if the session state is "session_is_ready".
 */
fun JSONObject.isSessionReady(): Boolean {
    // Any other or missing state counts as not ready.
    return this.optString("state") == "session_is_ready"
}
