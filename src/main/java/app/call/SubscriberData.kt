package app.call

import android.view.View
import com.opentok.android.Subscriber
import org.json.JSONObject
import session2.Session2
import session2.StreamType
import session2.Stream2

/**
 * One subscribed stream of a [ParticipantData]: the subscriber, its view and whether it shows video.
 */
class SubscriberData(
    override val session: Session2,
    override val id: String,
    val streamName: String,
    override var isEnabled: Boolean,
    override val type: StreamType
) : Stream2 {

    /**
     * Nullable, unlike the lateinit [view]. Readers must handle a missing subscriber, which reads
     * as null rather than throwing.
     */
    var subscriber: Subscriber? = null

    /**
     * The subscriber's view; set when the stream is subscribed.
     */
    override lateinit var view: View

    /**
     * The connection data of the stream's party.
     */
    override var json: JSONObject = JSONObject()
}
