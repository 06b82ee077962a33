/*
 * Splits a templated item list into pages of a fixed size and tracks the current page index. On
 * each page change it pushes that page's items to the form screen and refreshes the pagination
 * controls. Every navigation call ends in goToPage, which clamps the index and then calls refresh:
 * syncController runs first, then updateControls. The controller is held weakly, so if the screen
 * has gone away the item push is skipped but the controls still update. The item total is read
 * once, when the object is built, so later changes to the data are not counted.
 */
package app.pagination

import app.screens2.FormScreenView
import app.tag.TemplatedListPagination
import app.template.TemplatedItemProvider
import ranges.IndexRanges
import ranges.ListRequest
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min

class Paginator(
    private val fieldBuilder: TemplatedItemProvider,
    private val paginationModel: TemplatedListPagination,
    private val paginationControl: PaginationControl,
    controller: FormScreenView,
) : PageNavigator {

    private val controllerRef = WeakReference(controller)

    private val totalItems = fieldBuilder.getDataObjects().size
    val perPage = paginationModel.perPage
    /**
     * Rounds up, so a partial last page counts: 25 items at 10 per page gives 3 pages.
     */
    val pageCount = ceil(totalItems.toDouble() / perPage).toInt()

    var currentPage = 0
        private set

    init {
        // The controls are shown only when there is more than one page.
        paginationControl.setContainerVisible(pageCount > 1)
        // Only the controls are set here; no items are pushed to the controller until the first
        // page change.
        updateControls()
    }

    override fun getPageRange(): ListRequest {
        val start = currentPage * paginationModel.perPage
        // The end is inclusive and capped at the last item: page 2 of 25 items at 10 per page
        // gives 20..24.
        val end = min((currentPage + 1) * paginationModel.perPage, totalItems) - 1
        return ListRequest(start, end)
    }

    // Jumps to the page that contains the given item position
    override fun setPage(position: Int) {
        // Position 25 at 10 per page gives page 2. A page outside the range is ignored rather than
        // clamped.
        val pageIndex = (position / perPage)
        if (pageIndex in 0 until pageCount) {
            goToPage(pageIndex)
        }
    }

    override fun nextPage(): Boolean {
        val hasNext = hasNext()
        if (hasNext) goToPage(currentPage + 1)
        return hasNext
    }

    override fun previousPage(): Boolean {
        val hasPrevious = hasPrevious()
        if (hasPrevious) goToPage(currentPage - 1)
        return hasPrevious
    }

    fun goToPage(page: Int) {
        currentPage = IndexRanges.clamp(page, 0, pageCount - 1)
        refresh()
    }

    private fun hasNext(): Boolean = currentPage < pageCount - 1
    private fun hasPrevious(): Boolean = currentPage > 0

    private fun refresh() {
        syncController()
        updateControls()
    }

    private fun updateControls() {
        paginationControl.setPageText(currentPage + 1)
        paginationControl.setPrevButtonVisible(hasPrevious())
        paginationControl.setNextButtonVisible(hasNext())
    }

    private fun syncController() {
        val controller = controllerRef.get() ?: return
        val items = fieldBuilder.getItems(getPageRange())
        controller.setFields(items)
    }
}
