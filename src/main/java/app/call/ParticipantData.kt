package app.call

import com.opentok.android.Stream
import session2.Session2
import session2.SessionState
import session2.Stream2

/**
 * A remote participant of a Tokbox call: one connection with its subscribed streams.
 */
class ParticipantData : Session2 {

    /**
     * The connection id of the participant.
     */
    override var id: String = ""

    /**
     * The name that the participant published its streams under.
     */
    var name: String = ""

    /**
     * A new participant starts disconnected.
     */
    override var state: SessionState = SessionState.DISCONNECTED

    /**
     * The streams that currently show video.
     */
    override val streams: ArrayList<Stream2> = arrayListOf()

    /**
     * Every subscribed stream of the participant, with its subscriber.
     */
    val subscriberMap: HashMap<Stream, SubscriberData> = hashMapOf()

    /**
     * Starts false, before any audio of the participant is known.
     */
    var hasAudio: Boolean = false

    /**
     * Whether the participant is speaking now.
     */
    override var isActive: Boolean = false

    /**
     * This is the published name, not the connection [id]. Two participants with the same name
     * give the same value.
     */
    override val sessionIdValue: String
        get() = name

    /**
     * Speaking detection treats a participant that is speaking as connected to the conversation.
     */
    override val isConnected: Boolean
        get() = isActive
}
