/*
 * Declares how a call obtains its Tokbox publisher, session and subscriber objects; an
 * implementation decides how each one is built and configured.
 */
package app.call

import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import logging3.Logger

/**
 * Builds the Tokbox objects of a call.
 */
interface TokboxFactory {
    fun createPublisher(participantName: String, logger: Logger?): Publisher

    fun createSession(apiKey: String, sessionId: String): Session

    fun createSubscriber(tokboxStream: Stream): Subscriber
}
