/*
 * Shows a list of uploaded attachments read from the "images" array in the screen data, with one
 * cell per JSON row labelled by a bold sub label or by a reformatted creation time. Tapping add
 * opens a chooser through AttachmentPicker. A chosen photo is handed to a PhotoUploadScreen, which
 * is shown as a modal with this screen set as its owner. When that modal sends back a JSON result,
 * onResult pops it, passes the result to the inherited handler and scrolls back to the top.
 */
package app.screens2;

import android.text.SpannableStringBuilder;

import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.data.Screen;

import app.message.CellModel;
import app.ui.AttachmentPicker;
import app.ui.AttachmentPicker2;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.SdkTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AttachmentListController extends ResultListScreen implements AttachmentPicker2.JsonResultCallback {

    // region Context Methods

    private String getModalScreenName() {
        // The "modal_screen" value wins only when it is a String; anything else, including a
        // missing key, falls back to "PhotoModal".
        final Object modalData = SdkUtils.getScreenDataValue(screenData, "modal_screen");
        if (modalData instanceof String) {
            return (String)modalData;
        }
        return "PhotoModal";
    }

    private void openPhotoModal(PhotoUpload photo) {
        final Screen screen = SdkTracker.screenManager.findScreen(getModalScreenName());
        // If no screen is registered under that name, the photo is dropped and nothing opens.
        if (screen == null) return;

        // pass the photo and this screen to the photo modal through the screen data
        screen.data.put("photo_data", photo);
        screen.data.put("photo_modal_action_data", this);

        final PhotoUploadScreen photoScreen = new PhotoUploadScreen();
        photoScreen.screenData = screen;

        screen.barColor = this.screenData.barColor;
        photoScreen.owner = this;
        screen.params = this.screenData.params;

        // The member id is copied only when the key is present, so the upload form never gets a
        // null member_id entry.
        if (buildRequestParams().params.containsKey("member_id")) {
            photoScreen.formParams.params.put("member_id", buildRequestParams().params.get("member_id"));
        }

        if (activity.navigationController.modalScreen != null && activity.navigationController.modalScreen.navigator != null) {
            activity.navigationController.modalScreen.navigator.showModal(photoScreen, null);// a modal is already up, so launch from its child stack
        } else {// otherwise, try the parent stack
            activity.navigationController.showModal(photoScreen, null);// dispatch a modal to display the photo modal
        }

    }

    // endregion

    @Override
    public String getAddLabel() {
        final Object result = SdkUtils.getScreenDataValue(screenData, "footer_text");
        if (result instanceof String) {
            return (String)result;
        }
        return SdkTracker.appTheme.localize("Add File");
    }

    @Override
    public JSONArray getListData() {// get images array from screen data screen_data object
        final Object dataValue = screenData.data.get("screen_data");
        if (dataValue instanceof JSONObject) {
            // optJSONArray gives null when "images" is missing or is not an array, and buildRows
            // then leaves the rows as they were.
            return ((JSONObject)dataValue).optJSONArray("images");
        }
        return null;
    }

    @Override
    public String getEmptyTitle(boolean longText) {
        // A screen named "ImagesList" shows its own title as the empty text, whatever longText
        // asks for.
        if (screenData.name.equals("ImagesList")) {
            return screenData.title;
        }
        return super.getEmptyTitle(longText);
    }

    @Override
    public void buildRows() {
        // Returning before rows.clear() keeps the previous cells when there is no list data.
        if (listData == null) return;
        rows.clear();
        for (int i = 0; i < listData.length(); i++) {
            final JSONObject row = listData.optJSONObject(i);
            if (row != null) {
                SpannableStringBuilder sb;
                final String subLabel = row.optString("sub_label");
                if (subLabel.isEmpty()) {
                    // Replacing " at " puts the formatted date and the time on two lines, so
                    // "<date> at <time>" shows as two lines.
                    final String text = SdkUtils.formatDateTimeDefault(null, row.optString("created_at")).replace(" at ", "\n");
                    sb = new SpannableStringBuilder(text);
                } else {
                    sb = new SpannableStringBuilder(subLabel);
                    SdkUtils.applyBoldLabels(sb, subLabel);
                }
                final CellModel        model = new CellModel(row.optString("description"), sb, row, this);
                model.showCarrot = false;
                // optBoolean and optInt default to false and 0, so a row without these keys gives
                // a disabled cell with zero ids.
                model.enabled = row.optBoolean("user_interaction_enabled");
                model.memberID = row.optInt("member_id");
                model.attachmentID = row.optInt("member_attachment_id");
                model.iconPath = row.optString("icon_download_path");
                rows.add(model);
            }
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // The picker is rebuilt on each bind, and its callback routes every chosen photo into
        // openPhotoModal.
        attachmentPicker = new AttachmentPicker(activity, photo -> openPhotoModal(photo));
    }

    @Override
    public void onResult(JSONObject result) {// photo modal result
        // The modal is popped before the result is handled, so the list refresh happens on this
        // screen rather than under the modal.
        activity.onBackPressed();// pop the modal
        super.handle(result);
        scrollView.scrollTo(0,0);
    }

    @Override
    public void onAddClicked() {
        // Two screen params decide whether the chooser offers a file picker and whether its photo
        // options are hidden.
        attachmentPicker.showChooser(screenData.params.contains("TDScreenOptionShowFilePicker"), screenData.params.contains("TDScreenOptionSuppressPhotoOptions"));
    }
}
