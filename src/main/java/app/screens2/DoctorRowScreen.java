/*
 * A doctor list used as a picker. When a "DoctorNew" screen is registered, row taps go to the base
 * list handling. Otherwise the tapped row's CellModel goes to a RowSelectListener delegate and the
 * modal closes. Outgoing requests carry the last clicked row's raw data as extra parameters.
 */
package app.screens2;

import app.base.BaseScreen;
import app.message.CellModel;
import app.res.ItemIds;
import app.ui.JsonConverter;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class DoctorRowScreen extends DoctorListScreen {

    public interface RowSelectListener {
        void onRowSelected(CellModel data);
    }

    @Override
    public void onAddClicked() {
        // A null result from loading by name means nothing is pushed.
        final BaseScreen newScreen = ((DelegatingScreen)Screen.loadScreenByName(activity, "DoctorNew"));
        if(newScreen != null) {
            navigator.pushScreen(newScreen, true, null, null);
        }
    }

    @Override
    public void onRowClicked(TableRow row) {
        if(SdkTracker.screenManager.getScreen("DoctorNew") != null) {
            super.onRowClicked(row);
        } else {
            // Without a matching delegate the tap does nothing and the modal stays open.
            if(screenData.delegate != null && screenData.delegate instanceof RowSelectListener) {
                ((RowSelectListener) screenData.delegate).onRowSelected((CellModel) row.getTag(ItemIds.cellTag));
                activity.navigationController.dismissModal();
            }
        }
    }

    @Override
    public FormParams buildRequestParams() {
        final FormParams params = super.buildRequestParams();

        // Row keys override base parameters that have the same name. Any failure while reading or
        // converting the row is ignored, so the base parameters are sent unchanged.
        if(lastClickedRow != null){
            try {
                final CellModel model = (CellModel) lastClickedRow.getTag(ItemIds.cellTag);
                params.params.putAll(JsonConverter.toMap(model.rawData));
            } catch (Exception e) {
            }
        }

        return params;
    }
}
