/*
 * Turns the consultations array in the screen's data into list rows. getListData pulls the array
 * out of screen_data, and buildRows parses the inherited listData through loadConsultations and
 * parseConsultation. Each Consultation then becomes a CellModel with the specialty as title, the
 * styled diagnosis text as body and the short date on the right. The add button opens the
 * ConsultationMembers screen. When the screen is named ConsultationList, its own title is also
 * used as the empty-list title.
 */
package app.screens2;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consultation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.message.CellModel;
import app.res.ColorRes;
import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.TypefaceSpan;

public final class ConsultationListScreen extends ResultListScreen {

    /**
     * Builds a Consultation from one server object. The optXxx calls give empty strings, false or
     * null for missing keys instead of throwing. When excuse_note_present is true, a localized
     * notice is added after the diagnosis. Both spans start at the length measured before that
     * append, so only the notice is accent-colored and bold. Example: diagnosis "Flu" with an
     * excuse gives "Flu", a newline, then the notice, with the spans covering only the notice.
     */
    public static Consultation parseConsultation(Context context, JSONObject jdata) {
        Consultation row = new Consultation();
        row.rawData = jdata;

        row.specialtyName = SdkTracker.appTheme.localize(jdata.optString("specialty_name"));
        row.hasExcuse = jdata.optBoolean("excuse_note_present");

        String diagnosis = jdata.optString("diagnosis_name");
        row.diagnosis.append(diagnosis);

        if (row.hasExcuse) {
            // The newline goes in only after a non-empty diagnosis, so a row with just an excuse
            // starts directly with the notice.
            if (!diagnosis.isEmpty()) {
                row.diagnosis.append("\n");
            }

            int start = row.diagnosis.length();
            row.diagnosis.append(SdkTracker.appTheme.localize("Authorized Excuse Note Available"));
            row.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.accentColor)),
                    start, row.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TypefaceSpan span = new TypefaceSpan(FontFactory.fieldBodyFont().inBold().
                    getTypeface());
            row.diagnosis.setSpan(span, start, row.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Missing name parts become empty strings, so an object with neither name yields a single
        // space.
        row.patientName = jdata.optString("member_first_name")
                + " " + jdata.optString("member_last_name");

        row.doctorsName = jdata.optString("provider_first_name")
                + " " + jdata.optString("provider_last_name");
        // Unlike specialtyName above, this keeps the raw, unlocalized specialty_name.
        row.doctorsSpecialty = jdata.optString("specialty_name");
        row.formattedDate = AppUtils.formatDateShort(jdata.optString("time_zone"),
                jdata.optString("request_date"));

        // Non-empty entries are added as "- name" lines, with a newline between them and blanks
        // skipped. Example: if rxPrescribed starts empty, ["A", "", "B"] gives "- A", a newline,
        // then "- B".
        JSONArray prescriptions = jdata.optJSONArray("prescriptions");
        if (prescriptions != null && prescriptions.length() > 0) {
            for (int i = 0; i < prescriptions.length(); i++) {
                String rxPrescribed = prescriptions.optString(i);
                if (!rxPrescribed.isEmpty()) {
                    if (!row.rxPrescribed.isEmpty()) {
                        row.rxPrescribed += "\n";
                    }
                    row.rxPrescribed += "- " + rxPrescribed;
                }
            }
        }

        return row;
    }

    /**
     * Parsed rows for the current listData, rebuilt on each loadConsultations call.
     */
    private ArrayList<Consultation> consultations = new ArrayList<>();

    private void loadConsultations(JSONArray jarray) {
        // Cleared first so repeated buildRows calls don't pile up duplicates; a null array leaves
        // the list empty.
        consultations.clear();

        if (jarray == null) {
            return;
        }

        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jdata = jarray.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (jdata == null) {
                continue;
            }

            consultations.add(parseConsultation(activity, jdata));
        }
    }

    @Override
    public JSONArray getListData() {
        // Returns null when screen_data is absent, is not a JSONObject, or has no consultations
        // array.
        if (screenData.data.containsKey("screen_data")) {
            Object obj = screenData.data.get("screen_data");
            if (obj instanceof JSONObject) {
                return ((JSONObject) obj).optJSONArray("consultations");
            }
        }

        return null;
    }

    @Override
    public String getEmptyTitle(boolean isSearching) {
        if (screenData.name.equals("ConsultationList")) {
            return screenData.title;
        }

        return super.getEmptyTitle(isSearching);
    }

    @Override
    public void onAddClicked() {
        Action action = new Action();
        action.type = "screen";
        action.value = "ConsultationMembers";
        performAction(action, null);
    }

    @Override
    public void buildRows() {
        loadConsultations(listData);

        // rows is refilled from scratch so it always matches consultations one to one.
        rows.clear();

        for (Consultation consultation : consultations) {
            CellModel model = new CellModel(consultation.specialtyName,
                    consultation.diagnosis, consultation.rawData, this);
            model.rightLabel = consultation.formattedDate;
            rows.add(model);
        }
    }

    @Override
    public String getAddLabel() {
        return SdkTracker.appTheme.localize("Speak to a Doctor");
    }
}
