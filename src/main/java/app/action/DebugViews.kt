package app.action

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.base.BaseScreen
import app.ui.AppUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView

/**
 * The rows that a screen shows at its top in debug mode: a title with the API's base url, a line
 * of build details and a spacer, each put into the screen's container at a given index.
 */
object DebugViews {

    /**
     * Adds at [index] a bold, centred title that shows the API's base url.
     */
    @JvmStatic
    fun addTitleRow(screen: BaseScreen, index: Int) {
        val title = createRow(screen)
        FontStyle.setFont(title, FontFactory.fontBold())
        // With no base url the row is empty but still takes its place at the index.
        title.text = ApiClient.baseUrl ?: ""
        // addView with an index moves the views at and after it down by one, so rows added one
        // after another at the same index end up in reverse order.
        screen.container.addView(title, index)
    }

    /**
     * Adds at [index] a centred line with the app's version name and code and the Android version,
     * e.g. "Version 1.0 (12), Android 14 (API 34)".
     */
    @JvmStatic
    fun addDetailRow(screen: BaseScreen, index: Int) {
        val detail = createRow(screen)
        FontStyle.setFont(detail, FontFactory.regularFontAlternateSize())
        detail.text = "Version ${AppUtils.getVersionName(screen.activity)} (${AppUtils.getVersionCode(screen.activity)}), " +
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        screen.container.addView(detail, index)
    }

    /**
     * Adds at [index] an empty row as high as the screen's margin.
     */
    @JvmStatic
    fun addSpacerRow(screen: BaseScreen, index: Int) {
        val spacer = View(screen.activity)
        // The spacer has no content, so without a fixed height it would measure 0 high; the height
        // is the screen margin.
        spacer.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            AppUtils.getScreenMarginSize(screen.activity)
        )
        screen.container.addView(spacer, index)
    }

    private fun createRow(screen: BaseScreen): TDTextView {
        // No attribute set is given, so no XML styling applies; the caller sets the font and text.
        val row = TDTextView(screen.activity, null)
        row.gravity = Gravity.CENTER_HORIZONTAL
        // The full width lets the horizontal centring centre the text across the screen.
        row.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return row
    }
}
