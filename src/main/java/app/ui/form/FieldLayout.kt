/*
 * Lays out form fields side by side in one row, each taking a fraction of the row's width.
 * addToRow inserts the row into its parent with the first field, and addField appends later
 * fields. Each field's right edge sits on a vertical guideline at the running filledRatio, and the
 * next field's left edge starts from that guideline, until the row is past two thirds full; then
 * the field reaches the row's end. The shared constraintSet collects every field's constraints and
 * is applied again after each add.
 */
package app.ui.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import app.res.ItemIds
import app.res.ViewIds
import app.ui.ViewUtils
import com.gardafen.members.sdk.data.FormField
import kotlin.math.max
import kotlin.math.roundToInt

class FieldLayout(context: Context) : ConstraintLayout(context) {
    private val fieldWidth = context.resources.getDimensionPixelSize(ViewIds.fieldWidth)
    /**
     * Half the field width, rounded, used as the space on each side of a guideline.
     */
    private val gap = (fieldWidth / 2f).roundToInt()
    /**
     * Sum of the fractions placed so far: addToRow resets it, addField adds to it, and
     * findRowWithSpace reads it.
     */
    var filledRatio = 0f

    val constraintSet = ConstraintSet()

    /**
     * Margins of the last field added; setBottomMargin compares the next field against these.
     */
    var topMargin = 0
    var bottomMargin = 0

    /**
     * Both stay -1 until addToRow runs, so addToRow must be called before addField, which connects
     * to these ids.
     */
    private var previousViewId = -1
    private var lastAnchorId = -1

    init {
        // The row needs an id because field constraints connect to it.
        id = generateViewId()
        setTag(ItemIds.fieldLayoutTag, 1100)
    }

    /**
     * Adds a guideline child and returns its id; the caller sets its orientation and percent
     * through constraintSet.
     */
    private fun createGuideline(): Int {
        val guideline = Guideline(context)
        guideline.id = generateViewId()
        this@FieldLayout.addView(guideline)
        return guideline.id
    }

    fun addField(view: View, field: FormField) {
        filledRatio += field.fractionOf
        // Past two thirds of the row the field stretches to the end of the layout
        val needsLeftAnchor = filledRatio > 0.6666667f

        constraintSet.constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(view.id, ConstraintSet.WRAP_CONTENT)
        // Ties this field's baseline and the previous field's baseline to each other, so their
        // text lines up.
        constraintSet.connect(view.id, 5, previousViewId, 5)
        constraintSet.connect(previousViewId, 5, view.id, 5)
        constraintSet.connect(view.id, 1, lastAnchorId, 2)
        constraintSet.setMargin(view.id, 1, gap)
        setBottomMargin(view)

        // For half plus half, addToRow puts a guideline at 0.5; here the ratio reaches 1.0, so the
        // second field runs from that guideline to the row's right edge, inset by fieldWidth. For
        // three thirds, two thirds sum to 0.6666667, which is not above the threshold, so a second
        // guideline is made, and the third field reaches the end.
        if (needsLeftAnchor) {
            constraintSet.connect(view.id, 2, id, 2)
            constraintSet.setMargin(view.id, 2, fieldWidth)
        } else {
            val guideline = createGuideline()
            constraintSet.create(guideline, 1)
            constraintSet.setGuidelinePercent(guideline, filledRatio)
            constraintSet.connect(view.id, 2, guideline, 2)
            constraintSet.setMargin(view.id, 2, gap)
            lastAnchorId = guideline
        }

        addView(view)

        previousViewId = view.id
        constraintSet.applyTo(this)
    }

    fun addToRow(parent: ViewGroup, pageIndex: Int, childIndex: Int, view: View, field: FormField) {
        // Full width and wrapped height. These must be set before setBottomMargin, which returns
        // early when the row has no layout params.
        val rowLayout = LinearLayout.LayoutParams(-1, -2)
        rowLayout.topMargin = ViewUtils.getBottomMargin(parent, pageIndex) + field.topMargin
        layoutParams = rowLayout
        parent.addView(this, childIndex)

        val guideline = createGuideline()
        filledRatio = field.fractionOf

        constraintSet.create(guideline, 1)
        constraintSet.setGuidelinePercent(guideline, field.fractionOf)
        constraintSet.constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(view.id, ConstraintSet.WRAP_CONTENT)
        // The first field starts at the row's left edge, inset by fieldWidth, and ends gap before
        // the guideline.
        constraintSet.connect(view.id, 1, this.id, 1)
        constraintSet.connect(view.id, 2, guideline, 2)
        constraintSet.setMargin(view.id, 1, fieldWidth)
        constraintSet.setMargin(view.id, 2, gap)
        setBottomMargin(view)

        addView(view)

        previousViewId = view.id
        lastAnchorId = guideline
        constraintSet.applyTo(this)
    }

    // The row keeps the larger of its previous margins and the new field's margins
    private fun setBottomMargin(view: View) {
        // Returns without change when the field has no margin params. The stored margins become
        // this field's own, so the next field is compared only with this one.
        val fieldLayout = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val parentLayout = layoutParams ?: return

        when (parentLayout) {
            is ViewGroup.MarginLayoutParams -> {
                parentLayout.bottomMargin = max(fieldLayout.bottomMargin, bottomMargin)
            }
        }

        when (parentLayout) {
            is ViewGroup.MarginLayoutParams -> {
                parentLayout.topMargin = max(fieldLayout.topMargin, topMargin)
            }
        }

        bottomMargin = fieldLayout.bottomMargin
        topMargin = fieldLayout.topMargin
    }
}
