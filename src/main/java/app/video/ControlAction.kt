package app.video

/**
 * The control buttons of the video call.
 */
enum class ControlAction {
    MENU,
    CAMERA_SWAP,
    CAMERA_TOGGLE,
    HANGUP,
    MUTE
}
