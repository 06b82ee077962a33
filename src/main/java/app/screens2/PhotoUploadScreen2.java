package app.screens2;

import android.view.View;

import app.base.BaseScreen;
import app.base.ScreenStackController;
import app.ui.AttachmentPicker;
import app.ui.AttachmentPicker2;
import app.util.DebugLog;
import app.ui.FormElement;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * Photo upload screen handler. Clicking the "addImageButton" field shows a photo picker;
 * a picked photo is shown in the "PhotoModal" screen as a modal.
 */
public final class PhotoUploadScreen2 extends BaseScreen implements AttachmentPicker2.JsonResultCallback {

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // Create a photo picker instance.
        attachmentPicker = new AttachmentPicker(activity, this::uploadPhoto);

        // Configure "photo" special field. Provide click handler to show picker when clicked.
        View photoView = fieldViews.get("addImageButton");
        if (photoView instanceof FormElement) {
            FormField field = ((FormElement) photoView).getField();
            // The click handler's completion argument is ignored; opening the picker is all that
            // happens.
            field.clickActionListener = (done) -> onPhotoFieldClicked(field, done);
        }
    }

    private void onPhotoFieldClicked(FormField field, final FormField resultHolder) {
        showFilePicker(field);
    }

    /**
     * Shows the given photo in the "PhotoModal" screen.
     */
    private void uploadPhoto(PhotoUpload photo) {
        Screen photoModal = SdkTracker.screenManager.findScreen("PhotoModal");
        if (photoModal == null) {
            return;
        }

        photoModal.data.put("photo_data", photo);
        // The modal gets this screen as its action data so it can refer back here.
        photoModal.data.put("photo_modal_action_data", this);

        PhotoUploadScreen controller = new PhotoUploadScreen();
        controller.screenData = photoModal;
        photoModal.barColor = this.screenData.barColor;
        controller.owner = this;
        // The modal shares this screen's params object, so it is the same object, not a copy.
        controller.screenData.params = this.screenData.params;

        // Pass member_id on to the modal's request params.
        if(this.buildRequestParams().params.containsKey("member_id")) {
            DebugLog.logInfo(this, "adding, member_id to params: " +  this.buildRequestParams().params.get("member_id"));
            controller.formParams.params.put("member_id", this.buildRequestParams().params.get("member_id"));
        }

        if (activity != null) {
            ScreenStackController screenStackController;
            // A modal opened from inside another modal is shown on that modal's own stack.
            if (activity.navigationController.modalScreen != null && activity.navigationController.modalScreen.navigator != null) {
                screenStackController = activity.navigationController.modalScreen.navigator;
            }
            else {
                screenStackController = activity.navigationController;
            }
            screenStackController.showModal(controller, null);
        }
    }

    /**
     * Display the "ImageUploadComplete" upon completion of an upload.
     */
    private void showUploadCompleteScreen() {
        BaseScreen controller = Screen.loadScreenByName(activity, "ImageUploadComplete");
        if (controller == null) {
            DebugLog.logError(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            // Take the user back to the previous screen.
            activity.onBackPressed();
            return;
        }

        // Back is pressed before the push so the completion screen replaces the closed one.
        activity.onBackPressed();
        navigator.pushScreenSimple(controller, true);
    }

    @Override
    public void onResult(JSONObject responseJson) {
        showUploadCompleteScreen();
    }

    /**
     * Displays a file picker of photo source (camera and gallery).
     */
    private void showFilePicker(FormField field) {
        // The two flags choose whether a file picker appears and whether photo options are hidden.
        attachmentPicker.showChooser(
                field.params.contains("JalriRaOptionShowFilePicker"),
                field.params.contains("JalriRaOptionSuppressPhotoOptions")
        );
    }
}
