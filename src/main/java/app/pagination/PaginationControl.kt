/*
 * Controls the pagination widgets of a templated list on a form screen: whether they are shown,
 * and the page label. The four elements are looked up once, when the object is built, using the
 * names held in the pagination model. Any element that is not found stays null, and every setter
 * then does nothing for it. Showing or hiding an element changes both its Android view visibility
 * and its params marker, so the two always match.
 */
package app.pagination

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import app.tag.TemplatedListPagination
import app.ui.util.ElementFactory
import app.ui.util.localizeOrEmpty
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen

class PaginationControl(private val screen: Screen, private val pagination: TemplatedListPagination) {

    private val container: FormField? =
        ElementFactory.findElement(screen, pagination.containerName, false)

    private val prevButton: FormField? =
        ElementFactory.findElement(screen, pagination.prevButtonName, false)

    private val nextButton: FormField? =
        ElementFactory.findElement(screen, pagination.nextButtonName, false)

    private val pageText: FormField? =
        ElementFactory.findElement(screen, pagination.pageTextName, false)

    private fun setElementVisible(element: FormField, visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden element takes up no layout space.
        element.view?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            element.params.remove("JalriRaOptionHidden")
        } else {
            element.params.add("JalriRaOptionHidden")
        }
    }

    @SuppressLint("SetTextI18n")
    fun setPageText(pageIndex: Int) {
        // The caller passes a one-based number; Paginator sends currentPage + 1, so the first page
        // is labelled with 1.
        val pageStr = localizeOrEmpty("Page %s", pageIndex)
        (pageText?.view as? TextView)?.text = pageStr
        // The title gets the same string too, so it is kept even when the element's view is not a
        // TextView.
        pageText?.title = pageStr
    }

    fun setNextButtonVisible(visible: Boolean) {
        nextButton?.let { setElementVisible(it, visible) }
    }

    fun setPrevButtonVisible(visible: Boolean) {
        prevButton?.let { setElementVisible(it, visible) }
    }

    fun setContainerVisible(visible: Boolean) {
        container?.let { setElementVisible(it, visible) }
    }
}
