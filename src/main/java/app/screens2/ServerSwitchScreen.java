/*
 * Lets the user point the app at another API server. bindScreen shows the current base URL in the
 * currentServer field. The switchServer custom action runs applyServerSelection, which turns the
 * environment choice into a URL. When that URL differs from the current one, it is stored,
 * tracking and login/refresh times are cleared, and session, API config and configuration are
 * reset and reloaded. The screen then pops.
 */
package app.screens2;

import android.view.View;

import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BaseScreen;

import app.ui.BackgroundTaskManager;
import app.ui.FormElement;

public final class ServerSwitchScreen extends BaseScreen {
    @Override
    public void bindScreen(Screen screen) {
        FormField field = FormField.getFieldByName(screen.fields, "currentServer");
        if (field != null) {
            // Set before super.bindScreen so the built view shows the current server in its title.
            field.title = "Current Server:\n" + ApiClient.baseUrl;
        }
        super.bindScreen(screen);
    }

    private void applyServerSelection()
    {
        View view = fieldViews.get("environment");

        // Without an environment picker, the method returns without switching or popping the
        // screen.
        if(view instanceof FormElement == false) {
            return;
        }

        FormElement target = (FormElement)view;
        String result = target.getFieldValue().toString();

        // Other choices are used as the URL directly. The Other variants take a typed value,
        // either verbatim or wrapped into a fixed host pattern.
        if(result.equals("Other")) {
            view = fieldViews.get("other_server");

            if(view instanceof FormFieldView) {
                result = ((FormFieldView)view).getFieldValue();
            }
        } else if(result.equals("Other-Cervalis")) {
            view = fieldViews.get("other_cervalis_server");

            if(view instanceof FormFieldView) {
                result = ((FormFieldView)view).getFieldValue();
                result = "https://mobile-api-" + result + ".clinic.example/";
            }
        } else if(result.equals("Other-Cervalis-VPN")) {
            view = fieldViews.get("other_cervalis_vpn_server");

            if(view instanceof FormFieldView) {
                result = ((FormFieldView)view).getFieldValue();
                result = "https://" + result + "-mobile-api.dev.us3.clinic.example/";
            }
        } else if(result.equals("AWS")) {
            View awsServer = fieldViews.get("aws_server_name");
            View awsCluster = fieldViews.get("aws_server_cluster");

            if(awsServer instanceof FormFieldView && awsCluster instanceof FormFieldView) {
                String serverName = ((FormFieldView)awsServer).getFieldValue();
                String serverCluster = ((FormFieldView)awsCluster).getFieldValue();

                // Both name and cluster must be non-empty for a URL to be built; a cluster of
                // "other" is replaced by the typed cluster.
                if(serverName != null && !serverName.isEmpty()
                        && serverCluster != null && !serverCluster.isEmpty()) {
                    if(serverCluster.equals("other")) {
                        view = fieldViews.get("other_aws_server_cluster");

                        if(view instanceof FormFieldView) {
                            serverCluster = ((FormFieldView)view).getFieldValue();
                        }
                    }

                    result = "https://mobile-api." + serverName + "." + serverCluster + ".clinic-cloud.example/";
                }
            }
        }


        // Choosing the current URL skips the reset and only pops the screen.
        if(!result.equals(ApiClient.baseUrl)) {
            ApiClient.baseUrl = result;
            SdkConfig config = SdkConfig.Companion.getInstance();
            config.setServerUrl(result);
            SdkTracker.piwikTracker = null;
            // Times of -1 mark that there was no last login or refresh on the new server.
            config.setLastLoginTime(-1L);
            config.setLastRefreshTime(-1L);

            // The field registry and session are reset and the API config cleared, and only then
            // is configuration reloaded against the new URL.
            SdkTracker.fieldRegistry.setStatus(BackgroundTaskManager.Status.NOT_READY);
            activity.resetSession();
            SdkTracker.apiConfig.reset();
            activity.reloadConfiguration();
        }
        navigator.popScreen(true, false, null);
    }

    @Override
    public void onCustomAction(String actionValue) {
        if(actionValue.equals("switchServer")) {
            applyServerSelection();
        }
        else {
            super.onCustomAction(actionValue);
        }
    }
}
