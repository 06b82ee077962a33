package app.activity;

/**
 * What happened to a screen or to the app when a screen is told about it (BaseScreen
 * onActivityEvent): a push or pop of the stack, a modal shown or closed, a refresh, a download.
 */
public enum ActivityType {
    /**
     * Kept in alphabetical order; adding a constant shifts the ordinals of those after it.
     */
    APP_INITIALIZATION,
    AUTH_PROMPT,
    BACKGROUND_DOWNLOAD,
    LAUNCH_VIDEO_ROOM,
    MODAL_DISMISSED,
    MODAL_PRESENTED,
    OTHER,
    POP_SCREEN,
    PUSH_SCREEN,
    REFRESH_STACK,
    USER_SWIPE_REFRESH
}
