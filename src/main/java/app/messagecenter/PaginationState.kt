package app.messagecenter

/**
 * Where a [PaginatedList] stands: whether a page is on its way and whether the last page has been
 * reached.
 */
class PaginationState {
    /**
     * Both flags start false, so a new list may ask for its first page at once.
     */
    var isLoading: Boolean = false
    var isEndReached: Boolean = false
}
