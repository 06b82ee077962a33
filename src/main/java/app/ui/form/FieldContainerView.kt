/*
 * Hosts a form container field as a ConstraintLayout that draws a rounded, shadowed card through
 * ShadowRenderer, clips its children to that card, and shows a shade and spinner between onStart
 * and onStop. Its value is a map of its direct FormElement children's values, keyed by field name,
 * and validation is passed down to those children. attachContainer creates the view, inserts it
 * into the root, clones its constraints into constraintSet, and then has FormScreenBuilder lay out
 * the first layout's container fields. The lazy spinner and shade add their constraints to that
 * same constraintSet and apply it to the whole view.
 */
package app.ui.form

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import androidx.core.view.forEach
import layouts.LayoutView
import appearance.ShadowRenderer
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.util.DebugLog
import app.ui.ErrorDisplayable
import app.ui.ErrorState
import app.ui.FormElement
import app.ui.LifecycleListener

/**
 * Container Field Layout Manager
 */
class FieldContainerView(context: Context, private val jalriRa: FormField) : ConstraintLayout(context),
    FormElement, LifecycleListener, LayoutView, ErrorDisplayable {

    /**
     * Holds only this container's own error message and status; isValid reads it, not the
     * children's validation results.
     */
    private val errorState = ErrorState()
    /**
     * Get the ConstraintSet for this view's internal layout.
     */
    val constraintSet: ConstraintSet = ConstraintSet()


    /**
     * Reused on every size change, so drawing never allocates a rectangle or path.
     */
    private val clipRect = RectF()
    private val clipPath = Path()
    /**
     * Declared before the init block so it already exists when init calls applyLayout, because
     * Kotlin runs property initializers and init blocks in source order.
     */
    private val shadowRenderer: ShadowRenderer = ShadowRenderer(this)

    init {
        // Links the field back to this view; setWillNotDraw(false) clears the flag a ViewGroup
        // sets by default, so the view itself is drawn and not only its children.
        jalriRa.view = this
        setWillNotDraw(false)
        jalriRa.layout?.let { layout ->
            applyLayout(layout)
        }
    }

    /**
     * Created on first access, normally from onStart: it adds a fixed square spinner, connects all
     * four sides to the parent so it sits centred, and applies the whole constraintSet to the
     * container.
     */
    private val progressSpinner: ProgressSpinner by lazy {
        val spinner = ProgressSpinner(context)
        spinner.id = generateViewId()
        addView(spinner)
        val spinnerSize = SpinnerFieldView.spinnerSize(context)
        constraintSet.constrainWidth(spinner.id, spinnerSize)
        constraintSet.constrainHeight(spinner.id, spinnerSize)
        constraintSet.connect(spinner.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(spinner.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.connect(spinner.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(spinner.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(this)
        spinner
    }

    /**
     * A width and height of 0 mean match-constraint, so with all four sides tied to the parent the
     * shade covers the whole container; onStart touches the shade first, so the spinner is added
     * later and draws above it.
     */
    private val progressShade: View by lazy {
        val shade = View(context)
        shade.id = generateViewId()
        // semi-transparent white overlay
        shade.setBackgroundColor(0xDFFFFFFF.toInt())
        addView(shade)
        constraintSet.constrainWidth(shade.id, 0)
        constraintSet.constrainHeight(shade.id, 0)
        constraintSet.connect(shade.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        constraintSet.connect(shade.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.connect(shade.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(shade.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(this)
        shade
    }

    /**
     * The clip covers the view minus the renderer's bottom inset; for example, a 300 by 200 view
     * with an inset of 8 clips children to 0,0,300,192, with the renderer's corner radius.
     */
    private fun updateClipPath() {
        clipRect.set(0f, 0f, width.toFloat(), height.toFloat() - shadowRenderer.bottomInset())
        // rounded Path used for clipping the children
        clipPath.reset()
        clipPath.addRoundRect(clipRect, shadowRenderer.cornerRadius(), shadowRenderer.cornerRadius(), Path.Direction.CW)
    }

    /**
     * The background is drawn under the children and the foreground over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        shadowRenderer.drawBackground(canvas)
        super.dispatchDraw(canvas)
        shadowRenderer.drawForeground(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Before the first onSizeChanged the path is empty, so children are drawn without
        // clipping.
        if (!clipPath.isEmpty) {
            canvas.clipPath(clipPath)
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilds the clip from the new size before the renderer updates for that same size.
        updateClipPath()
        shadowRenderer.onSizeChanged()
    }


    override fun setLayerType(layerType: Int, paint: Paint?) {
        // Below API 28, while the renderer reports a shadow, any requested layer type becomes a
        // software layer; otherwise the request passes through unchanged.
        val effectiveLayerType = if (shadowRenderer.hasShadow() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // software layer below API 28 while a shadow is drawn
            View.LAYER_TYPE_SOFTWARE
        } else {
            layerType
        }
        super.setLayerType(effectiveLayerType, paint)
    }

    override fun onStart() {
        // The first call creates and adds both lazy views; onStop also creates them if onStart
        // never ran, and then hides them.
        progressShade.visibility = VISIBLE
        progressSpinner.visibility = VISIBLE
    }

    override fun onStop() {
        progressShade.visibility = GONE
        progressSpinner.visibility = GONE
    }

    override fun getBottomMargin() = 0

    override fun getField(): FormField = jalriRa

    override fun getFieldValue(): HashMap<String, Any>? {
        // Reads only direct children that have both a field and a value; if two children share a
        // field name, the later one wins, and no matching child gives null rather than an empty
        // map.
        val fields = children.filterIsInstance<FormElement>()
            .filter { view -> view.field != null && view.fieldValue != null }
            .toList()
        return if (fields.isEmpty()) {
            null
        } else HashMap<String, Any>().also { map ->
            fields.forEach { view ->
                map[view.field.name] = view.fieldValue
            }
        }
    }

    /**
     * Anything that is not a HashMap is ignored, and the cast checks only the map type, not its
     * key or value types; children whose name is absent keep their value, while a key present with
     * null sets null.
     */
    override fun setFieldValue(value: Any?) {
        (value as? HashMap<String, Any>)?.let { values ->
            forEach { view ->
                if (view is FormElement && view.field != null && view.field.name in values) {
                    view.fieldValue = values[view.field.name]
                }
            }
        }
    }

    /**
     * Reset does nothing for the container, and validate reaches only direct FormElement children.
     */
    override fun reset() {}
    override fun validate() {
        forEach { child ->
            if (child is FormElement) {
                child.validate()
            }
        }
    }

    override fun isValid() = errorState.isValid()

    /**
     * Layout changes restyle only the shadow and shape; the children's positions come from the
     * builder.
     */
    override fun applyLayout(layout: Layout2, animate: Boolean) {
        shadowRenderer.applyLayout(layout, animate)
    }

    override fun setErrorMessage(errorMessage: String?) = errorState.setErrorMessage(errorMessage)
    override fun setErrorStatus(hasError: Boolean) = errorState.setErrorStatus(hasError)

    /**
     * Helper for creating and attaching field containers to form screens.
     *
     * Only child views that implement the FormElement interface contribute to the container's value.
     */
    companion object FieldContainerFactory {

        /**
         * Create a FieldContainerView for the field, add it to the root at the given index and lay out the
         * container fields of the field's first layout.
         *
         * @param context to be assigned as context
         * @param root the group the container is added to
         * @param field the container field
         * @param index position of the container within the root
         * @param uiFactory builder that lays out the container fields
         */
        fun attachContainer(
            context: MainActivity2, root: ViewGroup, field: FormField, index: Int, uiFactory: FormScreenBuilder
        ): Boolean {
            // Constructing the view runs init, which sets field.view and applies the field's
            // layout if it has one.
            val container = FieldContainerView(context, field)
            FormScreenBuilder.addViewToGroup(container, root, index)
            // Clones after the container is attached, so constraintSet starts from the constraints
            // as they stand here, before the builder and the lazy views add more.
            container.constraintSet.clone(container)
            FormScreenBuilder.applyFieldMargins(context, field)
            // An empty or missing fieldLayouts, or a failure inside layoutContainer, is only
            // logged; the container stays in the root and true is still returned.
            try {
                val outerLayout = field.fieldLayouts[0]
                val expectedFields = outerLayout.containerFields
                uiFactory.layoutContainer(container, field, expectedFields)
            } catch (e: Exception) {
                DebugLog.logError(this, "setContainerLayout error: ${e.message}")
            }
            return true
        }
    }


}
