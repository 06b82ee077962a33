/*
 * Builds one read-only form element view from a FormField and places it in a screen layout through
 * the form screen builder. Title, text, colours and layout values are read once in the
 * constructor, so later changes to the field do not reach the view. The view then stores itself as
 * the field's view. Of the form element calls, only validate does any work, and it just reapplies
 * the fonts.
 */
package app.panel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.display.DensityUtils
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A bordered box ("borderedPanel") holding the field title in bold and the field text under it.
 * The border takes the field colour (light grey without one) and the layout's corner radius and
 * border thickness when it has them. A tap runs the field's click listener. It holds no value.
 */
@SuppressLint("ViewConstructor")
class BorderedPanelView(context: Context, private val field: FormField) : LinearLayout(context), FormElement {

    private val titleView = TextView(context)
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Sets 16 dp of padding on every side, turned into pixels by DensityUtils.
        val padding = DensityUtils.intDpToPx(16)
        setPadding(padding, padding, padding, padding)

        val density = resources.displayMetrics.density
        background = GradientDrawable().apply {
            val thickness = field.layout?.borderThickness ?: 1f
            // The layout thickness is in dp, and multiplying by density gives pixels. For example,
            // a thickness of 0.2 at density 2 rounds to 0 and is raised to 1, so the stroke is
            // never thinner than one pixel.
            setStroke(Math.round(thickness * density).coerceAtLeast(1),
                PulseColors.resolveColor(context, field.color.takeUnless { it.isNullOrEmpty() } ?: "lightGray"))
            // Without a layout radius the corners use 8 dp, which is 24 px at density 3.
            cornerRadius = (field.layout?.cornerRadius ?: 8f) * density
            // No fill colour is set unless the layout names one.
            field.layout?.backgroundColor?.let { setColor(PulseColors.resolveColor(context, it)) }
        }

        // The title always gets its text and font, even when it is empty. Only adding it to the
        // layout is skipped, so an empty title takes no space.
        titleView.text = field.title
        FontStyle.setFont(titleView, FontFactory.fieldBodyFont().inBold())
        if (!field.title.isNullOrEmpty()) addView(titleView)
        textView.text = field.text
        FontStyle.setFont(textView, FontFactory.fieldBodyFont())
        if (!field.text.isNullOrEmpty()) addView(textView)

        // With no click action listener on the field, a tap does nothing.
        setOnClickListener { field.clickActionListener?.onClick(field) }
        field.view = this
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    /**
     * Reapplies the same fonts set in the constructor and checks no content, so it never reports a
     * failure.
     */
    override fun validate() {
        FontStyle.setFont(titleView, FontFactory.fieldBodyFont().inBold())
        FontStyle.setFont(textView, FontFactory.fieldBodyFont())
    }

    companion object {
        /**
         * Returns whatever addFieldToGroup reports. The field's margins are applied after that
         * call whether or not the view was added.
         */
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = BorderedPanelView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
