/*
 * Prepares the screen's pushAlert actions and, after a response, removes the clicked row from a
 * care-team list. bindScreen merges every form parameter into each pushAlert action's data and
 * fills the provider name into its message text. onResponse finds the first CareTeamListController
 * in the navigator stack and removes its last clicked row.
 */
package app.screens2

import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.Screen

class PushAlertScreen : DetailDataScreenController() {

    companion object {}
    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        screen.fields.filter { it?.action?.type == "pushAlert" }.forEach { field ->
            val data = field.action.data
            formParams.params.entries.forEach { (key, value) ->
                if (key != "value"){
                    data.put(key, value)
                }
            }
            val messageText = data.optString("message_text")
            val providerName = data.optString("provider_name")
            // Substitution happens only when both strings are non-blank; otherwise the message
            // text is left untouched.
            if (messageText.isNotBlank() && providerName.isNotBlank()) {
                data.put("message_text", messageText.replace("{{provider_name}}", providerName))
            }
        }
    }

    override fun onResponse(responseHandler: ApiResponse) {
        super.onResponse(responseHandler)

        for (screenController in navigator.screenStack) {
            if(screenController is CareTeamListController){
                val row = screenController.lastClickedRow.rowData.rowIndex
                screenController.removeRow(row)
                break
            }
        }
    }
}
