/*
 * Contract for moving between pages and reading the current page's item range.
 */
package app.pagination

import ranges.ListRequest

interface PageNavigator {
    fun setPage(index: Int)

    fun getPageRange(): ListRequest

    fun nextPage(): Boolean
    fun previousPage(): Boolean
}
