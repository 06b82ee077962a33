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
}
