/*
 * Drives the consultation request form. Picking a doctor row calls onRowSelected, which copies the
 * provider's name, work phone and work fax into the pcp.* fields. bindScreen finds the
 * attached_images photo field. validateField uses that field to require a photo for phone
 * dermatology visits, and handleCustomAction uses it to remove or edit a photo by index.
 * buildRequestParams sets the PCP flag and default phone/fax type codes, then splits both pcp
 * phone entries. performAction reroutes the ConsultationBhContact screen's own action when the
 * provider can't prescribe.
 */
package app.screens2;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.PhotoField;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BaseScreen;
import app.message.CellModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppUtils;

public final class ConsultationRequestScreen extends BaseScreen implements
        DoctorRowScreen.RowSelectListener {

    /**
     * Stays null unless bindScreen finds a PhotoField, and every use checks for null.
     */
    private PhotoField photosView;
    /**
     * Holds the last non-empty photo list that validateField read from photosView; an empty view
     * leaves it unchanged.
     */
    private ArrayList<PhotoUpload> photos = new ArrayList<>();

    @Override
    public void onRowSelected(CellModel item) {
        // Fields are looked up by dotted path: phone_faxes index 0 is the work phone and index 1
        // is the fax. Any field missing from the form is skipped below.
        FormFieldView firstName = (FormFieldView) fieldViews.get("pcp.first_nm");
        FormFieldView lastName = (FormFieldView) fieldViews.get("pcp.last_nm");
        FormFieldView phone = (FormFieldView) fieldViews.get("pcp.phone_faxes.0.phone_number");
        FormFieldView ext = (FormFieldView) fieldViews.get("pcp.phone_faxes.0.phone_extension");
        FormFieldView fax = (FormFieldView) fieldViews.get("pcp.phone_faxes.1.phone_number");
        FormFieldView fax_extension = (FormFieldView) fieldViews.get("pcp.phone_faxes.1.fax_extension");

        if (firstName != null) {
            firstName.setTextValue(item.rawData.optJSONObject("provider").optString("first_nm"));
        }

        if (lastName != null) {
            lastName.setTextValue(item.rawData.optJSONObject("provider").optString("last_nm"));
        }

        // Each entry's phone_fax_type_cd picks whether it fills the phone or the fax fields. A
        // later entry of the same type overwrites an earlier one, and other types are ignored.
        JSONArray phoneFaxesArray = item.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");

        if(phoneFaxesArray != null) {
            for (int voiceCount = 0; voiceCount < phoneFaxesArray.length(); voiceCount++) {
                JSONObject obj = phoneFaxesArray.optJSONObject(voiceCount);

                if(obj == null) {
                    continue;
                }

                String type = obj.optString("phone_fax_type_cd");
                String area_code = obj.optString("area_code");
                String _phone = obj.optString("phone_number");
                if (_phone.length() < 3) {
                    continue;
                }
                // Formats the number as "(area) ddd-rest"; "5551234" with area "212" gives "(212)
                // 555-1234". Entries with a number shorter than 3 characters are skipped.
                String _phone_number = "(" + area_code + ") " + _phone.substring(0, 3) + "-" + _phone.substring(3);
                String phone_extension = obj.optString("extension");

                if (type.equals("PHONEFAXTYPE_WORK")) {
                    if (phone != null) {
                        phone.setTextValue(_phone_number);
                    }

                    if(ext != null) {
                        // The extension is written only when non-empty, so any text already in the
                        // field stays otherwise.
                        if (phone_extension != null && !phone_extension.isEmpty()) {
                            ext.setTextValue(phone_extension);
                        }
                    }
                } else if(type.equals("PHONEFAXTYPE_WORKFAX")) {
                    if (fax != null) {
                        fax.setTextValue(_phone_number);
                    }

                    if(fax_extension != null) {
                        if (phone_extension != null && !phone_extension.isEmpty()) {
                            fax_extension.setTextValue(phone_extension);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean validateField(FormField formField) {

        // Refresh the cached photo list before the dermatology check below reads its size.
        if (photosView != null && !photosView.getPhotosArray().isEmpty()) {
            photos = photosView.getPhotosArray();
        }

        // Phone dermatology visits need at least 1 attached photo.
        if (formParams.params.containsKey("specialty_name") && formParams.params.get("specialty_name").equals("Dermatology") &&
           formParams.params.containsKey("communication_method") &&
           ((String) formParams.params.get("communication_method")).toLowerCase().equals("phone") &&
           photos.size() < 1) {
            String errorTxt = SdkTracker.appTheme.localize("At least 1 image is required for this type of visit");
            // With the voice assistant enabled, the message is wrapped in the localized "1 of 1:
            // %s" pattern.
            if (SdkTracker.isVoiceAssistantEnabled()) { errorTxt = SdkTracker.appTheme.localize("1 of 1: %s", errorTxt); }
            activity.showError(errorTxt);
            return false;
        } else {
            // All other cases fall back to the base field validation.
            return super.validateField(formField);
        }
    }

    // On ConsultationBhContact, when the provider can't prescribe, the screen's own action
    // is replaced by the action of the screen it points to.
    @Override
    public void performAction(Action action, FormField formField) {
        // The comparison is by reference, so only the screen's own action object is rerouted, not
        // another action with the same value.
        if (action == screenData.action && screenData.name.equals("ConsultationBhContact") &&
                formParams.params.containsKey("provider_can_prescribe") &&
                (Boolean) formParams.params.get("provider_can_prescribe") == false) {
            Screen adjustedScreen = SdkTracker.screenManager.findScreen(action.value);
            Action adjustedAction = new Action();
            // If the target screen or its action is missing, the original action runs unchanged
            // below. The copy keeps type, value and needsValidation.
            if (adjustedScreen != null && adjustedScreen.action != null) {
                adjustedAction.type = adjustedScreen.action.type;
                adjustedAction.value = adjustedScreen.action.value;
                adjustedAction.needsValidation = adjustedScreen.action.needsValidation;
                super.performAction(adjustedAction, formField);
                return;
            }
        }

        super.performAction(action, formField);
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // Looked up after super.bindScreen so field.view is already set when it is checked against
        // PhotoField.
        FormField field = FormField.getFieldByName(screenData.fields, "attached_images");

        if (field != null) {
            if (field.view instanceof PhotoField) {
                photosView = (PhotoField)field.view;
            }
        }
    }


    @Override
    public FormParams buildRequestParams() {
        FormParams params = super.buildRequestParams();

        // send_ccr_to_pcp_flg is "Y" when a PCP provider id was entered, otherwise "N".
        if(params.params.containsKey("pcp.provider_id")
                && !params.params.get("pcp.provider_id").toString().isEmpty()) {
            params.params.put("send_ccr_to_pcp_flg", "Y");
        } else {
            params.params.put("send_ccr_to_pcp_flg", "N");

            // Default the phone/fax type codes when none were sent.
            if(!params.params.containsKey("pcp.phone_faxes.0.phone_fax_type_cd")) {
                params.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                params.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }

        // Both PCP phone entries are split in turn, with the result for prefix 0 passed in as the
        // params for prefix 1.
        return AppUtils.splitPhoneNumberDefault(AppUtils.splitPhoneNumberDefault(
                params, "pcp.phone_faxes.0."), "pcp.phone_faxes.1.");

    }

    @Override
    public void handleCustomAction(Action action, FormField formField) {
        String value = action.value;

        // Only removePhoto and editPhoto with an index other than -1 are handled here; everything
        // else goes to the base handler. Both handled cases close the open dialog afterwards.
        if(photosView != null && action.data != null && action.data.has("index")) {
            int idx = action.data.optInt("index");

            if(idx != -1) {
                if(value.equals("removePhoto")) {
                    photosView.removePhoto(idx);
                    activity.dismissDialog();
                    return;
                } else if(value.equals("editPhoto")) {
                    photosView.openPhotoAt(idx);
                    activity.dismissDialog();
                    return;
                }
            }
        }
        super.handleCustomAction(action, formField);
    }
}
