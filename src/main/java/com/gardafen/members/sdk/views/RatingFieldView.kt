/*
 * Shows a horizontal row of clickable stars as a rating form element; the star count comes from
 * the field's answers array, or is five when there is none. A click stores the 1-based star index,
 * notifies the listener, announces the choice when the voice assistant is on and redraws the stars
 * up to it as filled. getFieldValue then maps that index back to the matching answer string.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.DrawableIds
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class RatingFieldView(context: Context, private val field: FormField) : LinearLayout(context), FormElement {
    private var answers: JSONArray? = null
    /**
     * 1-based index of the chosen star; 0 means nothing has been chosen.
     */
    private var selectedIndex = 0

    companion object Factory {
        var tagName = "formSurvey"
            private set

        /**
         * Margins are applied only when root is a ConstraintLayout; the result is always true.
         */
        fun create(context: MainActivity2, root: ViewGroup, field: FormField, viewId: Int) =
                RatingFieldView(context, field).run {
                    FormScreenBuilder.helper.addViewToGroup(this, root, viewId)
                    if (root is ConstraintLayout) FormScreenBuilder.helper.applyFieldMargins(context, field)
                    true
                }
    }

    private fun announceSelection(index: Int) {
        if (!SdkTracker.isVoiceAssistantEnabled()) {
            return
        }

        val star = SdkTracker.appTheme.localize("survey_rating_icon", index)
        announceForAccessibility(SdkTracker.appTheme.localize("%s selected.", star))
    }

    override fun getBottomMargin(): Int = 0


    override fun getField(): FormField = field
    /**
     * Example: with answers ["bad", "ok", "good"], picking the third star returns "good"; without
     * answers or with no selection it returns the index as text, such as "0".
     */
    override fun getFieldValue(): String =
        if (answers != null && selectedIndex > 0) answers!![selectedIndex - 1] as String else selectedIndex.toString()

    var listener: ((Int) -> Unit)? = null

    fun setOnRatingSelectedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    init {
        field.view = this
        orientation = HORIZONTAL

        // The row is 100 dp tall, with 16 dp padding on every side and a 16 dp bottom margin.
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val params = LayoutParams(LayoutParams.MATCH_PARENT, height)
        params.setMargins(0, 0, 0, padding)
        layoutParams = params
        setPadding(padding, padding, padding, padding)

        val clickListener = View.OnClickListener { view ->
            selectedIndex = indexOfChild(view) + 1
            val index = selectedIndex

            listener?.invoke(index)
            announceSelection(selectedIndex)

            // Stars up to the selected one are shown filled
            for (i in 0 until childCount) {
                val imageView = getChildAt(i) as ImageView
                val drawableStar = if (i < selectedIndex) DrawableIds.starFilled else DrawableIds.starOutline
                imageView.setImageResource(drawableStar)
            }
        }

        // field_data must be a JSONObject or the cast throws; a missing answers array leaves
        // answers null.
        answers = (field.data["field_data"] as JSONObject).optJSONArray("answers")

        val questions = answers?.length() ?: 5
        for (i in 0 until questions) {

            val imageView = ImageView(context)
            imageView.setImageResource(DrawableIds.starOutline)
            imageView.setColorFilter(PulseColors.resolveColor(context, "purple"))
            imageView.setOnClickListener(clickListener)

            // Zero width with weight 1 gives each star an equal share of the row.
            val starParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            imageView.layoutParams = starParams

            // Labels are numbered from 1 to match selectedIndex.
            imageView.contentDescription = SdkTracker.appTheme.localize("survey_rating_icon", i + 1)
            imageView.isClickable = true
            addView(imageView)
        }
    }

    override fun validate() {
        // Expecting: do nothing.
    }
}
