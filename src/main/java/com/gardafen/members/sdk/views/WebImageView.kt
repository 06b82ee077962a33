/*
 * Shows an IMAGE form field as a FrameLayout holding an ImageView, a centered ProgressSpinner and
 * an optional label placed below them. The field constructor reads the field's layout and params
 * to set layout params, aspect ratio, clipping, border, background, label and image source. The
 * source is either a drawable name or a URL given to ImageLoader. loadImage calls onStart to show
 * the spinner, and the loader callbacks call onStop. onDraw strokes the border from a rect that is
 * recomputed on layout and whenever a border is set. onMeasure makes circles square and takes the
 * height from the aspect ratio otherwise.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.display.DensityUtils
import app.display.DensityUtils.dpToPx
import app.display.DensityUtils.intDpToPx
import app.ui.form.Alignment
import app.ui.form.FormScreenBuilder
import app.ui.form.LabelStyles
import app.ui.form.SizeUnit
import app.ui.form.Typography
import imageloader.ClickCallback
import imageloader.ImageLoader
import imageloader.ImageCallback
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import app.res.ViewIds
import app.util.DebugLog
import app.ui.FormElement
import app.ui.LifecycleListener
import app.ui.PulseColors
import app.ui.util.applyTextAlign
import app.ui.util.applyTypographyScaled
import app.ui.util.localize
import app.ui.util.roundOutline
import app.ui.util.roundOutlineProvider
import app.ui.util.toResourceId

/**
 * Data view that handles the IMAGE form field.
 */
class WebImageView : FrameLayout, FormElement, LifecycleListener {

    /**
     * Null when the view is inflated from XML; the spinner color, label and measuring code then
     * fall back to defaults.
     */
    private var field: FormField? = null
    private lateinit var imageView: ImageView
    private lateinit var progressSpinner: ProgressSpinner
    /**
     * Width divided by height; when it is set, onMeasure makes the height equal to the measured
     * width divided by this value.
     */
    private var aspectRatio: Float? = null
    /**
     * Only a change to true installs the round outline and clipping; setting false does not alter
     * the outline.
     */
    var isCircleShape: Boolean by
        Delegates.observable(false) { _, _, newValue ->
            if (newValue) {
                outlineProvider = roundOutlineProvider
                clipToOutline = true
            }
        }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect = RectF()
    private var cornerRadius: Float = 0f
    private var label: TextView? = null
    private var imageLoadedListener: OnImageLoadedListener? = null

    /**
     * XML inflation path: the view is always circular and has no field, so no layout params, label
     * or image are set here.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        isCircleShape = true
        initViews()
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the border.
        setWillNotDraw(false)
    }

    constructor(
        context: Context,
        field: FormField
    ) : super(context) {
        this.field = field
        field.view = this

        initViews()

        if (field.action != null) {
            setOnClickListener {
                field.clickActionListener?.onClick(field)
            }
        }

        applyLayoutParams(field)

        // Corners.
        val radiusDp = field.layout?.cornerRadius
        // A missing corner radius gives 0, which leaves the default outline; for example, 8 dp
        // becomes 8 × density px, and that value is also the border corner in onDraw.
        val radiusPx = radiusDp?.let { DensityUtils.dpToPx(it) } ?: 0f
        cornerRadius = radiusPx
        // The circle option wins over any corner radius; the radius is still stored, but onDraw
        // draws an oval instead.
        val isCircleShape = field.params?.contains("JalriRaOptionIsCircleShape") == true
        if (isCircleShape) {
            this.isCircleShape = true
        } else {
            if (radiusPx > 0) {
                outlineProvider = roundOutline(radiusPx)
                clipToOutline = true
            }
        }

        // Border and background.
        field.layout?.let { layout ->
            BorderStyle.fromLayoutOrNull(layout)?.let { border -> setBorder(border) }
            layout.backgroundColor?.toResourceId(context)?.let { id -> setBackgroundColor(id) }
        }

        // Label.
        field.title?.takeIf { it.isNotEmpty() }
            ?.let { text ->
                ensureLabelView()
                label?.text = text
            }

        // Content.
        field.image?.takeIf { it.isNotEmpty() }
            ?.let { imageText ->
                val isDrawableResource = field.params?.contains(
                    "JalriRaOptionImageByResourceName"
                ) == true
                // Catch resource IDs of drawables.
                if (isDrawableResource) {
                    // With the resource option, the image text is a drawable name;
                    // getDrawableResourceId lowercases it and turns dashes into underscores, so
                    // "Icon-Home" looks up icon_home.
                    val drawableResourceId = context.getDrawableResourceId(imageText)
                    setImageResourceId(drawableResourceId)
                } else {
                    // Load the URL.
                    val isPublic = field.params?.contains("JalriRaOptionIsPublicUrl") == true
                    loadImage(imageText, isPublic = isPublic)
                }
            }

        // Needed on this path too, so that onDraw runs and the border appears.
        setWillNotDraw(false)
        field.accessibilityLabel
            ?.takeIf { it.isNotEmpty() }
            ?.let { text -> imageView.contentDescription = text }
    }

    private fun addImageView() {
        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        addView(imageView)
    }

    private fun addProgressSpinner() {
        // Starts hidden; onStart and onStop toggle it around each load.
        progressSpinner = ProgressSpinner(context).apply { visibility = GONE_VISIBILITY }

        // Size & position.
        val spinnerSizePixels = resources.getDimensionPixelSize(ViewIds.spinnerSize)
        val progressLayoutParams = LayoutParams(spinnerSizePixels, spinnerSizePixels).apply {
            gravity = Gravity.CENTER
        }

        // Color (parameter color, border color, or default).
        val color: Int = field?.let {
            // The field constructor sets field before initViews, so it is visible here. The color
            // is taken in this order: textColor through toResourceId, then the layout's border
            // color as is, then the primary color, which is also used when there is no field.
            val parameterColor = it.textColor
            val parameterResourceId = parameterColor?.toResourceId(context)
            if (parameterResourceId != null) {
                return@let parameterResourceId
            }
            val borderColor = it.layout?.borderColor
            if (borderColor != null) {
                return@let borderColor
            }

            PulseColors.getPrimaryColor(context)
        } ?: PulseColors.getPrimaryColor(context)
        progressSpinner.setColor(color)

        addView(progressSpinner, progressLayoutParams)
    }

    /**
     * Make sure the Layout Params are properly instantiated.
     */
    private fun applyLayoutParams(field: FormField) {

        // Regular or edge-to-edge size.
        val isEdgeToEdge = field.params?.contains(
            "JalriRaOptionEdgeToEdge"
        ) == true

        // Null when the field text does not hold two comma-separated numbers.
        val imageSize = field.parseSize()

        // The layout's aspect ratio takes priority; otherwise the parsed size supplies it, so
        // 300,150 gives 2.0 and 0,0 gives 0.
        aspectRatio = field.layout?.aspectRatio ?:
            imageSize?.run { if (width == 0 && height == 0) 0f else width.toFloat() / height }

        // When "JalriRaOptionEdgeToEdge" params are given, ignore the "X, Y" size.
        val fieldLpWidth: Int
        val fieldLpHeight: Int
        val margin: Int

        // Edge-to-edge fills the parent's width with zero height and no side margin; onMeasure
        // then sets the real height through the circle rule or the aspect ratio.
        if (isEdgeToEdge) {
            fieldLpWidth = MATCH_PARENT
            fieldLpHeight = 0
            margin = 0
        } else {
            // The layout's width and height are used only when both are in DP; otherwise the
            // parsed text size applies, then a zero size. So a width of 100 dp with a height in
            // another unit falls back to the text.
            val size = field.layout?.let {
                val width = it.width
                    ?.takeIf { element -> element.unit == SizeUnit.DP }
                    ?.let { element -> dpToPx(element.value).roundToInt() }
                val height = it.height
                    ?.takeIf { element -> element.unit == SizeUnit.DP }
                    ?.let { element -> dpToPx(element.value).roundToInt() }

                if (width != null && height != null) {
                    Size(width, height)
                } else {
                    null
                }
            } ?: imageSize ?: SizeConstants.ZERO_SIZE
            fieldLpWidth = size.width
            fieldLpHeight = size.height
            margin = resources.getDimensionPixelSize(ViewIds.fieldSideMargin)
        }

        val fieldLayoutParams = LinearLayout.LayoutParams(fieldLpWidth, fieldLpHeight)

        // Alignment.
        val hasLeft = field.params?.contains("JalriRaOptionLeft") == true
        val hasRight = field.params?.contains("JalriRaOptionRight") == true
        // Left is checked first, so with both options the view aligns to the start; the field's
        // padding is added to the side margin on the aligned side only.
        when {
            hasLeft -> {
                fieldLayoutParams.leftMargin = margin + dpToPx(field.padding.left).roundToInt()
                fieldLayoutParams.gravity = Gravity.START
            }

            hasRight -> {
                fieldLayoutParams.rightMargin = margin + dpToPx(field.padding.right).roundToInt()
                fieldLayoutParams.gravity = Gravity.END
            }

            else -> {
                /*
                For situations [CENTER] and [CENTER + leftMargin / rightMargin]
                the [gravity = Gravity.CENTER_HORIZONTAL] is used
                and the margin is ignored.
                 */
                fieldLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        // The field's top padding is converted to px and topMargin is added without conversion.
        fieldLayoutParams.topMargin = dpToPx(field.padding.top).roundToInt() + field.topMargin

        fieldLayoutParams.bottomMargin = dpToPx(field.padding.bottom).roundToInt()

        layoutParams = fieldLayoutParams
    }

    private fun createLabelView(): TextView {
        // Create label.
        val label = TextView(context).apply {
            // Without a field or a resolvable text color, the label is white.
            val color: Int = field?.textColor?.toResourceId(context) ?: Color.WHITE
            setTextColor(color)
        }

        // Alignment.
        val alignment: Alignment = field?.layout?.textAlign ?: Alignment.CENTER
        label.applyTextAlign(alignment)

        // Configuration.
        val labelStyle: Typography = field?.layout
            ?.let { Typography.fromLayout(it) }
            ?: LabelStyles.labelBold
        label.applyTypographyScaled(labelStyle)

        label.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

        return label
    }

    private fun initViews() {
        addImageView()
        addProgressSpinner()
        borderPaint.style = Paint.Style.STROKE
    }

    private fun ensureLabelView() {
        if (label == null) {
            val textView = createLabelView()
            // Index 0 places the label below the image and spinner in drawing order, so a loaded
            // image covers it; the label is created at most once.
            addView(textView, 0)
            label = textView
        }
    }

    private fun setBorder(border: BorderStyle) {
        borderPaint.color = border.color
        borderPaint.strokeWidth = border.thickness.toFloat()
        updateBorderRect()
    }

    private fun FormField.parseSize(): Size? {
        try {
            // Removes everything except digits and commas, so "120 x, 80" becomes "120,80", and
            // both numbers become px. Fewer than two parts, or an empty part, throws; the error is
            // logged and null is returned. Parts after the second are ignored.
            val split = this.text.replace(Regex("[^0-9,]"), "").split(',')
            val sizes = split.map { intDpToPx(it.toInt()) }
            return Size(sizes[0], sizes[1])
        } catch (exception: Exception) {
            DebugLog.logError(
                this,
                "Size parse exception. Message=" + exception.message
            )
        }
        return null
    }

    private fun updateBorderRect() {
        // Insets the rect by half the stroke so that the centered stroke stays inside the view; a
        // zero or negative width empties the rect, and onDraw then draws nothing.
        val t = borderPaint.strokeWidth
        if (t <= 0f) {
            borderRect.setEmpty()
            return
        }
        val half = t * 0.5f
        // Uses the current size; before the first layout the width and height are 0, which is why
        // onLayout calls this again.
        borderRect.set(half, half, width - half, height - half)
    }

    /**
     * Hides the label while loading and announces the load to accessibility services.
     */
    override fun onStart() {
        label?.alpha = 0f
        progressSpinner.visibility = VISIBLE
        announceForAccessibility(localize("Loading."))
    }

    override fun onStop() {
        progressSpinner.visibility = GONE_VISIBILITY
        label?.alpha = 1f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!borderRect.isEmpty) {
            if (isCircleShape) {
                canvas.drawOval(borderRect, borderPaint)
            } else {
                // Shrinks the corner radius by half the stroke so that the stroke's outer edge
                // follows the clip; for example, a 12 px radius with a 4 px stroke gives 10.
                val radius = (cornerRadius - borderPaint.strokeWidth * 0.5f).coerceAtLeast(0f)
                canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
            }
        }
    }

    // If anything that influences inner bounds happens here, recompute rect
    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) {
        super.onLayout(changed, l, t, r, b)
        updateBorderRect()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val ratio = aspectRatio

        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (isCircleShape) {
            // Edge-to-edge circles use the width spec for both axes, so their height equals the
            // width the parent offers.
            if (field?.params?.contains("JalriRaOptionEdgeToEdge") == true) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec)
                return
            }
        }

        if (isCircleShape) {
            // Other circles use the smaller spec size as an exact square side, so a 400 by 300
            // spec gives 300 by 300.
            val squareSide = minOf(parentWidth, parentHeight)
            val c = MeasureSpec.makeMeasureSpec(squareSide, MeasureSpec.EXACTLY)
            super.onMeasure(c, c)
            return
        } else if (ratio != null) {
            // The height spec is ignored and the height becomes the width divided by the ratio, so
            // a width of 360 with a ratio of 2.0 gives exactly 180.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    (parentWidth / ratio).roundToInt(),
                    MeasureSpec.EXACTLY
                )
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Loads the image from the given URL Loading Image.
     */
    fun loadImage(
        urlString: String?,
        clickCallback: ClickCallback? = null,
        isPublic: Boolean
    ) {
        DebugLog.logInfo(this, " loading image for url: $urlString isPublic:$isPublic")
        // A null or empty URL skips the loader and the spinner and only calls the click callback.
        if (urlString.isNullOrEmpty()) {
            // Handle callback when there is no valid URL.
            clickCallback?.onClick()
            return
        }
        onStart()
        ImageLoader.loadImage(
            context,
            urlString,
            imageView,
            object : ImageCallback {
                // On error, onStop hides the spinner and shows the label again, then the click
                // callback runs.
                override fun onError() {
                    this@WebImageView.onStop()
                    clickCallback?.onClick()
                }

                override fun onLoaded(bitmap: Bitmap) {
                    this@WebImageView.onStop()
                    imageLoadedListener?.onImageLoaded()
                    // Runs after onStop has made the label visible, so the label stays hidden once
                    // the image is shown.
                    label?.alpha = 0f
                }
            },
            isPublic
        )
    }

    override fun reset() {}

    override fun validate() {}

    override fun getField(): FormField? = field

    override fun getFieldValue(): Any? {
        return null
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    /**
     * Callback for image loading.
     */
    interface OnImageLoadedListener {
        fun onImageLoaded()
    }

    /**
     * Default Factory support.
     */
    companion object FACTORY {

        // Less magic.
        private const val GONE_VISIBILITY = View.GONE

        /**
         * Always returns true; field margins are applied only when the parent is a
         * ConstraintLayout.
         */
        fun addTo(
            context: Context,
            parent: ViewGroup,
            field: FormField,
            nextPos: Int
        ): Boolean {
            val view = WebImageView(context, field)
            (FormScreenBuilder.helper).run {
                addViewToGroup(view, parent, nextPos)
                FormScreenBuilder.helper
                    .takeIf { parent is ConstraintLayout }
                    ?.applyFieldMargins(context, field)
            }
            return true
        }
    }

    fun loadImageUrl(urlString: String?, isPublic: Boolean) {
        loadImage(urlString, isPublic = isPublic)
    }

    private fun applyBorder(color: Int, width: Float) {
        // The width is in dp and is rounded to whole px, so 1 dp at density 2.75 gives 3 px.
        val thickness = dpToPx(width).roundToInt()
        setBorder(BorderStyle(thickness, color))
    }

    fun setBorderByColorName(name: String, width: Int = 1) {
        applyBorder(PulseColors.resolveColor(context, name), width.toFloat())
    }

    fun setSize(height: Int, width: Int) {
        // Changes the existing layoutParams, so they must already be set; note the argument order
        // is height first, then width.
        layoutParams = layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    fun setScaleType(value: ImageView.ScaleType) {
        imageView.scaleType = value
    }

    fun getScaleType(): ImageView.ScaleType = imageView.scaleType

    fun setPlaceholderText(text: String, color: Int) {
        setBackgroundColor(color)
        ensureLabelView()
        label?.text = text
    }

    fun setImageResourceId(resourceId: Int) {
        imageView.setImageResource(resourceId)
        // Hides any label, since a local image appears at once without the spinner.
        label?.alpha = 0f
    }

    fun setOnImageLoadedListener(listener: OnImageLoadedListener?) {
        imageLoadedListener = listener
    }

    fun setBorder(colorName: String) {
        setBorderByColorName(colorName)
    }

    override fun setFieldValue(value: Any?) {}
}

/** Sizes that have a name. */
private object SizeConstants {
    val ZERO_SIZE = Size(0, 0)
}

/** The id of the drawable with that name (lower case, dashes as underscores); 0 when there is none. */
private fun Context.getDrawableResourceId(name: String): Int =
    resources.getIdentifier(name.lowercase().replace("-", "_"), "drawable", packageName)
