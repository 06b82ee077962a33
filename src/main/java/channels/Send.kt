// The resume token type is a kotlinx.coroutines internal.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package channels

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.internal.Symbol

/**
 * A sender waiting in a channel's queue: the element that it offers, resumed when a receiver
 * takes the element or when the channel is closed.
 */
internal abstract class Send {
    /**
     * The value offered to a receiver. Resuming takes two steps: tryResumeSend claims the sender
     * and returns a token, then completeResumeSend finishes. A null token means a resumption or
     * cancellation came first.
     */
    abstract val element: Any?

    /**
     * Starts resuming the sender for a receiver (otherOp is the receiver's pending step, if any);
     * the token to finish with, or null when the sender was already resumed or cancelled.
     */
    abstract fun tryResumeSend(otherOp: Any?): Symbol?

    /**
     * Finishes the resumption that tryResumeSend started.
     */
    abstract fun completeResumeSend()

    /**
     * The channel was closed while the sender waited.
     */
    abstract fun resumeReceiveClosed(closed: Closed<*>)
}

/**
 * Marks a closed channel: the cause it was closed with.
 */
internal class Closed<in E>(@JvmField val closeCause: Throwable?) {
    /**
     * What a sender gets from the closed channel: its cause, or that the channel was closed.
     */
    val sendException: Throwable
        get() = closeCause ?: ClosedSendChannelException("Channel was closed")
}
