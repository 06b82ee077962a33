/*
 * Enables a confirm button only once a category is picked, then passes that category to a
 * MessageRoomScreen further up the navigation stack. bindScreen disables the confirm view and
 * re-enables it whenever the categories radio field reports a selection. On a confirm press,
 * performAction optionally validates, reads the selected name and hands it on before the base
 * action handling runs.
 */
package app.screens2

import app.base.BaseScreen
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.RadioButtonField

class ConfirmButtonScreen : BaseScreen() {

    companion object {}

    override fun performAction(action: Action?, field: FormField?) {
        if (field?.name == "confirm_button") {
            // A failed validation returns before super.performAction, so the press is dropped
            // entirely; a missing radio view or selection below does the same.
            if (action?.needsValidation == true && !validateField(field)) {
                return
            }
            val radioView = fieldViews["categories"] as? RadioButtonField ?: return
            val selectedCategory = radioView.getSelectedFieldName() ?: return
            val parentController = navigator.parentController
            // Falls back to the activity's navigation stack when there is no parent controller;
            // only the first MessageRoomScreen found receives the category.
            val parentStack = parentController?.screenStack ?: activity.navigationController.screenStack
            val targetScreen = parentStack.filterIsInstance<MessageRoomScreen>().firstOrNull()
            targetScreen?.setCategory(selectedCategory)
        }
        super.performAction(action, field)
    }

    override fun bindScreen(screen: Screen?) {
        super.bindScreen(screen)
        val ctaView = fieldViews["confirm_button"] as? CtaFieldView ?: return
        val radioView = fieldViews["categories"] as? RadioButtonField ?: return
        ctaView.isEnabled = false
        radioView.setSelectionChangeListener {
            ctaView.isEnabled = radioView.getSelectedFieldName() != null
        }
    }
}
