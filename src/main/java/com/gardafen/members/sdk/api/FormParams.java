/*
 * Gathers the values of a screen's form fields, and then its hidden fields, into one params map
 * for a request, along with a tag string. Field values are read through each field's FormElement
 * view. copy makes a second object with its own map, and addJsonParams merges a JSON object into
 * the map.
 */
package com.gardafen.members.sdk.api;

import android.view.View;

import com.gardafen.members.sdk.data.FormField;

import app.base.BaseScreen;
import app.util.DebugLog;
import app.ui.FormElement;
import app.ui.JsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormParams {
    public String tag = "";
    public HashMap<String, Object> params = new HashMap<>();

    /**
     * The map is filled in place and keys already there may be overwritten. Field views are
     * visited in HashMap order, so when two fields write the same key, which one wins isn't fixed.
     */
    public void collectFormParams(BaseScreen baseScreen) {
        Map<String, View> formFields = baseScreen.fieldViews;
        Iterator typeChecker = formFields.entrySet().iterator();
        while (typeChecker.hasNext()) {
            Map.Entry pairs = (Map.Entry) typeChecker.next();
            if (pairs.getValue() instanceof FormElement) {
                FormField formField = ((FormElement) pairs.getValue()).getField();
                if (formField != null && formField.view != null) {

                    // The value comes from the field's own view, which must be a FormElement.
                    Object value = ((FormElement) formField.view).getFieldValue();
                    if (value == null) {
                        continue;
                    }
                    // A map value is merged key by key, overwriting equal keys.
                    if (value instanceof HashMap) {
                        this.params.putAll((Map<? extends String, ?>) value);
                    } else if (value instanceof JSONObject && formField.params.contains("JalriRaOptionIsTreatment")) {
                        try {
                            HashMap<String, Object> jsonValue = JsonConverter.toMap((JSONObject) value);
                            for (String key : jsonValue.keySet()) {
                                if (this.params.get(key) instanceof ArrayList) {
                                    ArrayList values = (ArrayList) this.params.get(key);
                                    values.add((String) jsonValue.get(key));
                                    this.params.put(key, values);
                                } else {
                                    ArrayList values = new ArrayList();
                                    if (this.params.containsKey(key)) {
                                        values.add(this.params.get(key));
                                    }
                                    values.add((String) jsonValue.get(key));
                                    this.params.put(key, values);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // requestKey takes precedence over name; a field with neither adds
                        // nothing.
                        if (!formField.requestKey.isEmpty()) {
                            this.params.put(formField.requestKey, value);
                        } else if (formField.name != null) {
                            this.params.put(formField.name, value);
                            // The email is also sent as its own confirmation.
                            if (formField.name.equals("email_address")) {
                                this.params.put("email_address_confirmation", value);
                            }
                        }
                    }
                }
            }
        }

        List<FormField> hiddenFields = baseScreen.screenData.hiddenFields;
        if (hiddenFields != null) {
            for (FormField field : hiddenFields) {
                DebugLog.logInfo(this, " addParamsFromBaseViewController: adding hidden field to params: " + field.name + " : " + field.text);
                // Hidden fields never replace a value from a visible field.
                if (field.name != null && !this.params.containsKey(field.name)) {
                    this.params.put(field.name, field.text);
                }
            }
        }
    }

    public FormParams copy() {
        FormParams formParams = new FormParams();
        formParams.tag = new String(this.tag);
        // The map is new, but its values, such as the lists built above, are shared with this
        // object.
        formParams.params = new HashMap<>(this.params);

        return formParams;
    }

    public void addJsonParams(JSONObject json) {
        if (json != null) {

            try {
                // Keys in the JSON overwrite existing ones and any conversion error is ignored; a
                // null object adds nothing.
                this.params.putAll(JsonConverter.toMap(json));
            } catch (Exception ignored) {
            }
        }

    }
}
