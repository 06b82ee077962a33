package app.res

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.screens2.ScreenHost
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.ImageLabelButton
import com.gardafen.members.sdk.views.RatingFieldView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Survey element: a rating input above a row holding a cancel button and a checkmark submit
 * button. It registers itself as its field's view.
 */
class FormSurveyWithButtonsView(
    activityBase: MainActivity2,
    private val field: FormField,
    private val viewController: ScreenHost
) : LinearLayout(activityBase), FormElement {
    private val inputView: RatingFieldView

    /**
     * Reads the current rating from [inputView]. Writes are ignored, so only user input changes
     * the value.
     */
    override fun getFieldValue(): Any? = this.inputView.fieldValue

    override fun setFieldValue(value: Any?) {
        // No-op
    }

    override fun getField(): FormField = field

    override fun validate() {
        // Nothing to validate for surveys.
    }

    override fun getBottomMargin(): Int = 0

    override fun reset() {
        // Nothing to reset for surveys.
    }

    init {
        // Create components to host the inputs
        setOrientation(VERTICAL)
        setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Create a rating bar input
        inputView = RatingFieldView(activityBase, field)

        // Create checkmark button
        val positiveButton = CtaFieldView(activityBase, this.createPositiveField())
        // Width 0 with weight 3 against the cancel button's 2 gives the checkmark 3/5 of the row,
        // e.g. 300px of a 500px row.
        positiveButton.setLayoutParams(
            LinearLayout.LayoutParams(
                0, // width will be set to 0dp
                ViewGroup.LayoutParams.WRAP_CONTENT,  // Height will grow with content
                3f // Weight
            )
        )

        // When voice assistant is enabled, set the button color to dark gray and disable the button.
        // When the user selects a rating the button will be enabled and the color will be changed to purple.
        if (SdkTracker.isVoiceAssistantEnabled()) {
            positiveButton.setBackgroundColor(PulseColors.resolveColor(context, "darkGray"))
            positiveButton.setEnabled(false)
        } else {
            // When the voice assistant isn't enabled, hide the checkmark until the user selects a rating
            positiveButton.setVisibility(INVISIBLE)
        }

        // Submit the rating when the checkmark is clicked
        positiveButton.setOnClickListener(OnClickListener { v: View? -> this.onSubmitClicked(v) })
        // Any rating makes the checkmark usable. Nothing here hides or disables it again
        // afterwards.
        inputView.setOnRatingSelectedListener { rating: Int ->
            if (SdkTracker.isVoiceAssistantEnabled()) {
                // Voice assistant is enabled
                positiveButton.setBackgroundColor(PulseColors.resolveColor(context, "purple"))
                positiveButton.setEnabled(true)
            }
            // INVISIBLE kept the button's weighted space, so showing it does not shift the cancel
            // button.
            positiveButton.setVisibility(VISIBLE)
        }

        // Create cancel button
        val negativeButton = ImageLabelButton(activityBase, createNegativeField())
        negativeButton.setLayoutParams(
            LinearLayout.LayoutParams(
                0,  // width will be set to 0dp
                ViewGroup.LayoutParams.MATCH_PARENT,  // height fills the container
                2f // Weight
            )
        )
        negativeButton.setGravity(Gravity.CENTER)
        // The listener goes on the button's first child. getChildAt(0) returns null if that child
        // is missing, and this call would then throw.
        negativeButton.getChildAt(0).setOnClickListener(OnClickListener { v: View? ->
            this.onCancelButtonClicked(
                negativeButton,
                v
            )
        })

        // Create a horizontal layout for cancel and checkmark buttons
        val buttonLayout = LinearLayout(getContext())
        buttonLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        buttonLayout.setOrientation(HORIZONTAL)

        // Add buttons to the layout
        buttonLayout.addView(negativeButton)
        // Add order sets position: cancel sits at the start, the checkmark after it.
        buttonLayout.addView(positiveButton)

        // Add views to our parent container
        this.addView(inputView)
        // The rating input stacks above the button row because it is added first.
        this.addView(buttonLayout)

        // Save the field view link to the field
        field.view = this
    }

    /**
     * The rating request is launched before the field's action runs. Without a consult ID no
     * rating is sent, but the action still runs.
     */
    private fun onSubmitClicked(v: View?) {
        this.sendRating()
        viewController.performAction(this.field.action, this.field)
    }

    private fun onCancelButtonClicked(negativeButton: ImageLabelButton, v: View?) {
        // Passes the synthesized dialog/dismiss action. No rating is submitted on cancel.
        viewController.performAction(negativeButton.field.action, negativeButton.field)
    }

    private fun createNegativeField(): FormField {
        // Synthesize a negative button action field to dismiss the dialog
        val negativeField = FormField()
        negativeField.type = "text"
        negativeField.title = SdkTracker.appTheme.localize("survey_negative_button")
        negativeField.params = arrayListOf("JalriRaOptionBold")

        val action = Action()
        action.type = "dialog"
        action.value = "dismiss"
        negativeField.action = action
        return negativeField
    }

    /**
     * No action is set here. Submitting goes through onSubmitClicked, which uses the survey
     * field's own action.
     */
    private fun createPositiveField(): FormField {
        // Synthesize a positive button action field to submit rating
        val positiveField = FormField()
        positiveField.type = "callToActionButton"
        positiveField.color = "purple"
        positiveField.title = SdkTracker.appTheme.localize("survey_positive_button")

        return positiveField
    }

    private fun sendRating() {
        // Get consultId hidden field value
        val consultIdField = this.viewController.screen?.hiddenFields
            ?.firstOrNull { field: FormField -> field.name == "consult_id" }
        // Without a consult_id hidden field that has text, no rating is sent.
        val consultId = consultIdField?.text ?: return

        // Submit rating
        GlobalScope.launch {
            // fieldValue is read when the coroutine runs, not at click time.
            val data = hashMapOf<String, Any>("answer" to inputView.fieldValue, "consult_id" to consultId)
            // Launched in GlobalScope, so the request is not cancelled when this view goes away.
            SdkTracker.apiConfig.makeApiCall(
                ApiClient.HttpMethod.POST,
                "/submit_rating",
                data,
                false
            )
        }
    }

    companion object Factory {
        val viewType: String
            get() = "formSurveyWithButtons"

        fun create(
            context: MainActivity2,
            root: ViewGroup,
            field: FormField,
            layoutId: Int,
            controllerActions: ScreenHost
        ): Boolean {
            val formSurveyWithButtonsView =
                FormSurveyWithButtonsView(context, field, controllerActions)
            FormScreenBuilder.helper.addViewToGroup(formSurveyWithButtonsView, root, layoutId)
            // Always returns true. Field margins are applied only when root is a ConstraintLayout.
            if (root is ConstraintLayout) {
                FormScreenBuilder.helper.applyFieldMargins(context, field)
            }
            return true
        }
    }
}
