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

  // Check box groups and table rows (views_dimens.xml).
    public static final int bottomDividerMargin = R.dimen.views_bottom_divider_margin;
    /**
     * The views_ dimens here come from the same file as those in DimenIds, and the two classes may
     * share entries.
     */
    public static final int dividerHeight = R.dimen.views_divider_height;
    /**
     * Same resource as DimenIds.fieldBottomMargin, so editing the dimen changes both.
     */
    public static final int fieldBottomMargin = R.dimen.views_field_bottom_margin;
    public static final int itemDividerMargin = R.dimen.views_item_divider_margin;
    public static final int tableCellPadding = R.dimen.views_table_cell_padding;
    public static final int titleBottomMargin = R.dimen.views_title_bottom_margin;
}
