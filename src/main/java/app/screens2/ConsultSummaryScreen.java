/*
 * Fills a consultation summary from the JSON stored under selectedData in the screen's
 * screen_data. The JSON is turned into a Consultation by ConsultationListScreen.parseConsultation,
 * and each form field found by name takes one of its values. All edits happen before
 * super.bindScreen runs, so the base binding sees the new text and params.
 */
package app.screens2;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Consultation;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class ConsultSummaryScreen extends BaseScreen {
	private JSONObject selectedData;

	@Override
	public void bindScreen(Screen screen) {
		// selectedData keeps its value from an earlier bind when screen_data is absent or not a
		// JSONObject, so a rebind without data shows the last consultation again.
		Object screenData = screen.data.get("screen_data");
		if ((screenData != null) && (screenData instanceof JSONObject)) {
			JSONObject data = (JSONObject)screenData;
			selectedData = data.optJSONObject("selectedData");
		}
		if (selectedData != null) {
			Consultation consultation = ConsultationListScreen.parseConsultation(activity, selectedData);

			FormField patientField = FormField.getFieldByName(screen.fields, "consult_patient");
			if (patientField != null) {
				patientField.text = consultation.patientName;
			}

			FormField doctorField = FormField.getFieldByName(screen.fields, "consult_doctor");
			if (doctorField != null) {
				doctorField.text = consultation.doctorsName;
			}

			FormField specialtyField = FormField.getFieldByName(screen.fields, "consult_specialty");
			if (specialtyField != null) {
				specialtyField.text = consultation.doctorsSpecialty;
			}

			FormField dateField = FormField.getFieldByName(screen.fields, "consult_date");
			if (dateField != null) {
				dateField.text = consultation.formattedDate;
			}

			FormField diagnosisField = FormField.getFieldByName(screen.fields, "consult_diagnosis");
			if (diagnosisField != null) {
				// An empty diagnosis or prescription leaves the field text untouched and adds the
				// JalriRaOptionIgnore param instead; the excuse-note button gets the same param
				// when hasExcuse is false.
				String diagnosisStr = consultation.diagnosis.toString();
				if (diagnosisStr.isEmpty()) {
					diagnosisField.params.add("JalriRaOptionIgnore");
				} else {
					diagnosisField.text = diagnosisStr;
				}
			}

			FormField rxField = FormField.getFieldByName(screen.fields, "consult_rx");
			if (rxField != null) {
				String rxValue = consultation.rxPrescribed;
				if (rxValue.isEmpty()) {
					rxField.params.add("JalriRaOptionIgnore");
				} else {
					rxField.text = consultation.rxPrescribed;
				}
			}

			FormField excuseButtonField = FormField.getFieldByName(screen.fields, "excuseNoteButton");
			if (excuseButtonField != null) {
				if (! consultation.hasExcuse) {
					excuseButtonField.params.add("JalriRaOptionIgnore");
				}
			}
		}
		super.bindScreen(screen);
	}
}
