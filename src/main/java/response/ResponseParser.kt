/*
 * Contract for mapping an API response to an optional action, where null means no action.
 */
package response

import app.action.Action
import com.gardafen.members.sdk.api.ApiResponse

interface ResponseParser {
    fun parse(response: ApiResponse): Action?
}
