/*
 * Manages a form screen where treatment rows are added, edited and removed. addTreatmentField
 * turns a treatment map, given directly or restored from saved state, into a cellWithSubtitle
 * field. It parks that field in pendingFields with the field to insert it after, and
 * applyPendingFields inserts it on the next activity event, or at once while binding. Tapping an
 * inserted YesNoOptionCell row opens a dialog. Remove deletes the row and restores the
 * empty_treatment_history placeholder when no treatment rows remain. Edit remembers the row in
 * selectedField and opens the edit screen modally, so the next added treatment replaces that row.
 */
package app.screens2;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.YesNoOptionCell;

import app.base.BaseScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.ActivityExtra;
import app.activity.ActivityType;

import formfields.FormFieldView;

import app.res.ItemIds;

import app.ui.AppUtils;
import app.ui.FormElement;
import app.ui.JsonConverter;

public final class TreatmentSelectionFragment extends BaseScreen {
    /**
     * Holds the next row to insert under "add" and the field to insert it after under "after".
     * Each addTreatmentField call replaces it, and it is cleared once applied.
     */
    private HashMap<String, FormField> pendingFields;
    /**
     * Rows queued by addTreatmentField minus rows removed through removeFieldAndRefresh. When no
     * treatment rows remain and this is below 1, a removal restores the placeholder.
     */
    private int pendingCount = 0;
    /**
     * Row picked for editing. While it is set and its view sits in a LinearLayout, the next added
     * treatment takes its place instead of going after the treatment link.
     */
    private FormField selectedField;
    /**
     * Copy of the placeholder field, cached when it is first removed and reinserted only if the
     * screen's fields no longer contain one.
     */
    private FormField emptyHistoryField;
    /**
     * View of the add_treatment_link field. Its field is the default insert anchor, and its action
     * value names the edit screen.
     */
    private FormFieldView treatmentLink;
    private ArrayList<String> treatmentIds;
    /**
     * Set to this in bindScreen so the click listeners can hand the fragment to the edit screen as
     * its modal delegate.
     */
    private TreatmentSelectionFragment owner;

    /**
     * Does nothing for a null cell. The dialog is shown before its title, Cancel and the two
     * option buttons are looked up and filled; Cancel only closes it.
     */
    private void showOptionsDialog(final YesNoOptionCell cell) {
        if (cell != null) {
            String title = cell.getField().title;
            // A non-empty title gets a leading line break; an empty one is used as is.
            String dialogTitle = !title.isEmpty() ? "\n" + title : title;
            final Dialog dialog = activity.createOptionsDialog();
            dialog.show();

            ((TextView) dialog.findViewById(ItemIds.pickerTitle)).setText(dialogTitle);
            final TextView cancel = (TextView) dialog.findViewById(ItemIds.pickerCancel);
            cancel.setText(getCancelLabel());
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.dismissDialog();
                }
            });

            RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ItemIds.pickerOptions);
            RadioButton btnRemove = AppUtils.createRadioButton(activity);
            btnRemove.setText(getRemoveLabel());
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the row and lowers pendingCount before checking whether any
                    // treatment rows are left.
                    removeFieldAndRefresh(cell.getField().name);
                    Iterator<Map.Entry<String, View>> iterator = fieldViews.entrySet().iterator();

                    boolean treatmentFieldsExist;
                    // Stops at the first remaining FormElement flagged JalriRaOptionIsTreatment;
                    // treatmentFieldsExist ends false only when the scan finds none.
                    while (true) {
                        if (!iterator.hasNext()) {
                            treatmentFieldsExist = false;
                            break;
                        }
                        final Map.Entry<String, View> entry = iterator.next();
                        if (entry.getValue() instanceof FormElement
                                && ((FormElement) entry.getValue()).getField().params.contains("JalriRaOptionIsTreatment")) {
                            treatmentFieldsExist = true;
                            break;
                        }
                    }
                    // Restores the placeholder after the treatment link's field, preferring the
                    // screen's own empty_treatment_history field over the cached copy; if neither
                    // exists, nothing is inserted.
                    if (!treatmentFieldsExist && pendingCount < 1) {
                        FormField field = null;
                        for (FormField formField : screenData.fields) {
                            if (formField.name.equals("empty_treatment_history")) {
                                field = formField;
                                break;
                            }
                        }
                        if (field != null) {
                            insertField(field, treatmentLink.getField());
                        } else if (emptyHistoryField != null) {
                            insertField(emptyHistoryField, treatmentLink.getField());
                        }
                    }
                    if (treatmentIds != null) {
                        try {
                            String lastKey = "";
                            final Iterator<String> keys = cell.getField().action.data.keys();
                            // Takes the first key ending in '1', the same key addTreatmentField
                            // reads the title from, and drops its value from treatmentIds. A
                            // JSONException leaves the list as it was.
                            while (keys.hasNext() && lastKey.isEmpty()) {
                                final String next = keys.next();
                                if (!next.isEmpty() && next.charAt(next.length() - 1) == '1') {
                                    lastKey = next;
                                }
                            }
                            String treatmentId = cell.getField().action.data.getString(lastKey);
                            if (treatmentIds.contains(treatmentId)) {
                                treatmentIds.remove(treatmentId);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    activity.dismissDialog();
                }
            });
            radioGroup.addView(btnRemove);
            RadioButton btnEdit = AppUtils.createRadioButton(activity);
            btnEdit.setText(getEditLabel());
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembered so the next addTreatmentField call replaces this row.
                    // onActivityEvent clears it when a pending row is applied or the modal is
                    // dismissed.
                    selectedField = cell.getField();
                    try {
                        if (selectedField != null) {
                            // The row's stored treatment data becomes the new TreatmentScreen's
                            // savedParams.
                            final HashMap hashMap = (HashMap) JsonConverter.unwrapJson(cell.getField().action.data);
                            final Screen editScreen = SdkTracker.screenManager.findScreen(treatmentLink.getField().action.value);
                            if (editScreen == null) {
                                return;
                            }
                            // Progress -1 and this fragment as modal delegate are set on the found
                            // Screen before it is wrapped and shown.
                            editScreen.progress = -1;
                            editScreen.modalDelegate = owner;
                            final TreatmentScreen treatmentScreen = new TreatmentScreen();
                            treatmentScreen.savedParams = hashMap;
                            treatmentScreen.screenData = editScreen;
                            navigator.showModal(treatmentScreen, null);
                        }
                    } catch (JSONException e) {
                    }
                    activity.dismissDialog();
                }
            });
            radioGroup.addView(btnEdit);
        }
    }

    /**
     * Inserts only when both keys are present and the added field is non-null; the "after" value
     * may itself be null and is passed to insertField unchanged. Only a YesNoOptionCell view gets
     * the tap handler that opens the options dialog.
     */
    private void applyPendingFields(final HashMap<String, FormField> hashMap) {
        if (hashMap.containsKey("add") && hashMap.containsKey("after")) {
            final FormField add = hashMap.get("add");
            if (add != null) {
                insertField(add, hashMap.get("after"));
                if (fieldViews.get(add.name) instanceof YesNoOptionCell) {
                    final YesNoOptionCell yesNoOptionCell = (YesNoOptionCell) fieldViews.get(add.name);
                    yesNoOptionCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            showOptionsDialog(yesNoOptionCell);
                        }
                    });
                }
            }
        }
    }

    /**
     * Every removal made through here counts against pendingCount; calling removeField directly
     * would leave the count unchanged.
     */
    private void removeFieldAndRefresh(final String s) {
        --this.pendingCount;
        removeField(s);
    }

    @Override
    public void onActivityEvent(final ActivityType type, final HashMap<ActivityExtra, Object> hashMap) {
        super.onActivityEvent(type, hashMap);
        // The queued row is inserted on any event, after the base class has handled it. The queue
        // is emptied so a later event does not insert it again. Clearing selectedField makes the
        // next addition go back to the placeholder or treatment-link anchor.
        if (this.pendingFields != null && !this.pendingFields.isEmpty()) {
            this.applyPendingFields(this.pendingFields);
            this.pendingFields.clear();
            if (this.selectedField != null) {
                this.selectedField = null;
            }
        }
        // An edit screen closed without saving leaves no row to replace for the next added one.
        if (type == ActivityType.MODAL_DISMISSED) {
            this.selectedField = null;
        }
    }

    /**
     * Builds a treatment row from a map of String keys to String values and queues it after hiding
     * the keyboard; nothing is inserted until applyPendingFields runs.
     */
    public void addTreatmentField(final HashMap hashMap) {
        AppUtils.hideKeyboard(this.activity);
        String subtitle = "";
        String status = "";
        String title = "";
        String detail = "";
        String extra = "";
        // The last character of each key tells which part of the treatment it holds.
        for (final String key : (Set<String>) hashMap.keySet()) {
            final char lastChar = key.charAt(key.length() - 1);
            final String value = (String) hashMap.get(key);
            switch (lastChar) {
                case '1':
                    title = value;
                    continue;
                case '2':
                    detail = value;
                    continue;
                case '3':
                    extra = value;
                    continue;
                case '5':
                    status = value;
                    continue;
                default:
                    continue;
            }
        }
        // Only the exact string YES counts as active; anything else, including a missing status
        // left empty, flags the row JalriRaOptionIsInactive.
        final boolean isActive = status.equals("YES");
        final ArrayList<String> list = new ArrayList<String>();
        if (!isActive) {
            list.add("JalriRaOptionIsInactive");
        }
        // The anchor defaults to the treatment link. The placeholder case keeps it, and the edit
        // case may move it to the row above the edited one.
        FormField field = this.treatmentLink.getField();
        boolean isLast = false;
        // First treatment after an empty list: the placeholder is cached for reuse and removed,
        // and the new row is flagged JalriRaOptionIsLast.
        if (this.fieldViews.containsKey("empty_treatment_history")) {
            if (this.emptyHistoryField == null) {
                this.emptyHistoryField = FormField.getFieldByName(this.screenData.fields, "empty_treatment_history");
            }
            this.removeField("empty_treatment_history");
            isLast = true;
        } else if (this.selectedField != null && this.selectedField.view != null) {
            final ViewParent parent = this.selectedField.view.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                final LinearLayout linearLayout = (LinearLayout) parent;
                final int previousIndex = linearLayout.indexOfChild(this.selectedField.view) - 1;
                // A row above the edited one, including the first child, serves as the anchor.
                if (previousIndex >= 0) {
                    final View child = linearLayout.getChildAt(previousIndex);
                    if (child instanceof FormElement) {
                        field = ((FormElement) child).getField();
                    }
                    isLast = this.selectedField.params.contains("JalriRaOptionIsLast");
                    this.removeFieldAndRefresh(this.selectedField.name);
                    this.selectedField = null;
                }
            }
        }
        if (isLast) {
            list.add("JalriRaOptionIsLast");
        }
        list.add("JalriRaOptionIsTreatment");
        // Subtitle example: detail "Daily" and extra "Topical" give "Daily, topical". Extra alone
        // is kept without lowercasing, and detail alone stands as is.
        if (detail != null && !detail.isEmpty()) {
            subtitle = detail;
        }
        if (extra != null && !extra.isEmpty()) {
            if (!subtitle.isEmpty()) {
                subtitle = subtitle + ", " + extra.toLowerCase(Locale.ENGLISH);
            }
            else {
                subtitle = extra;
            }
        }
        final FormField formField = new FormField();
        formField.params = list;
        // Joins the four parts with dashes; title A, detail B, extra C and status YES give
        // A-B-C-YES, so identical treatments share a name.
        formField.name = title + "-" + detail + "-" + extra + "-" + status;
        formField.title = title;
        formField.text = subtitle;
        formField.type = "cellWithSubtitle";
        final Action action = new Action();
        try {
            // The whole input map is stored as the action data so Edit can unwrap it and Remove
            // can find its id. A conversion failure is ignored and the row is still queued.
            action.data = (JSONObject) JsonConverter.wrapJson(hashMap);
        }
        catch (JSONException ex) {}
        formField.action = action;
        final List<FieldOption> options = new ArrayList<FieldOption>();
        final String[] array = { "Y", "N" };
        // Two options, Y and N. Y is selected for an active treatment and N otherwise, so status
        // YES selects Y.
        for (int i = 0; i < 2; i++) {
            final String optionValue = array[i];
            final boolean selected = isActive && optionValue.equals("Y") || !isActive && optionValue.equals("N");
            final FieldOption fieldOption = new FieldOption();
            fieldOption.name = optionValue;
            fieldOption.text = optionValue;
            fieldOption.value = optionValue;
            fieldOption.selected = selected;
            options.add(fieldOption);
        }
        formField.options = options;
        (this.pendingFields = new HashMap<String, FormField>()).put("add", formField);
        this.pendingFields.put("after", field);
        // Counted as soon as it is queued. The fresh map created above replaces any queue not yet
        // applied, so only the latest row stays pending.
        ++this.pendingCount;
    }

    @Override
    public void bindScreen(final Screen screen) {
        this.owner = this;
        super.bindScreen(screen);
        final FormField fieldByName = FormField.getFieldByName(screen.fields, "add_treatment_link");
        // treatmentLink keeps its previous value when the link field is missing or its view is not
        // a FormFieldView.
        if (fieldByName != null && fieldByName.view instanceof FormFieldView) {
            this.treatmentLink = (FormFieldView) fieldByName.view;
        }
        // Rebuilds saved treatment rows. Each JSONObject value whose first key contains _TREAT. is
        // converted back to a map, queued, and inserted at once rather than waiting for an
        // activity event.
        final HashMap<String, Object> hashMap = this.savedState;
        if (hashMap != null) {
            final Iterator<String> iterator = hashMap.keySet().iterator();
            while (iterator.hasNext()) {
                final Object value = hashMap.get(iterator.next());
                if (!(value instanceof JSONObject)) {
                    continue;
                }
                final JSONObject jsonObject = (JSONObject) value;
                final String s = jsonObject.keys().next();
                if (s == null || !s.contains("_TREAT.")) {
                    continue;
                }
                try {
                    this.addTreatmentField(JsonConverter.toMap(jsonObject));
                    if (this.pendingFields == null || this.pendingFields.isEmpty()) {
                        continue;
                    }
                    this.applyPendingFields(this.pendingFields);
                    this.pendingFields.clear();
                }
                catch (JSONException ex) {}
            }
        }
        this.screenData.delegate = this;
    }

    /**
     * Drops every parameter whose name matches a field of the DermAddTreatment screen, then lets
     * the base class build the request. If that screen or its field list is absent, nothing is
     * removed.
     */
    @Override
    public FormParams buildRequestParams() {
        final Screen addTreatmentScreen = SdkTracker.screenManager.getScreen("DermAddTreatment");
        if (addTreatmentScreen != null) {
            final List<FormField> fields = addTreatmentScreen.fields;
            if (fields != null) {
                for (final FormField formField : fields) {
                    if (formParams.params.containsKey(formField.name)) {
                        formParams.params.remove(formField.name);
                    }
                }
            }
        }
        return super.buildRequestParams();
    }

    public String getCancelLabel() {
        return this.activity.getString(android.R.string.cancel);
    }

    public String getEditLabel() {
        return SdkTracker.appTheme.localize("Edit Treatment");
    }

    public String getRemoveLabel() {
        return SdkTracker.appTheme.localize("Remove Treatment");
    }
}
