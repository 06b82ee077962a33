// Part of the stand-in for the app's API server: the health record paths that data/paths can't do (numbered history keys, nested doctors, one care team member, a file's bytes).
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The member's health record paths that keep or answer more than the generic member paths:
 * <ul>
 * <li>{@value #HISTORY}: the medical history's save. Each posted "&lt;list&gt;.&lt;n&gt;.&lt;key&gt;" group
 * is one item: a new medication (drug_nm …) or allergy (reactant …) becomes a row of the
 * member's "medications" or "allergies" (rows in the shape the history screen shows), and a
 * posted actively_taking_flg or current_allergy_flg sets the taking / still allergic choice of
 * its row;</li>
 * <li>{@value #DOCTOR_EDIT}: a doctor of the member's "doctors" (by member_provider_relation_id)
 * takes the posted names, work phone and primary flag; the answer's response_data.doctor is the
 * doctor as kept;</li>
 * <li>{@value #DOCTOR_NEW}: the posted first_nm and last_nm become a new doctor of the member's
 * "doctors"; the answer's top-level "doctors" is the list as kept (the doctors list takes the
 * whole answer as its data);</li>
 * <li>{@value #CARE_TEAM_PROFILE}: the CareTeamProfile screen of the posted care_team_member_id,
 * filled with that member of the team, whose id the screen's requests send (hidden_fields);</li>
 * <li>{@value #FILE}: the bytes of the member's file of the posted selectedData.filename, with
 * its type.</li>
 * </ul>
 */
final class HealthRecords {

    static final String HISTORY = "screens/ehr/update";
    static final String DOCTOR_EDIT = "screens/providers/edit";
    static final String DOCTOR_NEW = "screens/providers/new";
    static final String CARE_TEAM_PROFILE = "screens/care_team/profile";
    static final String FILE = "screens/files/download";

    private static final Pattern NUMBERED = Pattern.compile("^(.+\\.\\d+)\\.([A-Za-z_]+)$");
    private static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "doc", "application/msword");

    private HealthRecords() {
    }

    static boolean serves(String path) {
        return path.equals(HISTORY) || path.equals(DOCTOR_EDIT) || path.equals(DOCTOR_NEW) || path.equals(CARE_TEAM_PROFILE) || path.equals(FILE);
    }

    /** Does the path's work for the member and answers. */
    static ApiServer.Reply answer(String path, Members.Member member, JsonObject params, Screens screens) {
        synchronized (member.records) {
            switch (path) {
                case HISTORY:
                    return saveHistory(member.records, params);
                case DOCTOR_EDIT:
                    return editDoctor(member.records, params);
                case DOCTOR_NEW:
                    return newDoctor(member.records, params);
                case CARE_TEAM_PROFILE:
                    return careTeamProfile(member, params, screens);
                default:
                    return file(member.records, params);
            }
        }
    }

    private static ApiServer.Reply saveHistory(JsonObject records, JsonObject params) {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            Matcher m = NUMBERED.matcher(e.getKey());
            if (m.matches() && e.getValue().isJsonPrimitive()) {
                items.computeIfAbsent(m.group(1), k -> new JsonObject()).add(m.group(2), e.getValue());
            }
        }
        for (Map.Entry<String, JsonObject> e : items.entrySet()) {
            JsonObject item = e.getValue();
            boolean allergy = item.has("reactant") || item.has("current_allergy_flg");
            String flag = allergy ? "current_allergy_flg" : "actively_taking_flg";
            JsonArray rows = list(records, allergy ? "allergies" : "medications");
            String name = e.getKey() + "." + flag;
            JsonObject row = null;
            for (JsonElement r : rows) {
                if (r.getAsJsonObject().get("name").getAsString().equals(name)) {
                    row = r.getAsJsonObject();
                }
            }
            if (row == null && (item.has("drug_nm") || item.has("reactant"))) {
                row = new JsonObject();
                row.addProperty("name", name);
                row.addProperty("type", "cellWithSubtitle");
                row.addProperty("title", text(item, allergy ? "reactant" : "drug_nm"));
                row.addProperty("text", allergy ? text(item, "reaction")
                        : text(item, "drug_quantity") + ", " + text(item, "drug_frequency"));
                row.addProperty("params", allergy ? "JalriRaOptionIsAllergy" : "JalriRaOptionIsMedicine");
                JsonArray options = new JsonArray();
                options.add(option("Y", allergy ? "Still allergic" : "Currently taking"));
                options.add(option("N", allergy ? "No longer allergic" : "Not currently taking"));
                row.add("options", options);
                rows.add(row);
            }
            if (row != null) {
                String chosen = item.has(flag) ? text(item, flag) : "Y";
                for (JsonElement o : row.getAsJsonArray("options")) {
                    o.getAsJsonObject().addProperty("selected", text(o.getAsJsonObject(), "value").equals(chosen));
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return new ApiServer.Reply(200, body);
    }

    private static ApiServer.Reply editDoctor(JsonObject records, JsonObject params) {
        String id = text(params, "member_provider_relation_id");
        for (JsonElement e : list(records, "doctors")) {
            JsonObject doctor = e.getAsJsonObject();
            if (!text(doctor, "member_provider_relation_id").equals(id)) {
                continue;
            }
            JsonObject provider = doctor.getAsJsonObject("provider");
            for (String key : new String[] {"first_nm", "last_nm"}) {
                if (params.has(key)) {
                    provider.add(key, params.get(key));
                }
            }
            for (JsonElement p : provider.getAsJsonArray("party_phone_faxes")) {
                JsonObject phone = p.getAsJsonObject();
                String n = text(phone, "phone_fax_type_cd").equals("PHONEFAXTYPE_WORK") ? "0" : "1";
                if (params.has("phone_faxes." + n + ".phone_number")) {
                    phone.add("formatted_phone_number", params.get("phone_faxes." + n + ".phone_number"));
                    phone.add("extension", params.has("phone_faxes." + n + ".extension")
                            ? params.get("phone_faxes." + n + ".extension") : new JsonPrimitive(""));
                }
            }
            JsonObject data = new JsonObject();
            data.add("doctor", doctor.deepCopy());
            JsonObject body = new JsonObject();
            body.add("response_data", data);
            return new ApiServer.Reply(200, body);
        }
        return ApiServer.Reply.error(404, 5, "No such doctor: " + id);
    }

    /** Adds the posted doctor to the member's doctors; the answer holds them all as "doctors". */
    private static ApiServer.Reply newDoctor(JsonObject records, JsonObject params) {
        JsonArray doctors = list(records, "doctors");
        int next = 1;
        for (JsonElement e : doctors) {
            next = Math.max(next, e.getAsJsonObject().get("member_provider_relation_id").getAsInt() + 1);
        }
        JsonObject provider = new JsonObject();
        provider.addProperty("provider_id", next);
        provider.addProperty("first_nm", text(params, "first_nm"));
        provider.addProperty("last_nm", text(params, "last_nm"));
        provider.add("provider_specialties", new JsonArray());
        provider.add("party_phone_faxes", new JsonArray());
        JsonObject doctor = new JsonObject();
        doctor.addProperty("member_provider_relation_id", next);
        doctor.addProperty("pcp_flg", "N");
        doctor.add("provider", provider);
        doctors.add(doctor);
        JsonObject body = new JsonObject();
        body.add("doctors", doctors.deepCopy());
        return new ApiServer.Reply(200, body);
    }

    private static ApiServer.Reply careTeamProfile(Members.Member member, JsonObject params, Screens screens) {
        String id = text(params, "care_team_member_id");
        for (JsonElement e : list(member.records, "care_team")) {
            if (!text(e.getAsJsonObject(), "care_team_member_id").equals(id)) {
                continue;
            }
            JsonObject values = member.templateValues();
            for (Map.Entry<String, JsonElement> value : e.getAsJsonObject().entrySet()) {
                values.add(value.getKey(), value.getValue());
            }
            JsonArray shown = new JsonArray();
            shown.add(Screens.fill(screens.byName("CareTeamProfile"), values));
            JsonObject hidden = new JsonObject();
            hidden.addProperty("care_team_member_id", id);
            JsonObject body = new JsonObject();
            body.addProperty("show_screens", true);
            body.add("screens", shown);
            body.add("hidden_fields", hidden);
            return new ApiServer.Reply(200, body);
        }
        return ApiServer.Reply.error(404, 5, "No such care team member: " + id);
    }

    private static ApiServer.Reply file(JsonObject records, JsonObject params) {
        JsonObject selected = params.has("selectedData") && params.get("selectedData").isJsonObject()
                ? params.getAsJsonObject("selectedData") : new JsonObject();
        String name = text(selected, "filename");
        for (JsonElement e : list(records, "files")) {
            JsonObject file = e.getAsJsonObject();
            String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (text(file, "filename").equals(name) && type != null) {
                return ApiServer.Reply.file(Base64.getDecoder().decode(text(file, "base64_content")), type);
            }
        }
        return ApiServer.Reply.error(404, 5, "No such file: " + name);
    }

    private static JsonObject option(String value, String text) {
        JsonObject option = new JsonObject();
        option.addProperty("name", value);
        option.addProperty("value", value);
        option.addProperty("text", text);
        return option;
    }

    private static JsonArray list(JsonObject records, String name) {
        if (!records.has(name) || !records.get(name).isJsonArray()) {
            records.add(name, new JsonArray());
        }
        return records.getAsJsonArray(name);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
