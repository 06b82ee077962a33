/*
 * Filters, searches and ranks the provider list held in listData, then rebuilds the rows.
 * refreshProviderList is the single pipeline. It reloads getListData and drops providers whose
 * "searchable_term" lacks the search text. When filters are set, it removes not-accepting
 * providers and scores the rest against selectedFilters. orderByRank then orders them by score,
 * and the result is written back into listData. It runs on every search text change, on results
 * from the "ConsultationBhNewProviderFilter" screen, and once at bind, either directly or through
 * applyPreselectedFilters. selectedFilters is shared with updateFilterSummary, which turns it into
 * a clickable summary line.
 */
package app.screens2;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.ColorRes;
import app.res.ViewIds;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.JsonConverter;
import app.ui.ResultListener;
import app.ui.TypefaceSpan;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderSearchScreen extends ProviderListScreen implements ResultListener {

    /**
     * Moves each psychiatrist from its place to the end of a copy while walking the original list,
     * so their relative order is kept: [A, P1, B, P2] becomes [A, B, P1, P2]. Only a Boolean true
     * in "is_psychiatrist" counts.
     */
    private List<ProviderItem> movePsychiatristsLast(final List<ProviderItem> items) {
        List<ProviderItem> sorted = new ArrayList<>(items);

        for (ProviderItem providerItem : items) {
            final Object val = getFilterValue(providerItem.getProvider(), "is_psychiatrist");
            if (val instanceof Boolean && ((Boolean) val)) {
                sorted.remove(providerItem);
                sorted.add(providerItem);
            }
        }
        return sorted;
    }

    /**
     * Same stable move-to-end as movePsychiatristsLast, keyed on a Boolean true in
     * "not_accepting_new_patients".
     */
    private ArrayList<ProviderItem> moveNotAcceptingLast(final List<ProviderItem> items) {
        ArrayList<ProviderItem> sorted = new ArrayList<>(items);

        for (ProviderItem providerItem : items) {
            final Object val = getFilterValue(providerItem.getProvider(), "not_accepting_new_patients");
            if (val instanceof Boolean && ((Boolean) val)) {
                sorted.remove(providerItem);
                sorted.add(providerItem);
            }
        }
        return sorted;
    }

    /**
     * Groups providers by rank, shuffles each group, and concatenates the groups from the highest
     * rank down. For example, ranks A=2, B=1, C=2 give a shuffled {A, C} followed by {B}. Within
     * each group psychiatrists go last, and at the end not-accepting providers move to the very
     * end. The passed list is modified when rank-less items are removed.
     */
    private ArrayList<ProviderItem> orderByRank(final List<ProviderItem> items) {
        ArrayList<ProviderItem> list = new ArrayList<>();

        if (items == null || items.size() == 0)
            return list;

        // Move all items without rank
        List<ProviderItem> nonRanked = new ArrayList<>();
        // If no provider scores above 0, maxRank stays 0, no group is built and an empty list is
        // returned.
        int maxRank = 0;
        for (ProviderItem p : items) {
            if (!p.hasRank() || p.getRank() <= 0) {
                nonRanked.add(p);
            } else {
                if (p.getRank() > maxRank) {
                    maxRank = p.getRank();
                }
            }
        }
        if (nonRanked.size() > 0 && maxRank > 0) {
            for (int i = 0; i < nonRanked.size(); i++) {
                items.remove(nonRanked.remove(i));
            }
        }

        // Map all providers by their rank
        HashMap<Integer, List<ProviderItem>> rankMap = new HashMap<>();
        // Ranks run from 1 to maxRank, so providers with a rank of 0 or less never enter a group
        // and are left out of the result.
        int rank = 1;
        while (rank <= maxRank) {
            List<ProviderItem> s = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getRank() == rank) {
                    s.add(items.get(i));
                }
            }
            if (s.size() > 0) {
                // The shuffle gives equal-rank providers a new random order on each refresh,
                // including each search keystroke.
                Collections.shuffle(s);
                rankMap.put(rank, movePsychiatristsLast(s));
            }
            rank++;
        }

        // Add highest ranking providers first
        rank = maxRank;
        // Walks the ranks downward. Rank 0 never has a group, so the last pass adds nothing.
        while (rank >= 0) {
            List<ProviderItem> scndList = rankMap.get(rank);
            if (scndList != null && scndList.size() > 0) {
                list.addAll(scndList);
            }
            rank--;
        }

        // Move the non-accepting patients last
        return moveNotAcceptingLast(list);
    }

    /**
     * Pairs a provider's JSON with a match score that starts at 0 and grows through incrementRank.
     */
    private class ProviderItem {
        JSONObject provider;
        int rank = 0;

        ProviderItem(JSONObject provider) {
            this.provider = provider;
        }

        JSONObject getProvider() {
            return provider;
        }

        int getRank() {
            return rank;
        }

        boolean hasRank() {
            return rank > -1;
        }

        void incrementRank() {
            rank++;
        }
    }

    private TextView emptyView;
    private TextView summaryView;

    private EditText searchInput;
    /**
     * Maps each filter key either to an ArrayList of String choices or to a single value such as
     * "Y". It is replaced as a whole by applyPreselectedFilters and by onResult.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * The "filter_providers_link" field. Its action data holds the current filters under
     * "selected_filters", or null when none are set, and a tap on the summary view performs this
     * action.
     */
    private FormField selectedField;
    /**
     * The "filter_display_data" from screen_data. For each filter key it may hold "text",
     * "singular" and "plural" labels used by the summary.
     */
    private JSONObject filterDisplayData;

    /**
     * Reads cell_data.filterable_hash[key] and returns null when any level along that path is
     * missing.
     */
    private Object getFilterValue(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        JSONObject cellData = obj.optJSONObject("cell_data");
        if (cellData == null) {
            return null;
        }
        JSONObject filterableHash = cellData.optJSONObject("filterable_hash");
        if (filterableHash == null) {
            return null;
        }

        final Object val = filterableHash.opt(key);
        if (val == null) {
            return null;
        }

        return val;
    }

    /**
     * Reads cell_data.searchable_term and returns null when cell_data or the term is missing.
     */
    private Object getSearchableTerm(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        JSONObject cellData = obj.optJSONObject("cell_data");
        if (cellData == null) {
            return null;
        }

        final Object val = cellData.opt("searchable_term");
        if (val == null) {
            return null;
        }

        return val;
    }

    /**
     * Converts "preselected_filters_dict" into selectedFilters. Non-empty arrays become ArrayLists
     * of strings, empty arrays are dropped, and other values are kept as they are. It then updates
     * the link field and the summary and refreshes the list, the same steps onResult takes.
     */
    private void applyPreselectedFilters(final JSONObject jsonData) {
        if (jsonData == null) {
            return;
        }
        final JSONObject preselectedFilters = jsonData.optJSONObject("preselected_filters_dict") != null ? jsonData.optJSONObject("preselected_filters_dict") : new JSONObject();
        final HashMap<String, Object> map = new HashMap<>();

        // Move data into the map
        for (Iterator<String> keys = preselectedFilters.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // A JSONException on one key is logged and only that key is left out; the other keys
            // still load.
            try {
                Object val = preselectedFilters.get(key);

                if (val instanceof JSONArray) {
                    final JSONArray arr = (JSONArray) val;
                    if (arr.length() > 0) {
                        final ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(arr.getString(i));
                        }
                        map.put(key, list);
                    }
                } else {
                    map.put(key, val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Removing through the iterator empties the dict as it is read.
            keys.remove();
        }

        // Remove the data from jsonData
        jsonData.remove("preselected_filters_dict");

        // Set data
        selectedFilters = map;

        // Without the filter link field only the list refresh below runs; the summary is not
        // updated.
        if (selectedField != null && selectedField.action != null) {
            if (!map.isEmpty()) {
                try {
                    // Set the filters value
                    selectedField.action.data = new JSONObject();
                    selectedField.action.data.put("selected_filters", JsonConverter.wrapJson(map));
                } catch (Exception e) {
                }
            } else {
                selectedField.action.data = null;
            }

            // Apply the changes
            updateFilterSummary();
        }

        refreshProviderList();
    }

    /**
     * Reloads listData from getListData first. A null result leaves the rows and the empty view
     * untouched.
     */
    private void refreshProviderList() {
        listData = getListData();
        if (listData == null) {
            return;
        }

        // Create a ProviderItem list
        List<ProviderItem> providerList = new ArrayList<>();
        for (int i = 0; i < listData.length(); i++) {
            final JSONObject obj = listData.optJSONObject(i);
            if (obj != null) {
                providerList.add(new ProviderItem(obj));
            }
        }

        // Remove any providers not containing searched text
        final ArrayList<ProviderItem> tmpList = new ArrayList<>();
        // Uses a case-insensitive substring match, so "smi" keeps "Dr. Smith". Providers without a
        // searchable term are kept whatever the search text.
        if (searchInput != null && !searchInput.getText().toString().isEmpty()) {
            for (int i = 0; i < providerList.size(); i++) {
                final Object searchTerm = getSearchableTerm(providerList.get(i).getProvider());
                if (searchTerm != null) {
                    if (!searchTerm.toString().toLowerCase().contains(searchInput.getText().toString().toLowerCase())) {
                        tmpList.add(providerList.get(i));
                    }
                }
            }
            if (tmpList.size() > 0) {
                for (ProviderItem p : tmpList) {
                    providerList.remove(p);
                }
            }
        }

        // Apply filters
        if (selectedFilters.size() > 0 && providerList.size() > 0) {
            // Remove all not accepting patients
            providerList = removeNotAccepting(providerList);

            // Each remaining provider gains one rank per filter key it matches. With {"languages":
            // ["Spanish", "French"], "telehealth": "Y"}, a French-speaking provider with
            // telehealth true reaches rank 2, a Spanish-only one without it reaches 1, and one
            // matching neither stays at 0 and is dropped by orderByRank.
            for (String key : selectedFilters.keySet()) {
                Object filterVal = selectedFilters.get(key);
                if (filterVal != null) {
                    if (filterVal instanceof ArrayList) {
                        // Filter val is an array
                        final List<JSONObject> selectedProviders = new ArrayList<>();
                        for (String filterStr : (ArrayList<String>) filterVal) {
                            for (int i = 0; i < providerList.size(); i++) {
                                JSONObject provider = providerList.get(i).getProvider();
                                final Object provVal = getFilterValue(provider, key);
                                if (provVal != null) {
                                    if (provVal instanceof String) {
                                        // Provider value is a String
                                        if (provVal.toString().toLowerCase().contains(filterStr.toLowerCase())) {
                                            if (!selectedProviders.contains(provider)) {
                                                selectedProviders.add(provider);
                                                providerList.get(i).incrementRank();
                                            }
                                        }
                                    } else if (provVal instanceof JSONArray) {
                                        final JSONArray provArr = (JSONArray) provVal;
                                        for (int k = 0; k < provArr.length(); k++) {
                                            final Object obj = provArr.opt(k);
                                            // Provider value is a JSONArray
                                            if (obj != null) {
                                                // Array provider values need a whole element that
                                                // matches case-insensitively; the break stops at the
                                                // first match.
                                                if (obj.toString().equalsIgnoreCase(filterStr)) {
                                                    if (!selectedProviders.contains(provider)) {
                                                        selectedProviders.add(provider);
                                                        providerList.get(i).incrementRank();
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (filterVal instanceof String) {
                        String filterString = (String) filterVal;
                        // A single-value filter counts only when it is exactly "Y", and only
                        // against a Boolean true on the provider; any other string has no effect.
                        if (filterString.equals("Y")) {
                            for (int i = 0; i < providerList.size(); i++) {
                                JSONObject provider = providerList.get(i).getProvider();
                                final Object provVal = getFilterValue(provider, key);
                                if (provVal != null) {
                                    if (provVal instanceof Boolean && ((Boolean) provVal)) {
                                        providerList.get(i).incrementRank();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (selectedFilters.size() == 0 && providerList.size() > 0) {
            // With no filters every provider gets rank 1. All of them are kept, and orderByRank
            // only shuffles them and moves psychiatrists and not-accepting providers last.
            for (ProviderItem p : providerList) {
                p.incrementRank();
            }
        }

        // Order the remaining providers by rank
        listData = new JSONArray();
        providerList = orderByRank(providerList);

        // An empty result shows the message view and leaves listData as an empty array.
        if (providerList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            for (ProviderItem r : providerList) {
                listData.put(r.getProvider());
            }
            emptyView.setVisibility(View.GONE);
        }

        buildRows();
        renderRowsSimple();
    }

    /**
     * Returns a filtered copy and leaves the passed list as it is.
     */
    private ArrayList<ProviderItem> removeNotAccepting(final List<ProviderItem> providerList) {
        ArrayList<ProviderItem> list = new ArrayList<>(providerList);
        for (ProviderItem providerItem : providerList) {
            final Object val = getFilterValue(providerItem.getProvider(), "not_accepting_new_patients");
            if (val instanceof Boolean && ((Boolean) val)) {
                list.remove(providerItem);
            }
        }
        return list;
    }

    /**
     * Builds a bold "Filters: " label followed by a light summary, all in the highlight colour.
     * Keys are sorted so the text order stays stable. A key with display data shows its "text" for
     * a "Y" value, or for a list its count and singular or plural label, such as "2 languages". A
     * key without display data lists each chosen value in lower case.
     */
    private void updateFilterSummary() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String filterStr = SdkTracker.appTheme.localize("Filters: ");
        sb.append(filterStr);
        sb.setSpan(new TypefaceSpan(FontFactory.fontRegular().inBold().getTypeface()), 0, filterStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final List<String> keys = new ArrayList<>(selectedFilters.keySet());
        Collections.sort(keys);

        String summaryString = "";
        for (final String key : keys) {
            if (filterDisplayData != null && filterDisplayData.optJSONObject(key) != null) {
                final Object val = selectedFilters.get(key);
                final String itemName = filterDisplayData.optJSONObject(key).optString("text");
                final String itemSingular = filterDisplayData.optJSONObject(key).optString("singular");
                final String itemPlural = filterDisplayData.optJSONObject(key).optString("plural");

                if (!itemName.isEmpty() && (val instanceof String) && ((String) val).equals("Y")) {
                    if (!summaryString.isEmpty()) {
                        summaryString += ", ";
                    }
                    summaryString += itemName;
                } else if (!(itemSingular.isEmpty() || itemPlural.isEmpty()) && selectedFilters.get(key) != null && (selectedFilters.get(key) instanceof ArrayList)) {
                    if (!summaryString.isEmpty()) {
                        summaryString += ", ";
                    }
                    ArrayList filterArr = (ArrayList) selectedFilters.get(key);
                    summaryString += filterArr.size() + " ";
                    if (filterArr.size() == 1) {
                        summaryString += itemSingular;
                    } else {
                        summaryString += itemPlural;
                    }
                }
            } else {
                if (selectedFilters.get(key) != null && (selectedFilters.get(key) instanceof ArrayList)) {
                    for (final String itemName : (ArrayList<String>) selectedFilters.get(key)) {
                        if (itemName == null) {
                            continue;
                        }
                        if (!summaryString.isEmpty()) {
                            summaryString += ", ";
                        }
                        summaryString += itemName.toLowerCase();
                    }
                }
            }
        }

        // When nothing produces summary text, the view is cleared, label included.
        if (summaryString.isEmpty()) {
            summaryView.setText("");
        } else {
            sb.append(summaryString);
            // The light span covers only the appended summary. With a 9-character label and "2
            // languages" (11 characters), it spans 9 to 20, and the colour span covers 0 to 20.
            sb.setSpan(new TypefaceSpan(FontFactory.fontRegular().inLight().getTypeface()), sb.length() - summaryString.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getHighlightColor()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            summaryView.setText(sb);
        }
    }

    /**
     * The colour of highlighted text (the summary of the chosen filters).
     */
    private int getHighlightColor() {
        return activity.getResources().getColor(ColorRes.highlight_text);
    }

    /**
     * Only results from "ConsultationBhNewProviderFilter" are applied, and a null map clears every
     * filter. The map is used as is, so refreshProviderList recognizes its values only when they
     * are ArrayLists of strings or the string "Y".
     */
    @Override
    public void onResult(BaseScreen ctr, HashMap d) {
        if (ctr != null) {
            if (ctr.screenData.name.equals("ConsultationBhNewProviderFilter")) {
                selectedFilters = (d == null) ? new HashMap<String, Object>() : d;

                if (selectedField != null && selectedField.action != null) {
                    if (d != null && !d.isEmpty()) {
                        try {
                            // Set the filters value
                            selectedField.action.data = new JSONObject();
                            selectedField.action.data.put("selected_filters", JsonConverter.wrapJson(d));
                        } catch (Exception e) {
                        }
                    } else {
                        selectedField.action.data = null;
                    }

                    // Apply the changes
                    updateFilterSummary();
                }

                refreshProviderList();
            }
        }
    }

    public void configureSearchField() {
        if (searchInput != null) {
            // Gives the keyboard a Done action instead of moving to the next field.
            searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    @Override
    public void bindScreen(Screen data) {
        super.bindScreen(data);

        // The link field's action data is reset at bind, so filters start empty unless preselected
        // ones are applied below.
        View view = fieldViews.get("filter_providers_link");
        if (view != null && (view instanceof FormElement)) {
            selectedField = ((FormElement) view).getField();
            if (selectedField != null && selectedField.action != null) {
                selectedField.action.data = null;
            }
        }

        view = fieldViews.get("search_field");
        if (view != null && (view instanceof FormFieldView)) {
            searchInput = ((FormFieldView) view).getEditText();
            if (searchInput != null) {
                // Every text change runs the whole refresh again, including the reshuffle of
                // providers with equal rank.
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        refreshProviderList();
                    }
                });
            }

            // Setup the search input field
            configureSearchField();
        }

        // The summary is built in code and placed just below the search field. When that view is
        // absent or not a child of the container, it goes at the top.
        summaryView = new TextView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = activity.getResources().getDimensionPixelSize(ViewIds.sideMargin);
        summaryView.setLayoutParams(params);
        FontStyle.setFont(summaryView, FontFactory.fontRegular());
        summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (selectedField != null && selectedField.action != null) {
                    performAction(selectedField.action, null);
                }
            }
        });

        int insertPos = -1;
        // The margins are multiples of the base font size, so the spacing around the search field
        // scales with the text.
        if(view != null) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin = Math.round(SdkTracker.baseFontSize * 6);
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin = Math.round(SdkTracker.baseFontSize * 5);
            insertPos = container.indexOfChild(view);
        }

        container.addView(summaryView, insertPos == -1 ? 0 : insertPos + 1);

        // Read once here; the same object is checked below for preselected filters.
        Object screenData = data.data.get("screen_data");
        if (screenData != null && (screenData instanceof JSONObject)) {
            filterDisplayData = ((JSONObject) screenData).optJSONObject("filter_display_data");
        }

        // The empty message is added at the end of the container and stays hidden until a refresh
        // finds no providers.
        emptyView = new TextView(activity);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = Math.round(SdkTracker.baseFontSize * 75f);
        emptyView.setLayoutParams(params2);
        emptyView.setTextColor(activity.getResources().getColor(ColorRes.emptyTextColor));
        FontStyle.setFont(emptyView, FontFactory.fontRegular());
        emptyView.setText(SdkTracker.appTheme.localize("No available providers found.\nTry changing your search term or filters."));
        emptyView.setVisibility(View.GONE);
        container.addView(emptyView);

        // With preselected filters, applyPreselectedFilters performs the refresh itself, and the
        // return keeps it from running a second time.
        Object obj = screenData;
        if (obj != null && (obj instanceof JSONObject)) {
            final JSONObject json = (JSONObject) obj;
            if (json.has("preselected_filters_dict")) {
                applyPreselectedFilters(json);
                return;
            }
        }

        refreshProviderList();
    }
}
