package app.video

/**
 * Settings of a video room session; the room holds them for the session's length.
 */
class SessionSettings
