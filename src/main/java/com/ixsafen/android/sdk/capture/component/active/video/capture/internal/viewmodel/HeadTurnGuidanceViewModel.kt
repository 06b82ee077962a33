package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel

/**
 * Guides the member's head turn while recording: first to the left, then to the right, each far
 * enough (TURN_ANGLE degrees of yaw; a turn to the left is a positive yaw).
 */
internal class HeadTurnGuidanceViewModel {

    enum class Side { LEFT, RIGHT }

    /** The side to turn to next; null once both turns are done. */
    var nextSide: Side? = Side.LEFT
        private set

    /**
     * Takes the yaw of a frame; true once both turns are done.
     */
    fun onYaw(yaw: Float): Boolean {
        // Turns count only in order. A right turn before the left is ignored, and once both are
        // done no yaw changes anything until reset.
        when {
            nextSide == Side.LEFT && yaw >= TURN_ANGLE -> nextSide = Side.RIGHT
            nextSide == Side.RIGHT && yaw <= -TURN_ANGLE -> nextSide = null
        }
        return nextSide == null
    }

    fun reset() {
        nextSide = Side.LEFT
    }

    private companion object {
        /**
         * The bound is inclusive: a yaw of exactly 25 counts as the left turn, and -25 as the
         * right.
         */
        const val TURN_ANGLE = 25f
    }
}
