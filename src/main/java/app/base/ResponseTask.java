/*
 * Performs the response step for an action in one of two ways. With showHud set, it gives the
 * screen's params, the action and the field to the activity's progress HUD. Otherwise it rebuilds
 * the screen's request params, adds the logged-in member id when allowed, picks GET or POST, and
 * runs the screen's RequestTask on the action path.
 */
package app.base;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.views.CtaFieldView;

import tasks.TaskRunner;
import app.util.DebugLog;
import app.ui.SdkUtils;

class ResponseTask implements Runnable {
    final ResponseRunnable parent;

    ResponseTask(ResponseRunnable runnable) {
        this.parent = runnable;
    }

    public void run() {
        // Strip a leading slash from the action path.
        if (parent.action.value.startsWith("/")) {
            // For example "/members/update" becomes "members/update". Only the first slash is
            // removed, so "//x" becomes "/x".
            parent.action.value = parent.action.value.replaceFirst("\\/", "");
        }
        if (parent.showHud) {
            String message = null;
            String title = null;
            // A "message" in the action data replaces the localized default; the title stays null
            // unless the data has a "title".
            message = SdkTracker.appTheme.localize("One moment please...");
            if (parent.action.data != null && parent.action.data.has("message")) {
                message = parent.action.data.optString("message");
            }
            if (parent.action.data != null && parent.action.data.has("title")) {
                title = parent.action.data.optString("title");
            }

            DebugLog.logInfo(this, " showing HUD view : " + message);
            parent.screen.activity.showProgressHud(parent.screen, title, message, parent.screen.formParams.params, parent.action, parent.field);
            if (parent.field != null && parent.field.view != null && parent.field.view instanceof CtaFieldView) {
                ((CtaFieldView) parent.field.view).onStop();
            }
        } else {

            // Replaces the screen's shared formParams with a new object, so earlier changes to the
            // old params are lost. The member id is added only for a non-public screen with a
            // current user, and only when parsing does not yield -1.
            parent.screen.formParams = parent.screen.buildRequestParams();
            if (SdkTracker.currentUser != null && !parent.screen.isPublicScreen()) {
                int memberId = SdkUtils.parseIntOrDefault(SdkTracker.currentUser.getMemberID());
                if (memberId != -1)
                    parent.screen.formParams.params.put("logged_in_member_id", memberId);
            }
            ApiClient.HttpMethod method;

            // Only the exact, case-sensitive string "GET" selects GET. A null method, "get" or
            // "PUT" all send POST.
            if (parent.action.method != null && parent.action.method.equals("GET")) {
                method = ApiClient.HttpMethod.GET;
            } else {
                method = ApiClient.HttpMethod.POST;
            }
            // The request runs through TaskRunner, with the cleaned action path as its single
            // argument.
            TaskRunner.execute(parent.screen.new RequestTask(parent.field, method), new String[]{parent.action.value});
        }
    }
}
