/*
 * A session stream: type, JSON data, Android view and enabled flag.
 */
package session2

import android.view.View
import org.json.JSONObject

interface Stream2 {
    val session: Session2
    val type: StreamType
    val id: String
    val json: JSONObject
    val view: View
    var isEnabled: Boolean
}
