/*
 * Declares the shared state the screen helpers read: the hosting activity and screen, the
 * navigator, the current form api, field views keyed by field name and collected field values.
 * FormValidator and GeolocationActionHandler read these through getters on each use.
 */
package app.screen

import android.view.View
import app.base.BaseScreen
import app.base.ScreenStackController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.api.FormParams
import com.gardafen.members.sdk.data.Screen

/**
 * Provides access to the shared screen state used by the screen helpers.
 */
interface VcDataProvider {
  val sdkContext: MainActivity2
  val presenter: BaseScreen
  val navigator: ScreenStackController
  val activity: MainActivity
  val apiHandler: FormParams
  val screen: Screen
  val fieldViews: LinkedHashMap<String, View>
  val fieldValues: HashMap<String, Any>
  val apiService: ApiResponse
  fun setFormApi(api: FormParams?)
}
