package context

import androidx.compose.ui.Modifier

/**
 * Element that is handed a [Long] value through [onFrameTime].
 */
fun interface FrameTimeListener : Modifier.Element {

    /**
     * Because this is a fun interface, a lambda can be passed where a FrameTimeListener is
     * expected.
     */
    fun onFrameTime(frameTimeNanos: Long)
}
