/*
 * Turns the "doctors" array of the screen data into `Doctor` objects and shows one row per doctor.
 * Each row is titled with the full name. Its two-part sub-label holds the specialties and work
 * phone, plus a bold black primary-care line when flagged. `buildRows` always rebuilds `doctors`
 * from `listData`. `updateDoctor` replaces an entry in that JSON array and redraws. `removeDoctor`
 * edits only the `doctors` list and then reloads the screen. Adding a doctor opens the "DoctorNew"
 * screen modally, with this list set as the screen's delegate.
 */
package app.screens2;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import app.message.CellModel;
import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.TypefaceSpan;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.ProviderSpecialty;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListScreen extends ResultListScreen {

    /**
     * In-memory doctors in row order; refilled from `listData` on every `buildRows` call.
     */
    ArrayList<Doctor> doctors = new ArrayList<>();

    /**
     * Builds a `Doctor` without touching this screen's state, so it is static. The context is used
     * only to pick between the provider and physician wording of the primary-care label.
     */
    public static Doctor buildDoctor(Context context, JSONObject json) {
        Doctor doctor = new Doctor();
        doctor.rawData = json;
        JSONObject providerJSON = json.optJSONObject("provider");
        if (providerJSON != null) {
            doctor.firstName = providerJSON.optString("first_nm");
            doctor.lastName = providerJSON.optString("last_nm");
            doctor.fullName = doctor.firstName + " " + doctor.lastName;
            StringBuilder specialityStringBuilder = new StringBuilder();
            JSONArray specialityArray = providerJSON.optJSONArray("provider_specialties");
            // With no specialties, `doctor.speciality` keeps whatever value `Doctor` starts with,
            // and that value is still appended to the sub-label below.
            if (specialityArray != null && specialityArray.length() > 0) {
                for (int index = 0; index < specialityArray.length(); index++) {
                    JSONObject specialityJSON = specialityArray.optJSONObject(index);
                    if (specialityJSON != null) {
                        ProviderSpecialty speciality = new ProviderSpecialty(specialityJSON);
                        // Each name is followed by a space, so specialties "X" and "Y" give "X Y "
                        // with a trailing space.
                        specialityStringBuilder.append(speciality.getSpecialtyName());
                        specialityStringBuilder.append(" ");

                        doctor.specialities.add(speciality);
                        // Use the first speciality as the primary one
                        if (doctor.primarySpecialityID == -1)
                            doctor.primarySpecialityID = speciality.getProviderSpecialtyId();
                    }
                }
                doctor.speciality = specialityStringBuilder.toString();
            }

            doctor.subLabel.append(doctor.speciality);

            JSONArray party_phones_faxes = providerJSON.optJSONArray("party_phone_faxes");
            if (party_phones_faxes != null && party_phones_faxes.length() > 0) {
                for (int index = 0; index < party_phones_faxes.length(); index++) {
                    JSONObject phones_fax = party_phones_faxes.optJSONObject(index);
                    // For every WORK entry the phone fields are overwritten, so the last one wins,
                    // yet each WORK number is appended to the sub-label. WORKFAX entries only
                    // store fax fields and never reach the label.
                    if (phones_fax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")) {
                        doctor.formattedPhoneNumber = phones_fax.optString("formatted_phone_number");
                        doctor.extensionPhoneNumber = phones_fax.optString("extension");
                        doctor.phoneNumberID = phones_fax.optString("party_phone_fax_id");

                        // A newline separates the phone from the specialty text only when text is
                        // already there, so a doctor without specialties starts with the number.
                        if (!doctor.subLabel.toString().isEmpty())
                            doctor.subLabel.append("\n");

                        doctor.subLabel.append(doctor.formattedPhoneNumber);

                    } else if (phones_fax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) {
                        doctor.formattedFaxNumber = phones_fax.optString("formatted_phone_number");
                        doctor.extensionFaxNumber = phones_fax.optString("extension");
                        doctor.faxNumberID = phones_fax.optString("party_phone_fax_id");
                    }
                }
            }
            // `optInt` gives 0 when "provider_id" is missing.
            doctor.providerId = providerJSON.optInt("provider_id");
        }

        if (json.optString("pcp_flg").equals("Y")) {
            doctor.isPrimary = true;

            // The span start is taken before the newline, so the color and bold spans cover the
            // newline plus the label. Example: a sub-label of length 20 and a 22-character label
            // give spans from 20 to 43.
            int startIndex = doctor.subLabel.length();
            String label = AppUtils.useProviderTitle(context) ? SdkTracker.appTheme.localize("Primary Care Provider") :
                    SdkTracker.appTheme.localize("Primary Care Physician");
            doctor.subLabel.append("\n");
            doctor.subLabel.append(label);
            doctor.subLabel.setSpan(new ForegroundColorSpan(0xFF000000), startIndex,
                    doctor.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doctor.subLabel.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()),
                    startIndex, doctor.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // This relation ID, 0 when absent, is the key `updateDoctor` and `removeDoctor` match on.
        doctor.memberProviderRelationId = json.optInt("member_provider_relation_id");
        return doctor;
    }

    private void loadDoctors(JSONArray list) {
        // Clearing first means a null list leaves `doctors` empty rather than stale.
        doctors.clear();
        if (list == null)
            return;

        for (int index = 0; index < list.length(); index++) {
            JSONObject json = list.optJSONObject(index);
            if (json != null)
                doctors.add(buildDoctor(activity, json));
        }
    }

    @Override
    public String getAddLabel() {
        if (SdkTracker.screenManager.findScreen("DoctorNew") != null) {
            // A String "footer_text" in the screen data overrides the default label; any other
            // type falls back to the localized default.
            Object value = AppUtils.getScreenDataValue(screenData, "footer_text");
            if (value instanceof String)
                return (String) value;

            // Return default label
            return SdkTracker.appTheme.localize("Add a Doctor");
        }
        return "";
    }

    @Override
    public JSONArray getListData() {
        if (screenData.data.containsKey("screen_data")) {
            Object result = screenData.data.get("screen_data");
            if (result instanceof JSONObject)
                return ((JSONObject) result).optJSONArray("doctors");
        }
        return null;
    }

    @Override
    public String getEmptyTitle(boolean loading) {
        // Only the screen named "DoctorsList" uses its title; other names use the base empty
        // title.
        if (screenData.name.equals("DoctorsList")) {
            // The doctors list uses the screen title as its empty state title
            return screenData.title;
        }
        return super.getEmptyTitle(loading);
    }

    @Override
    public void onAddClicked() {
        // Open the add screen with this screen as its delegate
        Screen addScreen = SdkTracker.screenManager.findScreen("DoctorNew");
        // The delegate is set on the shared Screen data returned by the manager, not on a copy,
        // before it is wrapped and shown.
        addScreen.delegate = this;

        DelegatingScreen delegatingScreen = new DelegatingScreen();
        delegatingScreen.screenData = addScreen;
        navigator.showModal(delegatingScreen, null);
    }

    @Override
    public void buildRows() {
        // Rows always come from `listData`, so the `doctors` list is rebuilt here and earlier
        // in-memory removals are replaced by whatever `listData` holds.
        loadDoctors(listData);

        rows.clear();
        for (Doctor doctor : doctors) {
            CellModel cell = new CellModel(doctor.fullName, doctor.subLabel, doctor.rawData, this);
            rows.add(cell);
        }
    }

    /**
     * Takes the answer of the doctor's edit screen into the list: the entry with the same relation
     * ID (member_provider_relation_id) is replaced by the updated doctor of the answer's response
     * data, and the rows are drawn again. An answer without a known doctor changes nothing.
     */
    public void updateDoctor(JSONObject responseJson) {
        JSONObject data = responseJson == null ? null : responseJson.optJSONObject("response_data");
        JSONObject updated = data == null ? null : data.optJSONObject("doctor");
        if (updated == null) {
            return;
        }
        // `listData` is refetched from the screen data, so `put` below writes into the array
        // stored there and later builds see the update.
        listData = getListData();
        if (listData == null) {
            return;
        }
        // A missing ID reads as 0 and then matches an entry whose relation ID is also missing or
        // 0; only the first match is replaced.
        int updatedID = updated.optInt("member_provider_relation_id");
        for (int index = 0; index < listData.length(); index++) {
            JSONObject entry = listData.optJSONObject(index);
            if (entry != null && entry.optInt("member_provider_relation_id") == updatedID) {
                try {
                    listData.put(index, updated);
                } catch (JSONException e) {
                    return;
                }
                buildRows();
                renderRowsSimple();
                return;
            }
        }
    }

    public void removeDoctor(JSONObject removeJSONObject) {
        // Refreshes `listData` from the screen data, but the removal below edits only `doctors`
        // and `rows`, not the JSON array.
        listData = getListData();

        int removeID = removeJSONObject.optInt("member_provider_relation_id");
        for (int index = 0; index < doctors.size(); index++) {
            // Only the first doctor with the matching relation ID is removed, because the loop
            // breaks after it.
            if (removeID == doctors.get(index).memberProviderRelationId) {
                // Remove the doctor
                doctors.remove(index);

                // Rebuild rows
                rows.clear();
                for (Doctor doctor : doctors) {
                    CellModel cell = new CellModel(doctor.fullName, doctor.subLabel, doctor.rawData, this);
                    rows.add(cell);
                }

                // Show the screen again to refresh the list
                renderRowsThen(this::reloadScreen);
                break;
            }
        }

        // With no doctors left, the navigator title shows the empty title, computed as if loading.
        if (doctors.size() == 0)
            navigator.titleView.setText(getEmptyTitle(true));
    }

    private void reloadScreen() {
        // Reload this screen
        activity.navigationController.popScreen(true, false, screenData.name);
    }

    @Override
    public boolean hasMoreRows() {
        // `visibleCount` comes from the base list; more rows exist while doctors outnumber it.
        return doctors.size() > visibleCount;
    }
}
