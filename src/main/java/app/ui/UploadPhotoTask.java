package app.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import app.screens2.PhotoUploadScreen;
import app.util.DebugLog;

/**
 * Uploads the photo of a photo upload screen to "/photo_uploads" in the background. While it runs
 * the app shows it is loading and the screen's consult button is off; the server's answer goes to
 * the screen that opened the upload and the photo field that opened the modal, and the modal
 * closes. A failed upload shows the server's message under the upload error title.
 */
public class UploadPhotoTask extends AsyncTask<Void, Long, Pair<Boolean, ?>> {

    /** The path that photos are uploaded to. */
    private static final String UPLOAD_PATH = "/photo_uploads";

    private final PhotoUploadScreen screen;
    private final PhotoUpload photo;
    private HashMap<String, Object> params;

    public UploadPhotoTask(PhotoUploadScreen screen) {
        this.screen = screen;
        this.photo = screen.photo;
    }

    /**
     * Takes the name typed for the photo and the screen's request values, on the UI thread, and
     * shows that the upload runs.
     */
    @Override
    protected void onPreExecute() {
        FormFieldView nameView = this.screen.getPhotoNameView();
        if (nameView != null && !TextUtils.isEmpty(nameView.getFieldValue())) {
            this.photo.title = nameView.getFieldValue();
        }
        this.params = new HashMap<>(this.screen.buildRequestParams().params);
        this.screen.activity.setLoading(true);
        if (this.screen.consultButton != null) {
            this.screen.consultButton.setEnabled(false);
        }
    }

    @Override
    protected Pair<Boolean, ?> doInBackground(Void... nothing) {
        // The request body declares the photo's size, so it is read before the upload.
        AttachmentPicker2.resolveFileSize(this.screen.activity, this.photo);
        return SdkTracker.apiConfig.makeMultiPartApiCall(UPLOAD_PATH, this.photo, this.params, this::publishProgress);
    }

    /**
     * Logs how many bytes of the photo have been sent.
     */
    @Override
    protected void onProgressUpdate(Long... sent) {
        DebugLog.logDebug(this, "Uploaded " + sent[0] + " of " + this.photo.fileSize + " bytes");
    }

    @Override
    protected void onPostExecute(Pair<Boolean, ?> result) {
        this.screen.activity.setLoading(false);
        if (this.screen.consultButton != null) {
            this.screen.consultButton.setEnabled(true);
        }
        if (result != null && result.first && result.second instanceof JSONObject) {
            if (this.screen.owner instanceof AttachmentPicker2.JsonResultCallback) {
                ((AttachmentPicker2.JsonResultCallback) this.screen.owner).onResult((JSONObject) result.second);
            }
            // The field that opened the modal takes the photo under the uuid the server gave it.
            Object field = this.screen.screenData.data.get("photo_modal_action_data");
            if (field instanceof PhotoModalListener) {
                this.photo.uuid = ((JSONObject) result.second).optString("uuid", null);
                ((PhotoModalListener) field).photoModalDidFinishWithImage(this.photo, this.screen.getEditing(), null);
            }
            this.screen.activity.navigationController.dismissModal();
            return;
        }
        this.screen.activity.showError(PhotoUploadScreen.uploadErrorTitle + "\n" + errorMessage(result));
    }

    /**
     * The message of a failed upload: the request's own, or the first error of the server's
     * answer; the generic error message when there is none.
     */
    private static String errorMessage(Pair<Boolean, ?> result) {
        Object answer = result == null ? null : result.second;
        String message = null;
        if (answer instanceof ApiCallback) {
            message = ((ApiCallback) answer).message;
        } else if (answer instanceof JSONObject) {
            JSONObject json = (JSONObject) answer;
            JSONArray errors = json.optJSONArray("errors");
            JSONObject first = errors == null ? null : errors.optJSONObject(0);
            message = first != null ? first.optString("message", null) : json.optString("error", null);
        }
        return TextUtils.isEmpty(message) ? TranslationLoader.genericErrorMessage() : message;
    }
}
