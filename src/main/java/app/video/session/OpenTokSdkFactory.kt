/*
 * Builds the OpenTok publisher, session and subscriber objects for TokboxFactory callers, all from
 * the context given at construction. The publisher carries a JSON name describing the participant
 * and uses a custom camera capturer only on devices that report support. Sessions always request
 * texture views.
 */
package app.video.session

import android.content.Context
import app.call.CameraCapturer
import app.call.CameraCapturerSupport
import app.call.TokboxFactory
import logging3.Logger
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import org.json.JSONObject

internal class OpenTokSdkFactory(private val context: Context) : TokboxFactory {
    override fun createPublisher(participantName: String, logger: Logger?): Publisher {
        // JSONObject.quote wraps the name in quotes and escapes it, so quotes or backslashes in a
        // participant name keep the JSON valid.
        val builder = Publisher.Builder(this.context)
            .name("""{"name": ${JSONObject.quote(participantName)}, "label": "Main camera", "isMain": true}""")

        // When this check fails, the builder keeps its default capturer.
        if(CameraCapturerSupport.isSupported(context)) {
            builder.let { it.capturer(CameraCapturer(this.context, logger)) }
        }

        val publisher = builder.build()

        return publisher
    }

    override fun createSession(apiKey: String, sessionId: String): Session {
        val session = Session.Builder(context, apiKey, sessionId)
            .sessionOptions(OpenTokSessionOptions())
            .build()

        return session
    }

    override fun createSubscriber(tokboxStream: Stream): Subscriber {
        val subscriber = Subscriber.Builder(context, tokboxStream).build()

        return subscriber
    }

    private class OpenTokSessionOptions : Session.SessionOptions() {
        override fun useTextureViews(): Boolean {
            return true
        }
    }
}
