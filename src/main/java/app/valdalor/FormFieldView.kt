/*
 * Builds a bordered, vertically stacked form section from a FormField's parsed data: each item
 * entry becomes a ListItemView and each divider entry becomes a plain colored View. When the
 * field's params hold the collapsible option, header items get a carrot icon and a click handler.
 * childViews records those headers, updateChildVisibility hides or flips every other child, and
 * onHeaderClick animates that change with a delayed transition on the parent. The create helper
 * builds the view and hands it to FormScreenBuilder for insertion, while the value-related
 * FormElement methods do nothing or return null or 0.
 */
package app.valdalor

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.res.ColorRes
import app.res.ViewIds
import app.screens2.ScreenHost
import app.ui.DimenUtils
import app.ui.FieldDataParser
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import app.ui.util.applyPadding
import com.gardafen.members.sdk.data.FieldData
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.Padding

class FormFieldView(
    context: Context,
    private val formField: FormField,
    private val controllerActions: ScreenHost
) : LinearLayout(context), FormElement {
    /**
     * Holds the header item views registered in init. updateChildVisibility skips them, so headers
     * stay visible while the rest of the section collapses. It stays empty unless the field is
     * collapsible.
     */
    private val childViews = ArrayList<View>()

    /**
     * reset, validate and setFieldValue are empty and getFieldValue returns null, so this section
     * carries no input value.
     */
    override fun reset() {
    }

    override fun validate() {
    }

    override fun getField(): FormField? {
        return formField
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any?) {
    }

    /**
     * No extra bottom margin; the layout params built in init also use a bottom margin of 0.
     */
    override fun getBottomMargin(): Int {
        return 0
    }

    // Hides every non-header child; with toggle set, flips each one's visibility instead.
    private fun updateChildVisibility(toggle: Boolean) {
        for (childView in children) {
            // Headers are skipped. All headers share one body, so every non-header child of this
            // section changes together.
            if (childViews.contains(childView)) {
                continue
            }

            // Example: with toggle true, a VISIBLE child becomes GONE and a GONE or INVISIBLE
            // child becomes VISIBLE. With toggle false, every child becomes GONE.
            val visibility = if (!toggle || childView.visibility == VISIBLE) GONE else VISIBLE
            childView.visibility = visibility
        }
    }

    private fun onHeaderClick(headerView: ListItemView, view: View) {
        // Assumes this view is attached to a ViewGroup parent, because the cast fails when the
        // parent is null.
        val parent = this.parent as ViewGroup
        val transition = TransitionSet()
        val transitionDuration: Long = 200
        // AutoTransition animates the visibility and bounds changes, and the ChangeTransform,
        // which targets only the carrot, animates its rotation; both run for 200 ms.
        transition.addTransition(AutoTransition().apply { duration = transitionDuration })
        transition.addTransition(ChangeTransform().apply {
            interpolator = AccelerateInterpolator()
            duration = transitionDuration
            addTarget(headerView.getCarrotIconView())
        })

        // Must run before the rotation and visibility changes below, so the transition captures
        // the current state and animates toward the new one.
        TransitionManager.beginDelayedTransition(parent, transition)

        // The carrot turns 180 degrees on each click, in step with the body toggling.
        headerView.rotateCarrot()
        updateChildVisibility(true)
    }

    /**
     * Matching is exact and case-sensitive, so "Left" or any unknown value falls back to START,
     * the same as "left".
     */
    private fun alignmentToGravity(alignment: String): Int {
        return when (alignment) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            "center" -> Gravity.CENTER
            else -> Gravity.START
        }
    }

    companion object {
        /**
         * Always returns true. The view's init has already rendered all items before the view is
         * added to contentView at index.
         */
        fun create(context: Context, contentView: ViewGroup, field: FormField, index: Int, controller: ScreenHost): Boolean {
            val formView = FormFieldView(context, field, controller)

            val api = FormScreenBuilder
            api.addViewToGroup(formView, contentView, index)

            if (contentView is ConstraintLayout) {
                // Field margins go through the builder only when the parent is a ConstraintLayout.
                api.applyFieldMargins(context, field)
            }

            return true
        }
    }

    init {
        // Full width and content height, with side and top margins from dimension resources and no
        // bottom margin.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            val horizontalMargin = DimenUtils.getDimenPixelOffset(context, ViewIds.horizontalMargin)
            val topMargin = DimenUtils.getDimenPixelOffset(context, ViewIds.topMargin)
            val bottomMargin = 0

            setMargins(
                horizontalMargin,
                topMargin,
                horizontalMargin,
                bottomMargin
            )
        }
        layoutParams = params

        orientation = VERTICAL

        // All appearance settings and items come from this parsed content; formField.params is
        // read separately below for the collapse options.
        val content = FieldDataParser.parse(formField.data)

        val drawable = GradientDrawable().apply {
            val defaultBorderWidth = DimenUtils.getDimenPixelOffset(context, ViewIds.defaultBorderWidth)
            // A given borderWidth passes through toInt() and then dpToPx; the fallback is a
            // dimension resource that is already in pixels.
            val borderWidth = if (content.borderWidth != null) DimenUtils.dpToPx(context, content.borderWidth!!.toInt().toFloat()) else defaultBorderWidth

            val defaultBorderColor = Color.BLACK
            // A missing borderColor gives a black stroke. The same borderColor also colors the
            // dividers below.
            val borderColor = if (content.borderColor != null) PulseColors.resolveColor(context, content.borderColor!!) else defaultBorderColor

            setStroke(borderWidth, borderColor)

            val defaultCornerRadius = DimenUtils.getDimenPixelOffset(context, ViewIds.defaultCornerRadius)
            // The corner radius follows the same rule as the border width: a given value is
            // converted from dp, otherwise the dimension resource is used.
            cornerRadius = if (content.cornerRadius != null) DimenUtils.dpToPx(context, content.cornerRadius!!.toInt().toFloat()).toFloat() else defaultCornerRadius.toFloat()

            val color = content.color
            // No fill color is set when color is absent.
            if (color != null) {
                setColor(PulseColors.resolveColor(context, color))
            }
        }
        background = drawable

        val params2 = formField.params
        // Collapsing happens only with the collapsible option; without the not-collapsed option the
        // section then starts collapsed with the pre-rotated carrot.
        val canToggle = params2.contains("JalriRaOptionCollapsible")
        val startCollapsed = !params2.contains("JalriRaOptionNotCollapsed")

        // Items are added in list order, and a null item list leaves only the bordered container.
        // Entries whose type is neither item nor divider are skipped. Each item's padding is
        // applied as view padding on items and as margins on dividers.
        content.items?.forEach { fieldItem ->
            val padding = if (fieldItem.padding != null) Padding(fieldItem.padding!!) else null

            val itemType = fieldItem.type

            // Item type strings are compared with the FieldData.ItemType values. Both branches
            // append with addView, so the children follow the item order.
            if (itemType == FieldData.ItemType.ITEM.value) {
                val itemView = ListItemView(
                    context, controllerActions = controllerActions
                )

                // Each of title, subtitle, details and icon is hidden with GONE when its entry is
                // absent.
                if (fieldItem.title != null) {
                    itemView.setTitle(fieldItem.title!!.text)
                    val params3 = fieldItem.title!!.params
                    // Only a "bold" param changes the font. The title switches to medium at the
                    // medium body size, while subtitle and details switch to plain medium.
                    if (params3 != null && params3.contains("bold")) {
                        itemView.setTitleFont(FontFactory.fontMedium().withMediumBodySize(context))
                    }
                }
                else {
                    itemView.setTitleVisible(false)
                }

                if (fieldItem.subtitle != null) {
                    itemView.setSubtitle(fieldItem.subtitle!!.text)
                    val params3 = fieldItem.subtitle!!.params
                    if (params3 != null && params3.contains("bold")) {
                        itemView.setSubtitleFont(FontFactory.fontMedium())
                    }
                    val textAlignment = fieldItem.subtitle!!.textAlignment
                    if (textAlignment != null && !textAlignment.isBlank()) {
                        itemView.setSubtitleGravity(alignmentToGravity(textAlignment))
                    }
                    // A missing or blank textColor falls back to the default text color resource,
                    // so the subtitle color is always set explicitly.
                    val textColor = if (!fieldItem.subtitle!!.textColor.isNullOrBlank()) PulseColors.resolveColor(context, fieldItem.subtitle!!.textColor!!) else ContextCompat.getColor(context, ColorRes.defaultTextColor)
                    itemView.setSubtitleTextColor(textColor)
                    // relativeWidth is passed to the item as a float fraction of the row width.
                    if (fieldItem.subtitle!!.relativeWidth != null) {
                        itemView.setSubtitleRelativeWidth(fieldItem.subtitle!!.relativeWidth!!.toDouble().toFloat())
                    }
                }
                else {
                    itemView.setSubtitleVisible(false)
                }

                if (fieldItem.details != null) {
                    itemView.setDetails(fieldItem.details!!.text)
                    val params3 = fieldItem.details!!.params
                    if (params3 != null && params3.contains("bold")) {
                        itemView.setDetailsFont(FontFactory.fontMedium())
                    }

                    val textAlignment = fieldItem.details!!.textAlignment
                    if (!textAlignment.isNullOrBlank()) {
                        itemView.setDetailsGravity(alignmentToGravity(textAlignment))
                    }
                    val textColor = if (!fieldItem.details!!.textColor.isNullOrBlank()) PulseColors.resolveColor(context, fieldItem.details!!.textColor!!) else ContextCompat.getColor(context, ColorRes.defaultTextColor)
                    itemView.setDetailsTextColor(textColor)

                    val links = fieldItem.details!!.links
                    // Links are applied only when the list is non-empty.
                    if (links != null && links.isNotEmpty()) {
                        itemView.setDetailsLinks(links)
                    }
                }
                else {
                    itemView.setDetailsVisible(false)
                }

                if (fieldItem.icon != null) {
                    val iconName = fieldItem.icon!!.name
                    if (iconName != null) {
                        itemView.setIconFromResourceName(iconName)
                    }

                    // The width string must parse as a plain integer in dp. A value such as "24dp"
                    // gives null, and the icon keeps its layout width.
                    val width = fieldItem.icon!!.width?.toIntOrNull()
                    if (width != null) {
                        itemView.setIconWidth(width.toInt())
                    }

                    val iconColor = fieldItem.icon!!.color
                    if (!iconColor.isNullOrBlank()) {
                        val parsedIconColor = PulseColors.resolveColor(context, iconColor)

                        itemView.setIconColorFilter(parsedIconColor)
                    }

                    // Only when an icon entry exists, the left padding also becomes the start
                    // margin of the title and subtitle, on top of the padding applied below.
                    if (padding != null) {
                        val leftMargin = DimenUtils.dpToPx(context, padding.left)
                        itemView.setTitleStartMargin(leftMargin)
                        itemView.setSubtitleStartMargin(leftMargin)
                    }
                }
                else {
                    itemView.setIconVisible(false)
                }

                if (padding != null) {
                    itemView.applyPadding(padding)
                }

                val isHeader = fieldItem.isHeader
                // Only with the collapsible option does a header get the carrot and the click
                // handler; a null isHeader counts as false.
                if (canToggle && isHeader == true) {
                    childViews.add(itemView)

                    itemView.setCarrotIconVisible(true)
                    itemView.setCarrotIconColorFilter(ContextCompat.getColor(context, ColorRes.carrotColor))

                    // In the collapsed state the carrot starts at 180 degrees, so the first
                    // click's rotateCarrot brings it back to 0.
                    if (startCollapsed) {
                        itemView.rotateCarrot()
                    }

                    // The handler captures this itemView, which onHeaderClick uses as the carrot
                    // source for the transition.
                    itemView.setOnClickListener { view -> onHeaderClick(itemView, view) }
                }

                addView(itemView)
            }
            else if (itemType == FieldData.ItemType.DIVIDER.value) {
                val dividerView = View(context)

                // The height comes from the entry in dp through toInt(), or else from the default
                // divider dimension in pixels. The width spans the section.
                val height = if (fieldItem.height != null) {
                    DimenUtils.dpToPx(context, fieldItem.height!!.toInt().toFloat())
                }
                else {
                    DimenUtils.getDimenPixelOffset(context, ViewIds.defaultDividerHeight)
                }

                val params4 = MarginLayoutParams(LayoutParams.MATCH_PARENT, height).apply {
                    // The divider has no padding of its own, so each padding side becomes a margin
                    // converted from dp.
                    if (padding != null) {
                        setMargins(
                            DimenUtils.dpToPx(context, padding.left),
                            DimenUtils.dpToPx(context, padding.top),
                            DimenUtils.dpToPx(context, padding.right),
                            DimenUtils.dpToPx(context, padding.bottom)
                        )
                    }
                }
                dividerView.layoutParams = params4

                val borderColor = content.borderColor
                val colorInt = if (!borderColor.isNullOrBlank()) PulseColors.resolveColor(context, borderColor) else Color.BLACK
                dividerView.setBackgroundColor(colorInt)

                addView(dividerView)
            }
        }

        // Runs after every item is added so it reaches every body child. It requires at least one
        // header, because without one no click handler could reopen the body.
        if (canToggle && startCollapsed && childViews.isNotEmpty()) {
            updateChildVisibility(false)
        }

        // Set only after the whole child tree and the background are built.
        formField.view = this
    }
}
