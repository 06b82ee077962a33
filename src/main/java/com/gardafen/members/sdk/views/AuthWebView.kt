/*
 * Loads a web page for a form field, adding the field's session token as a request header and,
 * when given, installing a cookie first. The static show() builds the view, places it in the
 * parent at the given position and applies the field's margins.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import app.base.BaseScreen
import com.gardafen.members.sdk.data.FormField
import app.ui.form.FormScreenBuilder
import org.json.JSONObject
import app.ui.FormFieldUtils

/**
 * Web view that loads its page with the field's session token and cookie, when the field has them.
 */
class AuthWebView(
    activity: Activity,
    controller: BaseScreen,
    fieldData: FormField
) : WebViewField(activity, controller, fieldData) {

    override fun configureWebViewClient() {
    }

    override fun loadPage(url: String) {
        // Missing field data, or data without an auth_token entry, falls through to a plain
        // loadUrl(url) with no header and no cookie change.
        FormFieldUtils.getFieldData(field)
            ?.takeIf { it.has("auth_token") }
            ?.let { fieldData ->
                if (fieldData.has("cookie")) {
                    // The cookie entry must be a JSON object, or this cast throws. Its arg1 value
                    // is passed as the cookie's URL and arg2 as the cookie string.
                    val cookieData = fieldData["cookie"] as JSONObject
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // Every cookie in the shared store is cleared before the field's cookie is
                    // set, so only that cookie remains for the page.
                    cookieManager.removeAllCookies(null)
                    cookieManager.setCookie(
                        cookieData.getString("arg1"),
                        cookieData.getString("arg2")
                    )
                }
                val headerValues = HashMap<String, String>()
                val header = fieldData.getString("auth_token")
                headerValues["x-session-token"] = header
                loadUrl(url, headerValues)
            }
            ?: loadUrl(url)
    }

    companion object {
        /**
         * Adds the web view for the given field to the parent at the given position.
         */
        fun show(activity: Activity, parent: ViewGroup, field: FormField, pos: Int, viewController: BaseScreen): Boolean {
            val newView = AuthWebView(activity, viewController, field)
            val group = FormScreenBuilder
            group.addViewToGroup(newView, parent, pos)
            group.applyFieldMargins(activity, field)
            return true
        }
    }
}
