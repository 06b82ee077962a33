package com.gardafen.members.sdk.views

import accessibility.ButtonAccessibility2
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.ui.form.FormScreenBuilder
import java.math.BigDecimal
import org.json.JSONObject
import app.res.DrawableIds
import app.res.ViewIds
import app.screens2.ScreenHost
import app.ui.AppUtils
import app.ui.DimenUtils
import app.ui.ElevationTracker
import app.ui.LifecycleListener
import app.ui.ScreenParser

/**
 * Floating button view added to the bottom of screen.
 *
 */
class FieldLoadingView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, private val fieldData: FormField) :
    FrameLayout(context, attrs, defStyleAttr), LifecycleListener, ElevationTracker.ElevationCallback {

    constructor(context: Context, fieldData: FormField) : this(context, null, 0, fieldData)

    private val spinner: ProgressSpinner
    private val imageView: ImageView

    init {
        // Margins are applied before the children are added because they read fieldData.data.
        applyMargins()

        spinner = addSpinner(ProgressSpinner(context))
        imageView = addImageView(ImageView(context))

        setupAccessibility()

        // The field keeps a reference to this view so later code can find it from the field.
        fieldData.view = this
    }

    override fun moveView(distance: Float, duration: Long?) {
        // A null duration keeps the animator's default duration.
        this.animate().translationY(distance).apply {
            duration?.let { setDuration(it) }
        }.start()
    }

    fun show() {
        fadeIn(this)
    }

    fun hide() {
        fadeOut(this)
    }

    override fun onStart() {
        showLoadingIndicator()
    }

    override fun onStop() {
        showImageState()
    }

    /**
     * Sets the new image to display when content loads.
     */
    fun setImage(imageId: Int) {
        imageView.setImageResource(imageId)
    }

    private fun fadeIn(view: View) {
        view.animate().alpha(1f).start()
    }

    private fun fadeOut(view: View) {
        view.animate().alpha(0f).start()
    }

    private fun showImageState() {
        // The outgoing child is set to GONE at once, so its fade-out has nothing visible to
        // animate; the incoming child starts at alpha 0 so its fade-in is seen.
        spinner.visibility = GONE
        imageView.alpha = 0f
        imageView.visibility = VISIBLE

        fadeIn(imageView)
        fadeOut(spinner)

        announceForAccessibility(SdkTracker.appTheme.localize("Stop loading"))
    }

    private fun showLoadingIndicator() {
        imageView.visibility = GONE
        spinner.alpha = 0f
        spinner.visibility = VISIBLE

        fadeIn(spinner)
        fadeOut(imageView)

        announceForAccessibility(SdkTracker.appTheme.localize("Loading"))
    }

    private fun setupAccessibility() {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, ButtonAccessibility2(this, fieldData))
    }

    /**
     * Adds the given image to view.
     */
    private fun addImageView(view: ImageView): ImageView {
        // add as child view in FrameLayout
        addView(view)
        // The image is sized to the whole button, while the spinner takes its own spinnerSize.
        val size = view.context.resources.getDimension(ViewIds.fabSize).toInt()

        // set image dimensions
        view.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            width = size
            height = size
            gravity = Gravity.CENTER
        }

        view.visibility = VISIBLE

        // A resource id of 0 means no drawable matched the field's image name, so the default
        // image is used.
        val imageResourceId = AppUtils.getDrawableResourceId(view.context, fieldData.image)
        if (imageResourceId != 0) view.setImageResource(imageResourceId)
        else view.setImageResource(DrawableIds.fabDefaultImage)
        return view
    }

    /**
     * Adds the given spinner while loading fields.
     */
    private fun addSpinner(spinner: ProgressSpinner): ProgressSpinner {
        // add as child view in FrameLayout
        addView(spinner)
        val size = spinner.context.resources.getDimension(ViewIds.spinnerSize).toInt()

        // set image dimensions
        spinner.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            width = size
            height = size
            gravity = Gravity.CENTER
        }

        // The spinner starts hidden and is shown only when onStart runs.
        spinner.visibility = GONE

        return spinner
    }

    /**
     * Adjust margins of the view.
     *
     * `bottom` and `right` margins are taken from the field's `margins` data when set, else
     * the default margin is used.
     */
    private fun applyMargins() {
        // width and height to set the layoutParams
        val size = context.resources.getDimension(ViewIds.fabSize).toInt()
        val defaultMargin = context.resources.getDimension(ViewIds.fabMargin).toInt()

        // Field data without a "margins" entry, as when the field has no FAB_FIELD object, gives no
        // margins, so both sides fall back to the default margin.
        val margins = fieldData.data?.get("margins") as? Map<String, Float?> ?: emptyMap()

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            width = size
            height = size
            // Margin values are in dp; a missing side falls back to the default margin, which is
            // already in pixels.
            marginEnd = margins["right"]?.let {
                DimenUtils.dpToPx(context, it)
            } ?: defaultMargin

            bottomMargin = margins["bottom"]?.let {
                DimenUtils.dpToPx(context, it)
            } ?: defaultMargin

            // Pins the button to the bottom end corner of the parent.
            gravity = Gravity.END or Gravity.BOTTOM
        }

        setLayoutParams(layoutParams)
    }

    companion object {
        /**
         * Adds the floating button for the given field to the root view.
         */
        fun create(activity: MainActivity, rootView: ViewGroup, field: FormField, controllerActions: ScreenHost): Boolean {
            (AppUtils.getFieldDataValue(field, "FAB_FIELD") as? JSONObject)?.let { parseField(field, it) }

            val loadingView = FieldLoadingView(activity, field)
            val group = FormScreenBuilder
            group.addViewToGroup(loadingView, rootView, rootView.childCount)

            // Sets the clicking functions of the button.
            loadingView.setOnClickListener { view -> onFieldClick(field, activity, controllerActions, view) }

            // The button starts fully transparent and show() fades it in.
            loadingView.alpha = 0f
            loadingView.show()
            return true
        }

        /**
         * Runs the field's action, if it has one.
         */
        private fun onFieldClick(field: FormField, activity: MainActivity, controllerActions: ScreenHost, view: View) {
            // A click on a field with no action does nothing, and prepareForAction runs only when
            // an action will follow.
            if (field.action != null) {
                activity.prepareForModal()
                controllerActions.performAction(field.action, field)
            }
        }

        /**
         * Parses the `FAB_FIELD` and sets it to [FormField].
         */
        private fun parseField(field: FormField, data: JSONObject): FormField {
            field.name = data.optString("name", "")

            field.image = data.optString("image")
            field.action = ScreenParser.parseStandaloneAction(data.optJSONObject("action"))
            field.accessibilityLabel =
                data.optJSONObject("accessibility")?.optString("label")
            // When the payload has no margins, both entries are null, so both sides fall back to
            // the default margin.
            val margins = data.optJSONObject("data")?.optJSONObject("margins")

            // BigDecimal.valueOf is used so the double becomes a float through its decimal form; a
            // missing key gives NaN from optDouble, which is left null so that side takes the default.
            field.data["margins"] = mapOf(
                "right" to margins?.optDouble("right")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() },
                "bottom" to margins?.optDouble("bottom")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() })
            return field
        }
    }
}
