/*
 * A list row inflated from a layout resource that holds title, subtitle and details text views, an
 * icon, and a carrot indicator. FormFieldView configures it through the setters after
 * construction. Each setter changes one child view, and the visibility setters use GONE so hidden
 * parts take no space. rotateCarrot flips the carrot for the collapse state, and details links are
 * wired through controllerActions.
 */
package app.valdalor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.ItemIds
import app.res.LayoutRes
import app.screens2.ScreenHost
import app.ui.DimenUtils
import app.ui.FontFactory
import app.ui.util.linkify
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView

/**
 * controllerActions follows parameters that have defaults, so callers pass it by name, as
 * FormFieldView does.
 */
class ListItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,

    private val controllerActions: ScreenHost
) : ConstraintLayout(context, attrs, defStyleAttr)
{
    private val titleView: TDTextView
    private val subtitleView: TDTextView
    private val detailsView: TDTextView
    private val iconView: ImageView
    private val carrotView: ImageView

    init {
        // Inflates into this view so the findViewById lookups below search the inflated layout.
        // The layout must contain all five ids.
        inflate(context, LayoutRes.listItem, this)

        titleView = findViewById(ItemIds.titleTdTextView)
        subtitleView = findViewById(ItemIds.subtitleTdTextView)
        detailsView = findViewById(ItemIds.detailsTdTextView)
        iconView = findViewById(ItemIds.iconImageView)
        carrotView = findViewById(ItemIds.carrotIconImageView)

        // Default fonts: the title uses the medium body size, and the subtitle and details use the
        // regular body size. The set*Font methods replace these.
        FontStyle.setFont(titleView, FontFactory.fontRegular().withMediumBodySize(context))
        FontStyle.setFont(subtitleView, FontFactory.fontRegular().withRegularBodySize(context))
        FontStyle.setFont(detailsView, FontFactory.fontRegular().withRegularBodySize(context))

        // Mark the item view itself as important for accessibility
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setCarrotIconColorFilter(color: Int) {
        carrotView.setColorFilter(color)
    }

    fun setCarrotIconVisible(visible: Boolean) {
        carrotView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getCarrotIconView(): View {
        return carrotView
    }

    fun setDetails(details: String?) {
        detailsView.text = details
    }

    fun setDetailsFont(font: FontStyle) {
        FontStyle.setFont(detailsView, font)
    }

    fun setDetailsGravity(gravity: Int) {
        detailsView.gravity = gravity
    }

    fun setDetailsLinks(links: List<FieldLink>) {
        // linkify receives controllerActions, so link handling goes through the hosting screen.
        detailsView.linkify(links, controllerActions = controllerActions)
    }

    fun setDetailsTextColor(color: Int) {
        detailsView.setTextColor(color)
    }

    fun setDetailsVisible(visible: Boolean) {
        detailsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIconColorFilter(color: Int) {
        iconView.setColorFilter(color)
    }

    fun setIconFromResourceName(iconResourceName: String) {
        // Looks the drawable up by name at runtime. An unknown name gives id 0 and leaves the
        // current image unchanged.
        val id = resources.getIdentifier(iconResourceName, "drawable", context.packageName)
        if (id != 0) {
            iconView.setImageResource(id)
        }
    }

    fun setIconVisible(visible: Boolean) {
        iconView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIconWidth(width: Int) {
        val layoutParams = iconView.layoutParams
        // width is given in dp and stored in the icon's layout params as pixels.
        layoutParams.width = DimenUtils.dpToPx(context, width.toFloat())
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
    }

    fun setSubtitleFont(font: FontStyle) {
        FontStyle.setFont(subtitleView, font)
    }

    fun setSubtitleGravity(gravity: Int) {
        subtitleView.gravity = gravity
    }

    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        // The fraction is of the available width, so 0.5 means half. It takes effect only when the
        // subtitle's width is match-constraint in the layout.
        val layoutParams = subtitleView.layoutParams as LayoutParams
        // Constraint layout field that receives the relative width
        layoutParams.matchConstraintPercentWidth = relativeWidth
        // Reassigning the params and requesting a layout make the new percentage apply on the next
        // layout pass.
        subtitleView.layoutParams = layoutParams

        subtitleView.invalidate()
        subtitleView.requestLayout()
    }

    fun setSubtitleStartMargin(marginStart: Int) {
        val layoutParams = subtitleView.layoutParams as LayoutParams
        // FormFieldView sets this from the item's left padding, only for items that have an icon
        // entry.
        layoutParams.setMarginStart(marginStart)
    }

    fun setSubtitleTextColor(color: Int) {
        subtitleView.setTextColor(color)
    }

    fun setSubtitleVisible(visible: Boolean) {
        subtitleView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setTitleFont(font: FontStyle) {
        FontStyle.setFont(titleView, font)
    }

    fun setTitleStartMargin(marginStart: Int) {
        val layoutParams = titleView.layoutParams as LayoutParams
        layoutParams.setMarginStart(marginStart)
    }

    fun setTitleVisible(visible: Boolean) {
        titleView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun rotateCarrot() {
        // Alternates between 0 and 180 degrees: 0 gives 180, and 180 gives 360 % 360 = 0.
        // FormFieldView also calls it once to show the initial collapsed state.
        carrotView.rotation = (carrotView.rotation + 180) % 360
    }
}
