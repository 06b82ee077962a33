/*
 * Pages through JSON results by page number: each request asks for the page after the last one
 * loaded, ten items per page, and the end is marked once that page's number equals its total page
 * count.
 */
package app.messagecenter

import android.content.Context
import android.view.ViewGroup
import app.util.DebugLog
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONException
import org.json.JSONObject

internal class PageNumberList(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginatedList<JSONObject>(
    scrollView,
    400,
    PaginatedList.PaginationDirection.DEFAULT,
    paginationListener,
    itemsContainer,
    context,
) {

    companion object {
        private const val PAGE_SIZE: Int = 10
    }

    override val state = PaginationState()

    /**
     * With no page loaded yet the params stay empty. optInt gives 0 for a missing key, so a page
     * lacking both keys counts as the end. Example: page 2 of 5 marks no end and requests page 3.
     */
    override fun nextRequestParams(): JSONObject {
        val params = JSONObject()

        lastPageData()?.let { data ->
            val totalPages = data.optInt("total_pages")
            val currentPage = data.optInt("page")
            markEndReached(totalPages == currentPage)

            try {
                val nextPage = currentPage + 1
                params.put("page", nextPage)
                params.put("per_page", PAGE_SIZE)
            } catch (e: JSONException) {
                DebugLog.logError(this, e.message)
            }
        }

        return params
    }

}
