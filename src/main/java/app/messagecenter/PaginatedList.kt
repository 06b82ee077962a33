package app.messagecenter

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.ScrollChangeListener

/**
 * A list that loads its items page by page as the member scrolls: once the scroll view comes within
 * [threshold] dp of the end of [itemsContainer] (its bottom, or its top for
 * [PaginationDirection.REVERSE]), the next page is asked of the [paginationListener] with the params
 * of [nextRequestParams]. One page is loaded at a time, and none once the end is reached.
 */
abstract class PaginatedList<T>(
    private val scrollView: ScreenScrollView,
    threshold: Int,
    private val direction: PaginationDirection,
    private val paginationListener: PaginationListener<T>,
    private val itemsContainer: ViewGroup,
    context: Context,
) {

    /** Which end of the list older pages are added to. */
    enum class PaginationDirection {
        /** Pages are appended below, as the member scrolls down. */
        DEFAULT,

        /** Pages are inserted above, as the member scrolls up; the items shown stay in place. */
        REVERSE
    }

    abstract val state: PaginationState

    /**
     * Converted once and truncated, e.g. 100 dp at density 2.75 gives 275 px.
     */
    private val thresholdPx: Int = (threshold * context.resources.displayMetrics.density).toInt()
    private var lastPageData: T? = null
    private val containerRect = Rect()

    private val scrollListener = object : ScrollChangeListener {
        override fun onScrollChanged() {
            if (isNearEnd()) {
                requestNextPage()
            }
        }
    }

    /**
     * The params of the next page's request, or null when there is nothing more to ask for.
     */
    abstract fun nextRequestParams(): T?

    /** Starts watching the scroll view. */
    fun setUp() {
        scrollView.addScrollListener(scrollListener)
    }

    /**
     * Asks for the next page unless one is on its way, the end has been reached, or there are no
     * params for it; the params are read first, since reading them can find the end.
     */
    fun requestNextPage() {
        if (state.isLoading || state.isEndReached) {
            return
        }
        val params = nextRequestParams() ?: return
        if (state.isEndReached) {
            return
        }
        // Set before the call, so scroll events that come meanwhile ask for no second page; only
        // onPageLoaded clears it.
        state.isLoading = true
        paginationListener.onLoadPage(params)
    }

    /**
     * Takes the answer of a page request (null when it failed). For a reverse list, the items on
     * screen are kept in place while the new page grows the container above them.
     */
    open fun onPageLoaded(data: T?) {
        // Cleared for a failed, null page too, so further scrolling can ask again.
        state.isLoading = false
        lastPageData = data
        if (direction == PaginationDirection.REVERSE) {
            keepPositionOnGrowth()
        }
    }

    fun isEndReached(): Boolean = state.isEndReached

    protected fun markEndReached(isEndReached: Boolean) {
        state.isEndReached = isEndReached
    }

    protected fun lastPageData(): T? = lastPageData

    private fun isNearEnd(): Boolean {
        // A detached container has no place in the scroll view, so nothing is asked for.
        if (itemsContainer.parent == null) {
            return false
        }
        containerRect.set(0, 0, itemsContainer.width, itemsContainer.height)
        // itemsContainer must be a descendant of the scroll view for this offset.
        scrollView.offsetDescendantRectToMyCoords(itemsContainer, containerRect)
        // The rect is in the coordinates of the scroll view's content; the scroll offset is the
        // top of what is shown.
        return when (direction) {
            PaginationDirection.DEFAULT ->
                containerRect.bottom - (scrollView.scrollY + scrollView.height) <= thresholdPx
            // The distance from the container's top to the top of what is shown.
            PaginationDirection.REVERSE -> scrollView.scrollY - containerRect.top <= thresholdPx
        }
    }

    private fun keepPositionOnGrowth() {
        // The height before the new page is laid out; the growth is measured against it.
        val heightBefore = itemsContainer.height
        itemsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removed at the first layout change, so it acts once per page.
                view.removeOnLayoutChangeListener(this)
                val growth = view.height - heightBefore
                if (growth > 0) {
                    // Scrolls down by the height added above, e.g. 400 px, so the rows shown stay
                    // put.
                    scrollView.scrollBy(0, growth)
                }
            }
        })
    }
}
