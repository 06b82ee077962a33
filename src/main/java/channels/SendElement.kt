package channels

import jo.CancellableContinuation
import jo.RESUME_TOKEN
import jo.getClassSimpleName
import jo.getHexAddress
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

internal open class SendElement<E>(
  override val element: E,
  @JvmField val continuation: CancellableContinuation<Unit>
) : Send() {
  override fun tryResumeSend(otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol? {
    // A null result means the continuation was already resumed or cancelled, so this send cannot
    // proceed.
    if (continuation.tryResume(Unit, null) == null) return null
    return RESUME_TOKEN
  }

  /**
   * Runs only after tryResumeSend returned RESUME_TOKEN, and finishes that resumption.
   */
  override fun completeResumeSend() {
    continuation.completeResume(RESUME_TOKEN)
  }

  override fun resumeReceiveClosed(closed: Closed<*>) {
    continuation.resumeWithException(closed.sendException)
  }

  override fun toString() = "${getClassSimpleName(this)}@${getHexAddress(this)}($element)"
}
