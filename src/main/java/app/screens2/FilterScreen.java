/*
 * Drives a modal filter screen whose rows come from the filter_data array in the screen's data and
 * whose form fields include switches plus save and reset buttons. bindScreen restores earlier
 * choices from selected_filters into a shared map, adjusts heading padding, syncs switches to that
 * map and wires the buttons, while buildRows hands list values of the map to each row model.
 * Saving rebuilds the map from field values, merges in the titles picked in each row, passes it to
 * the modal delegate when that is a ResultListener, and goes back; reset asks for confirmation and
 * passes null instead. prepareRequest sends the picked option values, and syncFilterRows mirrors
 * one selector's text across rows sharing a field.
 */
package app.screens2;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SwitchFieldView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.FormElement;
import app.ui.ResultListener;
import app.ui.JsonConverter;
import app.ui.rows.FilterHeaderRow;
import app.message.FilterModel;
import app.message.CellModel;

public final class FilterScreen extends  ResultListScreen {

    /**
     * Captures the screen itself so the anonymous listeners below can pass it to onResult, where
     * this would mean the listener.
     */
    private final FilterScreen self = this;
    /**
     * Maps a field or filter name to either a String, such as a switch's "Y", or an ArrayList of
     * picked titles; bindScreen may replace the whole map, applyFilters clears and refills it, and
     * buildRows gives its lists to row models by reference.
     */
    private HashMap<String,Object> selectedFilters = new HashMap<>();

    /**
     * True only while syncFilterRows is simulating clicks, so any click it triggers that calls
     * back into it returns at once instead of recursing.
     */
    private boolean applyingFilters = false;

    // Action handling
    private void confirmReset() {
        ArrayList<FormField> fields = new ArrayList<>();
        FormField field1 = new FormField();
        field1.title = SdkTracker.appTheme.localize("Reset");
        field1.color = screenData.barColor;
        // An empty or "white" bar colour falls back to purple for the Reset button, so "white"
        // becomes "purple" while "blue" is kept.
        if (field1.color.isEmpty() || field1.color.equals("white")) field1.color = "purple";
        field1.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                activity.dismissAlert(true, new MainActivity2.Callback() {
                    @Override
                    public void onDone() {
                        // The delegate gets null rather than the map, which is how a reset differs
                        // from applyFilters; the screen is popped whether or not a delegate
                        // listens.
                        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ResultListener) {
                            collectSelectedFilters();
                            ((ResultListener) screenData.modalDelegate).onResult(self, null);
                        }
                        activity.onBackPressed();
                    }
                });
            }
        };
        fields.add(field1);
        // Shows the confirmation with Reset as the only extra button beside the platform Cancel
        // label; nothing happens until Reset is tapped.
        activity.showDialog(SdkTracker.appTheme.localize("Are you sure?"), null, null, activity.getResources().getString(android.R.string.cancel), fields,false,null);
    }

    // Collect field values and hand them to the modal delegate
    private void applyFilters() {
        // Starts from an empty map so choices from earlier passes or restored JSON don't linger.
        selectedFilters.clear();
        for (String key : fieldViews.keySet()) {
            if (fieldViews.get(key) instanceof FormElement) {
                Object fieldValue = ((FormElement) fieldViews.get(key)).getFieldValue();
                // Skip switch if off
                if (fieldValue != null && fieldValue instanceof String && !fieldValue.equals("N")) {
                    // Non-String values are ignored too, so only text other than "N", such as "Y",
                    // is stored under the field's key.
                    selectedFilters.put(key, fieldValue);
                }
            }
        }
        // Row selections are merged in only when a ResultListener delegate exists; either way the
        // screen is then popped.
        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ResultListener) {
            collectSelectedFilters();
            ((ResultListener) screenData.modalDelegate).onResult(self, selectedFilters);
        }
        activity.onBackPressed();
    }

    // Add selected filter values
    private void collectSelectedFilters() {
        // Merges the titles picked in each filter row into selectedFilters under the row's
        // filter_name, skipping rows without rawData, a name or an options array.
        for (CellModel row : rows) {
            if (row.rawData != null) {
                String filterName = row.rawData.optString("filter_name");
                if (filterName.isEmpty()) continue;
                JSONArray options = row.rawData.optJSONArray("filter_options");
                if (options == null) continue;
                Pair<ArrayList<String>, Integer> selected = FilterHeaderRow.collectSelected(options, "title");
                ArrayList<String> selectedFilter = selected.first;
                if (selectedFilter.size() > 0) {
                    // Values of any other type already under the name are left unchanged.
                    if (selectedFilters.containsKey(filterName)) {
                        Object prevFilter = selectedFilters.get(filterName);
                        // A single String already under the name becomes the first item of a new
                        // list, so "red" plus picks [blue, green] gives [red, blue, green].
                        if (prevFilter instanceof String) {
                            ArrayList<String> combinedFilter = new ArrayList<>();
                            combinedFilter.add((String)prevFilter);
                            combinedFilter.addAll(selectedFilter);
                            selectedFilters.put(filterName, combinedFilter);
                        }
                        else  if (prevFilter instanceof ArrayList) {
                            // An existing list is extended in place, so a row model holding that
                            // same list sees the added titles too.
                            ArrayList<String> combinedFilter = (ArrayList<String>)prevFilter;
                            for (String item : selectedFilter) {
                                combinedFilter.add(item);
                            }
                            selectedFilters.put(filterName, combinedFilter);
                        }
                    }
                    else selectedFilters.put(filterName, selectedFilter);
                }
            }
        }
    }

    // Load data and build rows
    @Override
    public JSONArray getListData() {
        // Returns the filter_data array of the screen_data object, or null when screen_data is
        // missing, isn't a JSONObject, or lacks that array.
        Object data = screenData.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            return ((JSONObject) data).optJSONArray("filter_data");
        }
        return null;
    }

    @Override
    public void buildRows() {
        // Rows from the base class are cleared below and rebuilt from listData; with no listData
        // they stay as the base built them.
        super.buildRows();
        if (listData == null) return;

        rows.clear();
        for (int i = 0; i < listData.length(); i++) {
            // Entries that aren't JSON objects are skipped, so there can be fewer rows than
            // listData.length().
            JSONObject ji = listData.optJSONObject(i);
            if (ji != null) {
                FilterModel rowModel = new FilterModel("test","test",ji, this);
                rowModel.headerTitle = ji.optString("filter_header");

                // Load filters that may have been set in previous use
                String filterName = ji.optString("filter_name");
                if (!filterName.isEmpty()) {
                    // Only list values are restored onto the row; a String such as "Y" under the
                    // same name is ignored here.
                    Object selectedFilter = selectedFilters.get(filterName);
                    if (selectedFilter instanceof ArrayList) rowModel.selectedFilter = (ArrayList<String>) selectedFilter;
                }

                rows.add(rowModel);
            }
        }
    }

    // Bind screen data: restores selected filters, adjusts headings and wires the buttons.
    @Override
    public void bindScreen(Screen formData) {
        // Read previously selected filters and remove them from the screen data.
        Object data = formData.data.get("screen_data");
        // Inside this block the local screenData is the JSON object, shadowing the screen field of
        // the same name.
        if (data != null && data instanceof JSONObject) {
            JSONObject screenData = (JSONObject) data;
            JSONObject currentFilters = screenData.optJSONObject("selected_filters");
            if (currentFilters != null) {
                try {
                    // If conversion throws, the previous map is kept; the key is removed either
                    // way, so a later bind of the same Screen won't reload it.
                    selectedFilters = JsonConverter.toMap(currentFilters);
                } catch (Exception ignored) {}
                screenData.remove("selected_filters");
            }
        }

        // Padding is changed before super.bindScreen so the base binding sees the new values; null
        // fields are skipped.
        for (int fi = 0; fi < formData.fields.size(); fi++) {
            FormField field = formData.fields.get(fi);
            if (field == null) continue;
            // Beautify fields
            if (field.name.equals("featuresHeading")) field.padding.top = 10;
            else if (field.name.equals("filterByHeading")) {
                field.padding.top = 11;
                field.padding.bottom = -16;
            }
        }

        super.bindScreen(formData);

        // Make sure switches are in sync with selected filters
        for (String key : fieldViews.keySet()) {
            View fieldView = fieldViews.get(key);
            if (fieldView instanceof SwitchFieldView) {
                SwitchFieldView switchView = (SwitchFieldView) fieldView;
                Object selectedValue = selectedFilters.get(key);
                // A switch is checked only when its key maps to the String "Y"; a missing key, "N"
                // or a list value leaves it unchecked.
                if (selectedValue != null && selectedValue instanceof String && selectedValue.equals("Y")) switchView.setChecked(true);
                else switchView.setChecked(false);
            }
        }

        // Add action listeners
        View saveButton = fieldViews.get("saveButton");
        // Save runs applyFilters; the listener is set on the field object, replacing any it had.
        if (saveButton != null && saveButton instanceof FormElement) {
            FormElement saveFE = (FormElement)saveButton;
            saveFE.getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    applyFilters();
                }
            };

            android.view.ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            if (params != null && params instanceof  ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
                // Pulls the save button up and adds space below it, scaled by the base font size:
                // with a baseFontSize of 2 the top margin drops by 65 and the bottom grows by 7.
                marginParams.topMargin -= Math.round(SdkTracker.baseFontSize * 32.5f);
                marginParams.bottomMargin += Math.round(SdkTracker.baseFontSize * 3.5f);
            }
        }

        View resetButton = fieldViews.get("resetButton");
        if (resetButton != null && resetButton instanceof FormElement) {
            FormElement resetFE = (FormElement)resetButton;
            resetFE.getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    // Reset only opens the confirmation dialog; the delegate hears of it once
                    // Reset is tapped there.
                    confirmReset();
                }
            };
        }
    }

    // Collect selected rows options and add them to form params
    @Override
    public void prepareRequest(FormParams params) {
        super.prepareRequest(params);
        // Gathers the value, not the title, of every picked option across all rows into one flat
        // list, which is put even when empty.
        ArrayList<String> options = new ArrayList<>();
        for (CellModel row : rows) {
            // Add selected filter values
            if (row.rawData != null) {
                JSONArray filterOptions = row.rawData.optJSONArray("filter_options");
                if (filterOptions == null) continue;
                options.addAll((Collection) FilterHeaderRow.collectSelected(filterOptions, "value").first);
            }
        }
        params.params.put("filter_options", options);
    }

    // Keeps filter rows sharing a field in sync with the given selector
    public void syncFilterRows(String fieldName, TextView selector) {
        // Does nothing when there are no filter rows, a sync is already running, the field name is
        // empty or there is no selector.
        if (filterRows.size() <= 0 || applyingFilters || fieldName.isEmpty() || selector == null)  return;
        applyingFilters = true;

        // Cycle through filters and determine which need to be updated
        for (FilterModel filterModel : filterRows) {
            FilterHeaderRow rowView = filterModel.filterRowView;
            if (rowView != null) {
                if (rowView.cellViews.containsKey(fieldName)) {
                    // Act if the result is changed
                    TextView resultView = filterModel.filterRowView.titleView;
                    // A row whose title already matches the selector's text is left alone;
                    // otherwise callOnClick runs its cell's click listener at once, so a row
                    // titled "Any" gets clicked when the selector reads "Red".
                    if (resultView != null && !resultView.getText().toString().equals(selector.getText().toString())) {
                        filterModel.filterRowView.cellViews.get(fieldName).callOnClick();
                    }
                }
            }
        }
        // Cleared only after every row is handled, so nested calls during the loop are ignored.
        applyingFilters = false;
    }
}
