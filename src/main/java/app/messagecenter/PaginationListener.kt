package app.messagecenter

/**
 * Loads the pages of a [PaginatedList]: asked for a page with the list's request params, it loads
 * it and hands the answer back through [PaginatedList.onPageLoaded].
 */
interface PaginationListener<T> {
    /**
     * Every call must be answered through onPageLoaded, even with null, or the list stays loading
     * and asks for nothing more.
     */
    fun onLoadPage(params: T)
}
