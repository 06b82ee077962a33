package app.screens2;

import app.base.BaseScreen;
import app.util.DebugLog;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;

/**
 * BaseScreen::handleAction - handle screen actions and call method to open activity
 */
public final class OnDemandActionScreen extends BaseScreen
{
    /**
     * BaseScreen::handleAction - handle screen actions and call method to open activity
     * @param action Action that was selected
     * @param field FormField
     */
    @Override
    public void performAction(final Action action, final FormField field)
    {
        // Base handling runs first, then the consult is opened.
        super.performAction(action, field);

        // optString returns an empty string when the key is missing, so consultId is null only
        // when there is no action data. An empty id still reaches openOnDemandConsult.
        String consultId = null;

        if (this.screenData.action != null && this.screenData.action.data != null)
        {
            consultId = this.screenData.action.data.optString("start_onDemand_consult_id");
        }

        DebugLog.logInfo(this, "handleAction, cid: " + consultId);
        if( consultId != null )
        {
            activity.openOnDemandConsult(consultId);
        }
    }
}
