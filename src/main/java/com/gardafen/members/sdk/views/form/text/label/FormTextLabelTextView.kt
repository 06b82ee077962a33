/*
 * Makes a form label that draws a form field's title text with its configured style, link spans,
 * optional helper suffix and layout decoration, and can act as a click or touch target. The
 * FormField constructor builds a TextFieldStyle from the field, sets the text, styles and lays out
 * the view, and decides focusability. The ScreenHost constructor runs that constructor first and
 * only then stores the link handler. Every setText call stores the base text, shows it with any
 * helper suffix, rebuilds link and bold spans in applyLinks and restyles the text, so the stored
 * text and the displayed text can differ. Touch handling, click handling and the context menu all
 * read the field's links and click listener to decide what happens.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FieldLink
import app.ui.form.Font
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.ImageLabelButton as FooterIconButton
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.FormTextLabelView
import com.gardafen.members.sdk.views.HighlightableSpan
import com.gardafen.members.sdk.views.calendar.SelectionHeader

import app.ui.ClickableSpanMovementMethod
import app.ui.ErrorDisplayable
import app.ui.FirstLinkMovementMethod
import app.ui.FormElement
import app.ui.FormFieldUtils
import app.ui.PulseColors
import app.ui.SdkUtils
import app.ui.TypefaceSpan
import app.ui.FontFactory.fieldBodyFont

import app.ui.util.applyPadding
import app.ui.util.localize
import app.ui.util.toStringOrEmpty

import app.display.intDpToPx

import app.res.DimenIds
import app.res.DrawableIds
import app.res.ViewIds

import app.ui.form.Alignment
import app.ui.form.BodyStyles
import app.ui.form.applyTextStyle
import app.ui.form.TitleStyles
import app.ui.form.toTextStyle

import app.screens2.ScreenHost

import fieldaction.FieldProperty

import form.state.PropertyAware

import formfields.FormFieldView as FormTextLabel
import formfields.TextFieldStyle

import accessibility.FormTextLabelAccessibility

import decoration.LayoutDecorator
import layouts.LayoutView

import java.util.Locale

open class FormTextLabelTextView : AppCompatTextView, FormElement, PropertyAware, ErrorDisplayable, LayoutView {
    /**
     * Read by most methods; set once in each constructor, so setText and applyTextStyle depend on
     * it existing.
     */
    private val style: TextFieldStyle
    private var errorStatus: Boolean = false
    /**
     * Appended in parentheses after the stored text whenever it is not null or blank.
     */
    private var helperText: CharSequence? = null
    private val decorator = LayoutDecorator(this)
    /**
     * Only set by the ScreenHost constructor; link spans and link menu items use it with !!, so it
     * must be set before they are clicked.
     */
    private var linkHandler: ScreenHost? = null
    private var formField: FormField? = null
    /**
     * Shadows the TextView text: it holds the text after capitalizing but without the helper
     * suffix, while fullText returns what is actually displayed.
     */
    private var text: CharSequence = ""

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    /**
     * Attribute-based constructor, for inflation: there is no form field, so the style is built
     * from null and no click, link or layout setup runs.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (Build.VERSION.SDK_INT < 26) {
            // Older platforms get an explicit background drawable.
            this.setBackgroundResource(DrawableIds.labelBackground)
        }
        this.style = TextFieldStyle(context, null)
        // Installs the accessibility delegate with no field to describe.
        this.setFormTextLabelAccessibilityDelegate(null)
    }

    constructor(context: Context, formField: FormField) : super(context) {
        if (Build.VERSION.SDK_INT < 26) {
            // Older platforms get an explicit background drawable.
            this.setBackgroundResource(DrawableIds.labelBackground)
        }
        this.formField = formField
        // Links the field back to this view before the style is built from it.
        formField.view = this
        style = TextFieldStyle(context, formField)
        // Goes through the overridden setText, so capitalizing, helper text, link spans and text
        // style are applied at once.
        this.setText(style.text.toStringOrEmpty())
        this.applyTextStyle()

        setGravity(
            when (style.textAlign) {
                Alignment.LEFT -> Gravity.START
                Alignment.CENTER -> Gravity.CENTER_HORIZONTAL
                Alignment.RIGHT -> Gravity.END
            }
        )
        // Footer labels get no side margin; other labels use the labelHorizontalMargin dimension
        // on both sides.
        val m = if (!formField.isFooter) {
            context.resources.getDimensionPixelSize(DimenIds.labelHorizontalMargin)
        } else {
            0
        }
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(m, 0, m, 0)
        this.layoutParams = layoutParams

        // Runs after the LinearLayout params are set and replaces them with RelativeLayout params
        // when the style is single-line or same-line.
        applyLayoutParams()
        applyMaxLines()
        style.layout?.let { applyLayout(it, false) }
        style.innerPadding?.let { applyPadding(it) }

        // Each click goes through handleFieldClick, which prefers the field's click listener over
        // link handling.
        setOnClickListener { view ->
            formField.apply {
                handleFieldClick(this, this@FormTextLabelTextView, view)
            }
        }

        formField.apply {
            val action = this.action
            // Since action?.type is null when action is null, a field with a click listener but no
            // action also takes this branch and stays unfocusable unless its title contains a
            // link.
            if ((action == null && this.clickActionListener == null) || action?.type.isNullOrEmpty()) {
                // There is no action so let's consider finding links in the title.
                val title = this.title
                val links = this.links
                val linksContainedInTitle = if (title == null || links == null || links.isEmpty()) {
                    false
                } else {
                    // Bold-marker links only change the typeface, so they do not make the label
                    // focusable.
                    links.any { link: FieldLink ->
                        link.url != "http://bold" && FormFieldUtils.titleContainsLink(
                            this,
                            link
                        )
                    }
                }
                isFocusable = linksContainedInTitle
            } else {
                // A field with an action type is always focusable.
                isFocusable = true
            }
        }
        setFormTextLabelAccessibilityDelegate(formField)
    }

    /**
     * The base constructor has already called applyLinks with no link handler, so spans needing a
     * handler were skipped there; the handler is stored only afterwards.
     */
    constructor(context: MainActivity2, formField: FormField, screenHost: ScreenHost) : this(context, formField) {
        linkHandler = screenHost
        if (style.hasLinks) {
            // Stores the result of SdkUtils.setLinks in the private text field, which getText then
            // returns.
            text = SdkUtils.setLinks(formField, this, -16752388, screenHost, context)
        }
    }

    /**
     * Handles only TEXT properties: the new value becomes both the displayed text and the field
     * title, and the accessibility delegate is rebuilt so it reads the new title.
     */
    override fun matchesProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.FieldPropertyType.TEXT -> {
                property.value.let {
                    this.setText(it)
                    // Requires a form field; a label built from attributes would throw here.
                    formField!!.title = it
                }
                ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibility(this, formField))
                true
            }
            else -> false
        }
    }

    /**
     * With a voice assistant enabled and at least one field link, the menu is replaced by a links
     * menu; otherwise the default menu is built unchanged.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        fun onMenuCloseSelected(
            menu: ContextMenu,
            item: MenuItem,
        ): Boolean {
            menu.close()
            return true
        }

        if (SdkTracker.isVoiceAssistantEnabled()) {
            val formField = this.formField!!
            if (formField.links.count() > 0) {
                // Requires the view's context to be an ActivityBase; the activity is flagged and
                // told that the links menu opened.
                val activity = context as ActivityBase
                activity.linksMenuOpen = true
                activity.onLinksMenuOpened()
                menu.clear()
                val links = arrayListOf<FieldLink>()
                // Bold-marker links are left out because they are styling, not destinations.
                formField.links.forEach { link ->
                    if (link.url != "http://bold") {
                        links.add(link)
                    }
                }

                fun onMenuLinkSelected(
                    label: FormTextLabelTextView,
                    link: FieldLink,
                    item: MenuItem,
                ): Boolean {
                    // Selecting a link item passes the link's url to the link handler's showError.
                    label.linkHandler!!.showError(link.url)
                    return true
                }

                // If every link was a bold marker, no header or items are added, but the
                // announcement below is still made.
                if (!links.isEmpty()) {
                    menu.setHeaderTitle(localize("Links"))
                    links.forEach { link ->
                        menu.add(link.string)
                            .setOnMenuItemClickListener { item: MenuItem ->
                                onMenuLinkSelected(
                                    this,
                                    link,
                                    item,
                                )
                            }
                    }
                    menu.add(localize("Close"))
                        .setOnMenuItemClickListener { item: MenuItem ->
                            onMenuCloseSelected(
                                menu,
                                item,
                            )
                        }
                }
                this.announceForAccessibility(localize("Links menu open"))
            }
        }
        super.onCreateContextMenu(menu)
    }

    /**
     * Draws in three layers: decorator background, then the text, then the decorator foreground on
     * top.
     */
    override fun onDraw(canvas: Canvas) {
        decorator.drawBackground(canvas)

        super.onDraw(canvas)

        decorator.drawForeground(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled label, or one with no link, click listener or recognized parent, does not
        // consume the event.
        if (!isEnabled || !hasTouchAction()) {
            return false
        }

        formField?.apply {
            // Fields with links, or without a click listener, use the standard TextView touch
            // handling so link spans get the events.
            if (this.links.count() > 0) {
                return super.onTouchEvent(event)
            }
            if (this.clickActionListener == null) {
                return super.onTouchEvent(event)
            }
        }

        // Inside these containers the parent handles pressing and clicking, so the label uses the
        // default handling.
        if (parent is FormFieldView || parent is FormTextLabelView) {
            return super.onTouchEvent(event)
        }
        if (parent is RelativeLayout) {
            val v = parent as View
            if (v.id == ViewIds.labelRelativeContainer) {
                return super.onTouchEvent(event)
            }
        }
        // Shows a pressed color while the finger is down or moving and restores the style color
        // for any other action, such as up or cancel.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            super.setTextColor(PulseColors.normalizeColor(style.textColor))
        } else {
            super.setTextColor(style.textColor)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // A click fires only on ACTION_UP, after the color has been restored.
            this.callOnClick()
        }

        // The event is also forwarded so the parent can show its own pressed state; clickOnUp is
        // false because the click was already fired above.
        if (parent is FormTextLabel) {
            (parent as FormTextLabel).handleTouch(event, clickOnUp = false)
        } else if (parent is FooterIconButton) {
            (parent as FooterIconButton).onTouchEvent(event)
        }

        return true
    }

    /**
     * Changes the style flag and restyles the current text right away.
     */
    fun setBold(isBold: Boolean) {
        style.bold = isBold
        applyTextStyle()
    }

    /**
     * Re-sets the stored text so the suffix appears; when no text is stored yet, the helper only
     * shows after the next setText.
     */
    fun setHelperText(helperText: CharSequence?) {
        this.helperText = helperText

        if (!TextUtils.isEmpty(text)) {
            setText(text)
        }
    }

    fun getHelperText(): CharSequence? {
        return helperText
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        // Fields whose params contain "JalriRaOptionMarkdown" ignore every layer type change; a
        // null field or null params counts as no markdown.
        val hasMarkDown: Boolean = formField?.params?.contains("JalriRaOptionMarkdown") ?: false
        if (hasMarkDown) {
            // Markdown fields keep their current layer type.
            return
        }
        super.setLayerType(layerType, paint)
    }

    /**
     * Example: with capitalize on, text "Name" and helper "optional", the stored text becomes
     * "NAME" and the display shows "NAME (optional)".
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        var t = text
        if (!TextUtils.isEmpty(t)) {
            if (style.capitalize) {
                t = t.toString().uppercase(Locale.getDefault())
            }
            this.text = t

            t = if (helperText.isNullOrBlank()) {
                this.text
            } else {
                String.format("%s (%s)", this.text, helperText)
            }
        } else {
            // Empty text is stored as is and never gets the helper suffix.
            this.text = t
        }
        super.setText(t, type)
        // Runs after super.setText because applyLinks reads the displayed text back through
        // fullText.
        applyLinks()

        // Blank text skips restyling.
        if (!t.isBlank()) {
            applyTextStyle()
        }
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        // Keeps the style color in sync so later restyles and the touch press color use the new
        // color.
        style.textColor = color
    }

    private val fullText: CharSequence
        get() = super.getText()

    /**
     * Rebuilds spans from the displayed text, including any helper suffix, and sets the result
     * back as a SPANNABLE buffer; an empty display returns without changes.
     */
    private fun applyLinks() {
        var text = fullText
        if (text.isEmpty()) {
            return
        }

        // Spans are set on a spannable copy of the displayed text.
        text = SpannableString(text)

        // Adds a clickable span in the style text color over the first occurrence of the link
        // string; nothing is added when the string is missing.
        fun applyClickSpan(field: FormField?,
                           link: FieldLink,
                           text: CharSequence) {


                val color = style.textColor

                val span = object : HighlightableSpan(color) {
                    override fun onClick(v: View) {
                        if (hasAccessibleLinks() == false) {
                            linkHandler!!.showError(link.url)
                        }
                    }
                }
                // Example: in "Read the terms" with link string "terms", start is 9 and the span
                // covers 9 to 14.
                val start = text.toString().indexOf(link.string)
                if (start != -1) {
                    (text as Spannable).setSpan(span, start, link.string.length + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

        }

        formField?.let { field ->
            val links = field.links
            if (links != null) {
                for (link in links) {
                    val linkUrl = link.url
                    if (linkUrl != null) {
                        // A bold-marker link whose string is in the title gets a bold typeface
                        // span at its first occurrence instead of a click span.
                        if (linkUrl == "http://bold" && field.title.contains(link.string)) {
                            movementMethod = LinkMovementMethod.getInstance()
                            val start = text.toString().indexOf(link.string)
                            if (start != -1) {
                                (text as Spannable).setSpan(
                                    TypefaceSpan(fieldBodyFont().inBold().typeface),
                                    start,
                                    link.string.length + start,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else if (linkUrl.startsWith("http://gardafen/action/call") || linkUrl.startsWith("http://gardafen/action/screen")) {
                            // The first link with one of these action URL prefixes shows the
                            // stored text, without the helper suffix and without spans set so far,
                            // and returns, so later links are not processed.
                            movementMethod = FirstLinkMovementMethod.getInstance()
                            super.setText(this.text, TextView.BufferType.SPANNABLE)
                            return
                        } else if (link.field != null && link.field!!.params!!.contains("JalriRaOptionIsLink") && linkHandler != null) {
                            // With exactly one link, the shown text is replaced by just that link
                            // string, fully covered by one clickable span.
                            if (links.size == 1) {
                                movementMethod = ClickableSpanMovementMethod()
                                val content = SpannableString(link.string)
                                val span = object : HighlightableSpan(-16752388) {
                                    override fun onClick(v: View) {
                                        if (hasAccessibleLinks() == false) {
                                            linkHandler!!.showError(link.url)
                                        }
                                    }
                                }
                                val start = content.toString().indexOf(link.string)
                                content.setSpan(span, start, link.string.length + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                text = content
                            } else {
                                // use this link if it appears in the title
                                if (link.field != null && field.title.contains(link.string) && linkHandler != null) {
                                    movementMethod = ClickableSpanMovementMethod()
                                    applyClickSpan(field, link, text)
                                }
                            }
                        } else if (link.field != null && linkHandler != null) {
                            // If the title of this field contains this link, then make the link clickable.
                            if (field.title.contains(link.string)) {
                                movementMethod = ClickableSpanMovementMethod()
                                applyClickSpan(field, link, text)
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever no action-prefixed link returned early.
        super.setText(text, TextView.BufferType.SPANNABLE)
    }

    /**
     * Applies maxLines with an end ellipsis only when limitLines is set and a maxLines value
     * exists.
     */
    private fun applyMaxLines() {
        if (style.limitLines) {
            style.maxLines?.let {
                setMaxLines(it.toInt())
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun applyLayoutParams() {
        // Replaces the LinearLayout params from the constructor, so margins set there are dropped
        // for single-line or same-line labels.
        if (style.singleLine || style.sameLine) {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )

            if (style.right) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            setLayoutParams(layoutParams)
        }
    }

    /**
     * Checks in order: click listener, voice-assistant links, any links, then known parent types
     * and the two container IDs; the first match returns true.
     */
    private fun hasTouchAction(): Boolean {
        if (formField?.clickActionListener != null) {
            return true
        }

        if (hasAccessibleLinks()) {
            return true
        }
        val linkCount = formField?.links?.count()
        if (linkCount != null && linkCount > 0) {
            return true
        }

        if (parent is FormFieldView) {
            return true
        }
        if (parent is FormTextLabelView) {
            return true
        }

        if (parent is FormTextLabel) {
            return true
        }
        if (parent is FooterIconButton) {
            return true
        }
        if (parent is SelectionHeader) {
            return true
        }

        if (parent is RelativeLayout) {
            val v = parent as View
            if (v.id == ViewIds.labelRelativeContainer) {
                return true
            }
        }


        if (parent is LinearLayout) {
            val v: View = parent as View
            if (v.id == ViewIds.labelLinearContainer) {
                return true
            }

        }
        return false
    }

    /**
     * The text color is always set first; a field layout with its own text settings then takes
     * over and the default styles are skipped.
     */
    private fun applyTextStyle() {
        super.setTextColor(style.textColor)

        // A field with its own text style applies its layout when it has one.
        formField?.let { if (CustomTextStyle.isEnabledFor(it)) it else null }
                ?.layout?.let {
                    // Calls the imported two-argument applyTextStyle with the field layout; it is
                    // not a recursive call.
                    applyTextStyle(this, it)
                    return
                }

        // Default is the regular body style, or the bold title style for header labels.
        var argTextStyle = BodyStyles.bodyRegular

        if (style.header) {
            argTextStyle = TitleStyles.titleBold
        }

        argTextStyle.lineHeight?.toInt()?.let {
            // The style line height is converted from dp to pixels.
            TextViewCompat.setLineHeight(this, it.intDpToPx())
        }

        var textStyle = argTextStyle.toTextStyle()
        if (style.bold) {
            textStyle = textStyle.inBold()
        }

        // When FontStyle.limitFontScale allows it for this field, 1.2f is passed as an extra
        // argument to setFont.
        if (FontStyle.limitFontScale(this.formField)) {
            FontStyle.setFont(this, textStyle, 1.2f)
        } else {
            FontStyle.setFont(this, textStyle)
        }
    }

    override fun applyLayout(layout: Layout2, animate: Boolean) {
        decorator.applyLayout(layout, animate)
    }

    override fun reset() {
    }

    /**
     * Uses the labelBottomMargin dimension, converted to pixels.
     */
    override fun getBottomMargin(): Int {
        @DimenRes val dimenID = DimenIds.labelBottomMargin
        return resources.getDimensionPixelSize(dimenID)
    }

    override fun getField(): FormField? {
        return formField
    }

    /**
     * A label holds no input value, so it always reports null.
     */
    override fun getFieldValue(): String? {
        return null
    }

    /**
     * Returns the stored text without the helper suffix, and without spans because of toString.
     */
    override fun getText(): CharSequence {
        return text.toString()
    }

    /**
     * Returns the inverse of the stored error status flag as set by setErrorStatus.
     */
    override fun isValid(): Boolean {
        return !errorStatus
    }

    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
    }

    /**
     * Validating only restyles the text; the error flag is changed only through setErrorStatus.
     */
    override fun validate() {
        applyTextStyle()
    }

    override fun setFieldValue(value: Any) {
    }

    override fun setErrorMessage(errorMessage: String?) {
        super<ErrorDisplayable>.setErrorMessage(errorMessage)
    }

    fun setFormTextLabelAccessibilityDelegate(formField: FormField?) {
        ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibility(this, formField))
    }

    /**
     * True only when a voice assistant is enabled and the field has at least one link, bold
     * markers included.
     */
    fun hasAccessibleLinks(): Boolean {
        if (SdkTracker.isVoiceAssistantEnabled()) {
            val linkCount = formField?.links?.count()
            if (linkCount != null && linkCount > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds spans on the current display, for example after the link handler or the links
     * change.
     */
    fun relinkText() {
        applyLinks()
    }

    companion object {
        private fun handleFieldClick(field: FormField,
                                     labelView: FormTextLabelTextView,
                                     clickedView: View) {
            // A field click listener always wins; link handling is used only without one.
            if (field.clickActionListener != null) {
                field.clickActionListener!!.onClick(field)
            }
            else {
                if (labelView.hasAccessibleLinks()) {
                    // Open the link only when the field has a single link matching its text.
                    val title = field.title
                    val links = field.links
                    if (title != null && links != null && links.isNotEmpty()) {
                        // Opens the link only when the field has exactly one link and its string
                        // equals the field text, ignoring case.
                        if (links.size == 1 && links[0].string.equals(field.text.toString(), true)) {
                            labelView.linkHandler!!.showError(links[0].url)
                        }
                    }
                }
            }
        }
    }
}

/** Whether a field's layout sets its own text style. */
private object CustomTextStyle {
    /** A layout with a font, a size, letter spacing or line height styles the text itself. */
    fun isEnabledFor(field: FormField): Boolean {
        // A field without a layout never uses its own text style.
        val layout = field.layout ?: return false
        return layout.font != null || layout.fontSize != null || layout.letterSpacing != null || layout.lineHeight != null
    }
}
