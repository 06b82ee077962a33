package roommodel

import android.view.View
import org.json.JSONObject

/**
 * One video stream of the room.
 *
 * @property isPublished whether the stream shares a screen; such a stream takes the main preview
 * @property metadata the connection data of the stream's party
 */
data class StreamInfo(
    val id: ComplexId,
    val view: View?,
    val isPublished: Boolean,
    val isVideoEnabled: Boolean,
    val metadata: JSONObject?
)
