package app.res;

/**
 * Dimensions of the search screens (dimen resources).
 */
public final class DimenRes {
    /** Side margin of the results list under a search field. */
    public static final int search_results_margin = R.dimen.search_results_margin;
    /** How far the results list reaches up under the search field. */
    public static final int search_results_overlap = R.dimen.search_results_overlap;
    /** Scroll distance over which the search header collapses. */
    public static final int search_scroll_offset = R.dimen.search_scroll_offset;
    /** The line between the actions of a chat message. */
    public static final int separatorHeight = R.dimen.chat_separator_height;
    /** Padding around the send icon of the chat prompt. */
    public static final int sendButtonPadding = R.dimen.chat_send_button_padding;
}
