/*
 * Forms the base PubNub subscription callback for the app: every SDK callback is logged through
 * one debug helper. Only incoming messages go further. Their payload is turned into a string and
 * posted to the main thread, where subclasses receive it through handleMessage. Subclasses supply
 * handleMessage and may override the other callbacks, but they cannot change how messages are
 * routed.
 */
package messaging

import android.os.Handler
import android.os.Looper
import app.ui.logDebug
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult

abstract class BasePubNubListener : SubscribeCallback() {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever SDK thread
     * delivered the callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Marked final so subclasses cannot skip the logging and main-thread hop; their only entry
     * point for message content is handleMessage.
     */
    final override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        log("Message channel: ${pnMessageResult.channel}")
        log("Message publisher: ${pnMessageResult.publisher}")
        log("Message content: ${pnMessageResult.message}")
        // The payload is read as a string on the SDK's callback thread before posting, so
        // handleMessage only ever sees the string form.
        mainHandler.post { handleMessage(pnMessageResult.message.asString) }
    }

    /**
     * Presence events are only logged by default; a subclass must override this to react to joins
     * or leaves.
     */
    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        log("Presence channel: ${pnPresenceEventResult.channel}")
        log("Presence event: ${pnPresenceEventResult.event}")
        log("Presence uuid: ${pnPresenceEventResult.uuid}")
    }

    /**
     * Always invoked on the main thread, once per received message, in the order the posts were
     * queued.
     */
    abstract fun handleMessage(message: String)

    override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        log("UUid callback: $pnChannelMetadataResult")
    }

    override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        log("File callback: $pnFileEventResult")
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        log("Membership callback: $pnMembershipResult")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        log("Message action callback: $pnMessageActionResult")
    }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        log("Signal callback: $pnSignalResult")
    }

    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        log("Status callback: $pnStatus")
    }

    override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        log("uuid callback: $pnUUIDMetadataResult")
    }

    companion object {
        /**
         * Every line gets the "Status callback:" prefix, including message and presence logs, and
         * is tagged with the companion object.
         */
        private fun log(message: String) {
            logDebug(this, "Status callback: $message")
        }
    }
}
