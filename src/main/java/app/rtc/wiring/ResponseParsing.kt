package app.rtc.wiring

import app.signaling.ProviderState
import okhttp3.Response
import org.json.JSONObject
import session.SessionEventType

/**
 * Extension function to parse the response body as a JSONObject if the response was successful.
 *
 * @receiver The [Response] object.
 * @return The parsed [JSONObject], or null if the response was unsuccessful or body is empty.
 */
fun Response.parseJsonBody(): JSONObject? {
    // Error responses yield null without reading the body, so callers cannot tell an HTTP error
    // from an empty body.
    return if (isSuccessful) {
        val responseData = body
        // string() consumes the body, so it can be parsed once only; malformed JSON throws from
        // the JSONObject constructor.
        responseData?.string()?.takeIf { it.isNotEmpty() }
    } else {
        null
    }?.let { JSONObject(it) }
}

/**
 * Extension function to map a [ProviderState] to a [SessionEventType].
 *
 * @receiver The provider's current state.
 *
 * @return The correspodning session state.
 */
fun ProviderState.toSessionState(): SessionEventType {
    // The mapping is exhaustive over ProviderState, so adding a state makes this fail to compile
    // until it is mapped.
    return when (this) {
        ProviderState.REMOTE -> SessionEventType.REMOTE
        ProviderState.DONE -> SessionEventType.DONE
        ProviderState.SURVEY -> SessionEventType.SURVEY
        ProviderState.WAIT -> SessionEventType.WAIT
    }
}
