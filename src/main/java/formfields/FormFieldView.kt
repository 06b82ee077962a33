/*
 * Renders one FormField as a label, optionally with a tinted icon before or after it, styled by a
 * LabelFieldStyle built from the same field. Construction registers the view on field.view, adds
 * the label and then the icon, sets background, padding and focus, and installs an accessibility
 * delegate. Clicks and touches reach the field's clickActionListener; handleTouch dims the icon
 * while pressed and turns ACTION_UP into a click. As a FormElement it reports the field's text,
 * with "$" removed and empty text as null, and keeps error state in a separate ErrorState.
 */
package formfields

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import accessibility.FormFieldAccessibility
import app.display.DensityUtils
import app.res.DrawableIds
import app.res.ViewIds
import app.ui.ErrorDisplayable
import app.ui.ErrorState
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.RoundedDrawables
import app.ui.ViewUtils
import app.ui.util.applyPadding
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

@SuppressLint("ViewConstructor")
class FormFieldView(
    context: Context,
    private val field: FormField
) : LinearLayout(context),
    FormElement,
    ErrorDisplayable {

    /**
     * Backs isValid and both error setters, so validity reflects only what was set through
     * setErrorStatus and setErrorMessage.
     */
    private val errorView = ErrorState()
    /**
     * Set by addIcon; stays null when the style has no icon side or no image view could be
     * created.
     */
    private var icon: ImageView? = null

    @JvmField
    val label = FormTextLabelTextView(context, field)

    /**
     * Property initializers and init blocks run in declaration order, so label and style already
     * exist when the init block and addLabel use them.
     */
    private val style = LabelFieldStyle(context, field)

    val image: ImageView?
        get() = icon

    init {
        field.view = this

        if (style.singleLine || style.sameLine) {
            // RelativeLayout params take effect only if the parent is a RelativeLayout;
            // ALIGN_PARENT_RIGHT then pins the row to the parent's right edge.
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            if (style.right) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            layoutParams = params
        }

        addLabel()

        // Runs after addLabel because addIcon positions the icon relative to the label's child
        // index.
        style.iconSide?.let(::addIcon)

        // The style's background color may be null here and is passed as is to the drawable
        // factory.
        style.cornerRadius?.let { radius ->
            background = RoundedDrawables.createRoundedDrawable(
                context,
                radius,
                style.backgroundColor
            )
        }

        style.innerPadding?.let { padding ->
            applyPadding(padding)
        }

        field.view = this

        setOnClickListener { clicked ->
            notifyClick(this, clicked)
        }

        // Footer rows with an icon get top and bottom padding equal to form_label_spacing,
        // replacing any vertical inner padding while keeping the left and right values.
        if (style.footer && style.hasIcon) {
            val padding = resources.getDimensionPixelSize(
                ViewIds.form_label_spacing
            )

            setPadding(
                paddingLeft,
                padding,
                paddingRight,
                padding
            )
        }

        // Focusable only when the style finds an action type or a usable link.
        isFocusable = style.clickable

        // Blocking descendants keeps focus on this row instead of on the label.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // The default background applies only when no rounded drawable was set above.
        if (style.cornerRadius == null) {
            setBackgroundResource(
                DrawableIds.form_label_background
            )
        }

        ViewCompat.setAccessibilityDelegate(
            this,
            FormFieldAccessibility(
                this,
                field,
                label
            )
        )
    }

    override fun getField(): FormField = field

    /*
     * UI
     */

    private fun addLabel() {
        val params = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        params.setMargins(
            0,
            0,
            0,
            0
        )

        label.layoutParams = params

        label.text = style.text

        label.setTextColor(style.textColor)

        label.relinkText()

        applyLabelFont()

        addView(label)
    }

    private fun addIcon(side: IconSide) {
        // createImageView may return null; then nothing is added and icon is set to null below.
        val image = ViewUtils.createImageView(
            context,
            field.image
        )

        if (image != null) {
            image.setColorFilter(
                PulseColors.resolveColor(context, field.color)
            )

            // Assumes the created image already carries LinearLayout params; any other params type
            // throws ClassCastException here.
            val params =
                image.layoutParams as LayoutParams

            // Fax takes precedence when both options are present; AdjustIcon also nudges the icon
            // down with a 1dp top margin.
            val margin = when {
                field.params.contains("JalriRaOptionLabelFax") ->
                    resources.getDimensionPixelSize(ViewIds.form_icon_margin_fax)

                field.params.contains("JalriRaOptionAdjustIcon") -> {
                    val size = resources.getDimensionPixelSize(ViewIds.form_icon_margin_adjusted)
                    params.topMargin = DensityUtils.intDpToPx(1)
                    size
                }

                else ->
                    resources.getDimensionPixelSize(ViewIds.form_icon_margin)
            }

            applyIconMargin(side, params, margin)

            params.gravity = Gravity.CENTER_VERTICAL

            // With the label at index 0, LEFT inserts at 0 and pushes the label after the icon,
            // while RIGHT inserts at 1, after it.
            val index = indexOfChild(label).let { idx ->
                when (side) {
                    IconSide.LEFT -> idx
                    IconSide.RIGHT -> idx + 1
                }
            }

            addView(image, index)
        }

        icon = image
    }

    private fun applyIconMargin(
        side: IconSide,
        params: LayoutParams,
        margin: Int
    ) {
        // The margin goes on the icon's side that faces the label.
        when (side) {
            IconSide.LEFT -> params.rightMargin = margin
            IconSide.RIGHT -> params.leftMargin = margin
        }
    }

    /**
     * Also called from validate, so the font is applied again on each validation pass.
     */
    private fun applyLabelFont() {
        val headerFont = FontFactory.fieldHeaderFont()

        when {
            field.params.contains("JalriRaOptionFontHeader") -> {
                FontStyle.setFont(
                    label,
                    headerFont
                )

                // The negative top padding pulls header text up by 6dp; the medium header gets the
                // same font without this shift.
                label.setPadding(
                    0,
                    DensityUtils.intDpToPx(-6),
                    0,
                    0
                )
            }

            field.params.contains("JalriRaOptionFontMediumHeader") -> {
                FontStyle.setFont(
                    label,
                    headerFont
                )
            }

            else -> {
                // Without a header option, styling is left to the label's own validate.
                label.validate()
            }
        }
    }

    /*
     * 🔥 Touch feedback
     */

    private fun setPressedState(isPressed: Boolean) {
        icon?.alpha = if (isPressed) 0.45F else 1.0F
    }

    // 🔥 CENTRA TODO EL TOUCH HANDLING
    fun handleTouch(
        event: MotionEvent,
        clickOnUp: Boolean
    ): Boolean {

        // Without a listener the event goes to the default LinearLayout handling and the icon's
        // alpha is left unchanged.
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event)
        }

        // ACTION_DOWN and ACTION_MOVE dim the icon; ACTION_UP, ACTION_CANCEL and any other action
        // restore full opacity.
        when (event.action) {

            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> {
                setPressedState(true)
            }

            else -> {
                setPressedState(false)
            }
        }

        // callOnClick runs the OnClickListener set in init, which forwards to notifyClick; every
        // event is consumed while a listener exists.
        if (event.action == MotionEvent.ACTION_UP && clickOnUp) {
            callOnClick()
        }

        return true
    }

    /*
     * FormElement
     */

    override fun getFieldValue(): String? =
        field.text.takeIf { it.isNotEmpty() }?.replace("$", "")

    /**
     * Label fields are not edited, so the given value is ignored.
     */
    override fun setFieldValue(value: Any) {}

    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(ViewIds.form_label_spacing)

    override fun validate() {
        applyLabelFont()
    }

    override fun isValid(): Boolean =
        errorView.isValid()

    /*
     * Click
     */

    private fun notifyClick(
        view: FormFieldView,
        clicked: View
    ) {
        // Reached only through the OnClickListener; it does nothing when the field has no
        // clickActionListener.
        view.field.clickActionListener?.onClick(view.field)
    }

    /*
     * Misc
     */

    override fun reset() {}

    /**
     * Passing true makes ACTION_UP fire the click.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        handleTouch(event, true)

    override fun setErrorMessage(message: String?) {
        errorView.setErrorMessage(message)
    }

    override fun setErrorStatus(status: Boolean) {
        errorView.setErrorStatus(status)
    }

    /**
     * Chosen by LabelFieldStyle; RIGHT is used unless the icon-left option is set.
     */
    enum class IconSide {
        LEFT,
        RIGHT
    }
}
