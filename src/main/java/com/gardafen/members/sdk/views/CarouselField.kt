/*
 * Builds a paged carousel form field whose pages are the field's options, each shown as a caption.
 * The constructor turns every option into a Caption in buildItems, then passes the number of
 * captions to setUpCarousel. createPageViews inflates one page per caption, and validate
 * re-measures those pages so the pager can set one height. create is the entry point the form
 * builder uses: it constructs the field, adds it at the given position and applies margins only
 * for a ConstraintLayout root.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import app.ui.form.FormScreenBuilder
import app.res.R
import app.ui.FontFactory
import app.ui.PulseColors
import app.ui.SdkUtils

open class CarouselField(activity: Activity, field: FormField) : CarouselField2(activity, field) {
    private val items = ArrayList<Caption>()

    companion object {
        val typeName: String
            get() = TYPE_NAME

        private var TYPE_NAME = "carousel"

        // Always returns true, so a caller cannot tell from the result whether margins were
        // applied.
        fun create(context: ActivityBase, root: ViewGroup, field: FormField, count: Int): Boolean {

            val carouselField = CarouselField(context, field)

            val builder = FormScreenBuilder

            builder.addViewToGroup(carouselField, root, count)

            if (root is ConstraintLayout)
                builder.applyFieldMargins(context, field)

            return true
        }
    }

    init {
        // buildItems must fill items before setUpCarousel runs, because the page count passed on
        // is items.size.
        buildItems()
        setUpCarousel(items.size)
    }

    private fun buildItems() {
        var i = 0
        while (i < field.options.size) {
            val option = field.options[i]
            var markdown: CharSequence

            // The markdown param is checked before the HTML one, so a field with both params
            // renders its options as markdown. A field with neither shows option.text unchanged.
            markdown = if (field.params.contains("JalriRaOptionMarkdown")) {
                SdkUtils.renderMarkdownDefault(activity, null, option.text)
            } else if (field.params.contains("JalriRaOptionHTML")) {
                HtmlCompat.fromHtml(option.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else option.text

            // The text colour starts as black and is replaced only when the field's textColor
            // string is non-empty. The same colour applies to every option of the field.
            var color = Color.BLACK

            if (field.textColor.isNotEmpty())
                color = PulseColors.resolveColor(activity, field.textColor)

            val cField = Caption(markdown, option.value, color)

            items.add(cField)
            i++
        }
    }

    override fun createPageViews(): ArrayList<View> {
        val views = ArrayList<View>()
        for (cap in items) {
            // Pages are inflated with no parent, so nothing is attached here; the pager receives
            // them from the returned list.
            val item = activity.layoutInflater.inflate(R.layout.carousel_page, null)
            val tvTitle = item.findViewById<TextView>(R.id.carousel_title)
            tvTitle.text = cap.title
            tvTitle.setTextColor(cap.textColor)
            tvTitle.letterSpacing = SdkUtils.getPlaceholderScale(context)

            // An empty author hides the author view with GONE so it takes no space. Otherwise the
            // author is shown with a dash prefix, so "Ann" becomes "-Ann".
            if (cap.author.isNotEmpty()) {
                val tvAuthor = item.findViewById<TextView>(R.id.carousel_author)
                tvAuthor.text = "-" + cap.author
                tvAuthor.setTextColor(cap.textColor)
                tvAuthor.letterSpacing = SdkUtils.getPlaceholderScale(context)
            } else
                item.findViewById<View>(R.id.carousel_author).visibility = View.GONE

            views.add(item)
        }
        return views
    }

    override fun validate() {

        // Does nothing when there is no pager yet.
        val carousel = pager ?: return

        // Resetting to 0 first means the height is worked out from the current pages alone, not
        // grown from an earlier measurement.
        carousel.pageHeight = 0

        for (v in carousel.pages) {
            //determine max height
            FontStyle.setFont(v.findViewById<TextView>(R.id.carousel_title),
                FontFactory.fontMedium())
            carousel.measurePage(v)
        }

        // Applies the height gathered by measurePage only after every page has been measured.
        carousel.postHeightUpdate()
    }
}
