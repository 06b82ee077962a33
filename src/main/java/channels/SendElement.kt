// The channel's resume token, Symbol and debug names are kotlinx.coroutines internals.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
@file:OptIn(InternalCoroutinesApi::class)

package channels

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.RESUME_TOKEN
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.Symbol

/**
 * Pairs an element waiting to be sent with the suspended sender's continuation, which the channel
 * later resumes or fails.
 */
internal open class SendElement<E>(
  override val element: E,
  @JvmField val continuation: CancellableContinuation<Unit>
) : Send() {
  override fun tryResumeSend(otherOp: Any?): Symbol? {
    // A null result from tryResume means the sender was already resumed or cancelled, so no token
    // is returned.
    if (continuation.tryResume(Unit, null) == null) return null
    return RESUME_TOKEN
  }

  /**
   * Completes the resume that a successful tryResumeSend prepared with the token.
   */
  override fun completeResumeSend() {
    continuation.completeResume(RESUME_TOKEN)
  }

  override fun resumeReceiveClosed(closed: Closed<*>) {
    // The sender's suspended send throws the closed channel's send exception.
    continuation.resumeWithException(closed.sendException)
  }

  override fun toString() = "$classSimpleName@$hexAddress($element)"
}
