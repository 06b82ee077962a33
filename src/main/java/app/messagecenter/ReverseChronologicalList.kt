/*
 * Pages through JSON results in reverse, sending the last loaded page's own fields back as the
 * next request's parameters; paging ends when a page has no usable record_id.
 */
package app.messagecenter

import android.content.Context
import android.view.ViewGroup
import app.ui.util.filterKeys
import app.ui.util.putAll
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONObject

internal class ReverseChronologicalList(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginatedList<JSONObject>(
    scrollView,
    200,
    PaginatedList.PaginationDirection.REVERSE,
    paginationListener,
    itemsContainer,
    context,
) {

    companion object {}

    override val state = PaginationState()

    init {
        setUp()
    }

    override fun onPageLoaded(data: JSONObject?) {
        updateEndReached(data)
        super.onPageLoaded(data)
    }

    /**
     * A null page, a missing record_id or a value of -1 each mark the end; record_id 42 keeps
     * paging going.
     */
    private fun updateEndReached(data: JSONObject?) {
        val recordId = data?.optInt("record_id", -1)?.takeIf { it != -1 }
        val isEndReached = recordId == null
        markEndReached(isEndReached)
    }

    /**
     * Null also comes back when no page has been loaded yet.
     */
    override fun nextRequestParams(): JSONObject? {
        return if (isEndReached()) {
            // don't make request if end reached (null)
            null
        } else {
            // drop keys whose value is null
            lastPageData().removeNullValues()
        }
    }
    /**
     * The end flag is recomputed after merging, because the merged fields can change it; with no
     * page loaded nothing is merged and the end is marked.
     */
    fun mergePaginationData(paginationData: JSONObject) {
        lastPageData()?.putAll(paginationData)
        updateEndReached(lastPageData())
    }

    private fun JSONObject?.removeNullValues() = this?.filterKeys { key -> !isNull(key) }

}
