/*
 * Adds a "Current Location" entry to a searchable option field and fills that field from the
 * device position. Each filter pass rebuilds the inherited options list with that entry first,
 * followed by the search_data options whose text matches. Picking index 0 starts the permission
 * and location flow, and picking any other index sets the field text and selectedOption. When a
 * location arrives, a background thread reverse-geocodes it and posts the matching step to the
 * activity handler, which picks a country option by code or a state option by name. It then shows
 * the field text with a light italic localized suffix and, for a country field, also tries to fill
 * a state field. The suffix is stripped again before validation and in buildRequestParams, and
 * field values kept in savedState are put back as option text when a field is selected.
 */
package app.screens2;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.base.SearchOptionsScreen;
import app.res.DrawableIds;
import app.thread.ThreadFactory;
import app.util.DebugLog;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.SdkUtils;
import app.ui.TypefaceSpan;
import app.ui.util.ApiRequestLocationKt;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CurrentLocationSearchController extends SearchOptionsScreen {

    // region Reusable Actions

    private Runnable clearLocationAction = () -> clearCurrentLocationInput();
    /**
     * The cancel action leaves the spinner showing and only hides the close button.
     */
    private Runnable cancelLocationAction = () -> resetLocationInput();

    // endregion

    // region Helper Methods

    private void applyFieldPadding(View view) {
        if ((view instanceof FormFieldView) == false) return;
        final FormFieldView fieldView = (FormFieldView) view;
        // The left icon inset scales with the base font size, so a base size of 16 gives round(16
        // * 11.5) = 184.
        final int paddingLeft = Math.round(SdkTracker.baseFontSize * 11.5f);
        fieldView.tintLeftIcon(DrawableIds.leftIcon, paddingLeft, 0);
    }

    private void filterLocationOptions(String search, ArrayList<JSONObject> fieldOptions) {
        final String locationToken = " " + SdkTracker.appTheme.localize("current_location");
        // Stripping the suffix and blanking the bare label means a field showing the chosen
        // location filters with "", and contains("") matches every option.
        search = search.replace(locationToken, "");// remove this string so we don't try to filter on it
        if (search.equals(SdkTracker.appTheme.localize("Current Location"))) search = "";
        if (!activity.searchEnabled) search = "";// if we're not supposed to search, filter the output with an empty string but still show the current location option

        JSONObject currentLocation = new JSONObject();
        try {
            currentLocation.put("text", SdkTracker.appTheme.localize("Current Location"));
            currentLocation.put("value", SdkTracker.appTheme.localize("Current Location"));
            // filterOptions clears the list before this is called, so this entry lands at index 0,
            // which selectOption treats as the location request.
            options.add(0, currentLocation);// add first: always present current location option, even if no search results
        } catch (Exception e) {
        }

        for (JSONObject _option : fieldOptions) {
            final String text = _option.optString("text");
            // The match is a case-insensitive substring test with English lowercasing, so "ex"
            // matches "Texas".
            if (text.toLowerCase(Locale.ENGLISH).contains(search.toLowerCase(Locale.ENGLISH))) {
                options.add(_option);
            }
        }

        if (options.size() > 1) {// if we have options outside the current location, then iterate through remove any that match current location so we don't have duplicates
            for (int i = 1; i < options.size(); i++) {
                String text = options.get(i).optString("text");
                if (text.equals(SdkTracker.appTheme.localize("Current Location"))) {
                    options.remove(i);
                }
            }
        }
    }

    private void setDecoratedFieldText(FormFieldView view, String bodyText) {

        final SpannableStringBuilder sb = new SpannableStringBuilder(bodyText);
        // decorationStart splits the text: the body gets the bold span and the appended suffix
        // gets light italics. For the body "Texas", 0 to 5 is bold and 5 to the end is light
        // italic.
        final int decorationStart = sb.length();
        sb.append(" ").append(SdkTracker.appTheme.localize("current_location"));

        sb.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()), 0, decorationStart, 0);
        sb.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inLight().inItalics().getTypeface()), decorationStart, sb.length(), 0);

        // The main search field is updated through updateDecoratedText, while any other view, such
        // as the state field filled after a country match, takes the text directly.
        if (view == searchField) updateDecoratedText(sb);
        else view.setDecoratedText(sb);
    }

    private JSONArray getSearchData(FormFieldView view) {
        if (view == null) return null;
        // Returns null when the field data has no "search_data" key or it is not a JSONArray, and
        // every caller treats null as having no options.
        final Object searchData = SdkUtils.getFieldDataValue(view.getField(), "search_data");
        if (searchData instanceof JSONArray) {
            return (JSONArray) searchData;
        }
        return null;
    }

    private void hideCloseButton(FormFieldView view) {
        final View button = view.getCloseButton();
        if (button != null) button.setVisibility(View.GONE);
    }

    private void clearCurrentLocationInput() {
        DebugLog.logInfo(this, " running clearCurrentLocationInputAction ");
        if (options.size() > 1) {// if we have options outside the current location, then iterate through remove any that match current location so we don't have duplicates
            for (int i = 1; i < options.size(); i++) {
                String text = options.get(i).optString("text");
                if (text.equals(SdkTracker.appTheme.localize("Current Location"))) {
                    options.remove(i);
                }
            }
        }

        // The text is cleared only after the duplicate labels are pruned, and the spinner and
        // close button are then hidden so the field looks idle.
        setSearchText("");
        searchField.hideLoading();
        hideCloseButton(searchField);
    }

    private void resetLocationInput() {
        // Unlike the clear action, this keeps the loading indicator on, as the location is still
        // expected.
        searchField.showLoading();
        hideCloseButton(searchField);
    }

    private void requestLocationPermission(BaseScreen currentLocationSearchController) {
        // The label is written into the field before access is requested, so
        // isFieldEmptyOrCurrentLocation passes when the location arrives.
        setSearchText(SdkTracker.appTheme.localize("Current Location"));
        activity.permissions.requestAccess(currentLocationSearchController, clearLocationAction, null, cancelLocationAction);
    }

    private void resolveLocationToField(Location location) {
        ((ImageView) searchField.getLeftIcon()).setAdjustViewBounds(false);

        // Geocoder.getFromLocation blocks, so the lookup runs off the main thread, and every view
        // change is posted back through activity.getHandler().
        ThreadFactory.Companion.newThread(new Runnable() {
            @Override
            public void run() {
                // Tracking stays off for the whole lookup and is turned back on in each exit path.
                // The early return on no addresses or no search data also turns it back on.
                SdkTracker.trackingEnabled = false;
                // If the field now holds other text, the lookup stops and the clear action runs on
                // the main thread.
                if (!isFieldEmptyOrCurrentLocation()) {
                    SdkTracker.trackingEnabled = true;
                    activity.getHandler().post(clearLocationAction);
                    return;
                }
                String state = "";
                final Geocoder geocoder = new Geocoder(activity);
                if (Geocoder.isPresent()) {
                    DebugLog.logInfo(this, " Geocoder is present");
                    try {
                        // Get a list of nearby addresses
                        final List addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                        DebugLog.logInfo(this, " Geocoder returned " + addresses + " addresses");
                        final JSONArray fieldOptions = getSearchData(searchField);// use the field's search data rather than its options
                        // With no address or no search data there is nothing to match, so the
                        // field is cleared instead.
                        if (addresses.size() == 0 || fieldOptions == null) {
                            SdkTracker.trackingEnabled = true;
                            activity.getHandler().post(clearLocationAction);
                            return;
                        }
                        // Extract the state from the first address
                        state = ((Address) addresses.get(0)).getAdminArea();
                        DebugLog.logInfo(this, " Geocoder, resolved state: " + state);
                        // The lambda needs an effectively final copy of the state.
                        String finalState = state;
                        // Matching touches views, so it is posted to the main thread instead of
                        // running here.
                        Runnable runnable = () -> matchLocation(addresses, fieldOptions, finalState);
                        activity.getHandler().post(runnable);
                    } catch (IOException e) {
                        DebugLog.logError(this, " CurrentLocationGeocoder error: " + e.getMessage());
                        SdkTracker.trackingEnabled = true;
                        activity.getHandler().post(clearLocationAction);
                    }
                } else {
                    SdkTracker.trackingEnabled = true;
                    activity.getHandler().post(clearLocationAction);
                }

            }

            // Only fields named "country_cd", "state" or "province" are matched. For any other
            // name locationString stays empty, and only the spinner, close button and tracking
            // flag are reset.
            private void matchLocation(List addresses, JSONArray fieldOptions, String finalState) {
                // Match the resolved location against the field options
                String locationString = "";
                String optionValue = "";
                if (searchField.getField().name.equals("country_cd")) {// match countries
                    String countryName = ((Address) addresses.get(0)).getCountryName();
                    String countryCode = ((Address) addresses.get(0)).getCountryCode();
                    DebugLog.logInfo(this, " Geocoder, resolved country: " + countryName);
                    for (int i = 0; i < fieldOptions.length(); i++) {
                        final JSONObject option = fieldOptions.optJSONObject(i);
                        if (option != null) {
                            final String optionName = option.optString("text");
                            optionValue = option.optString("value");
                            if (countryCode != null && !optionValue.isEmpty()) {
                                // The country code is compared with the option value ignoring
                                // case, and "US" also matches "USA". So the code "us" matches the
                                // value "USA".
                                if (countryCode.equalsIgnoreCase(optionValue) || (countryCode.equalsIgnoreCase("US") && optionValue.equalsIgnoreCase("USA"))) {
                                    locationString = optionName;
                                    DebugLog.logInfo(this, " Geocoder, found matching country: " + optionName + " - " + optionValue);
                                    break;
                                }
                            }
                        }
                    }
                } else if (searchField.getField().name.equals("state") || searchField.getField().name.equals("province")) {// match states/provinces
                    for (int i = 0; i < fieldOptions.length(); i++) {
                        final JSONObject option = fieldOptions.optJSONObject(i);
                        if (option != null) {
                            final String optionName = option.optString("text");
                            // States and provinces are matched by comparing the geocoder's admin
                            // area with the option text ignoring case, not with the option value.
                            if (finalState != null && !optionName.isEmpty()) {
                                if (finalState.equalsIgnoreCase(optionName)) {
                                    locationString = optionName;
                                    optionValue = option.optString("value");
                                    DebugLog.logInfo(this, " Geocoder, found matching state/province: " + optionName + " - " + optionValue);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!locationString.isEmpty()) {
                    // The screen is refreshed only when the matched value differs from the field's
                    // current value, so re-matching the same option does not rebuild it.
                    boolean sameValueSelected = optionValue.equals(searchField.getFieldValue());
                    if (!sameValueSelected) refreshScreen();
                    setDecoratedFieldText(searchField, locationString);
                    // if we found a matching country, attempt to match the state field
                    if (searchField.getField().name.equals("country_cd")) {
                        FormFieldView stateFieldView = null;
                        // The first field whose key contains "state" and whose view is a
                        // FormFieldView becomes the target for the state fill.
                        for (String fieldKey : fieldViews.keySet()) {
                            if (!fieldKey.contains("state")) continue;
                            final View view = fieldViews.get(fieldKey);
                            if (view instanceof FormFieldView) {
                                stateFieldView = (FormFieldView) view;
                                break;
                            }
                        }
                        if (stateFieldView != null) {
                            final JSONArray stateOptions = getSearchData(stateFieldView);
                            if (stateOptions != null) {
                                for (int i = 0; i < stateOptions.length(); i++) {
                                    final JSONObject option = stateOptions.optJSONObject(i);
                                    if (option != null) {
                                        final String stateName = option.optString("text");
                                        if (finalState != null && !stateName.isEmpty()) {
                                            // Only the decorated text of the state field is set
                                            // here, using the geocoder's state string.
                                            if (finalState.equalsIgnoreCase(stateName)) {
                                                DebugLog.logInfo(this, " Geocoder, found matching state/province for state field: " + locationString + " - " + optionValue);
                                                setDecoratedFieldText(stateFieldView, finalState);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every path through the match ends here on the main thread, which is where
                // tracking is turned back on after a successful geocode.
                hideCloseButton(searchField);
                searchField.hideLoading();
                SdkTracker.trackingEnabled = true;
            }
        }, "ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    private boolean isFieldEmptyOrCurrentLocation() {
        // The check is case-insensitive and uses contains, so a field showing the label plus its
        // suffix still counts as the location entry.
        String lowerCase = searchField.getText().toLowerCase();
        String currentLocationString = SdkTracker.appTheme.localize("Current Location").toLowerCase();
        return searchField.getText().isEmpty() || lowerCase.contains(currentLocationString);
    }

    /**
     * Checks the passed view's text against this.searchField's search data. It returns false if
     * the search data is null, and throws if an entry lacks "text", which the caller treats as invalid.
     */
    private boolean isValueInOptions(FormFieldView searchField) throws JSONException {
        JSONArray searchOptionsLocation = getSearchData(this.searchField);
        if (searchOptionsLocation == null) return false;
        // The localized suffix is removed before comparing, so decorated text matches its plain
        // option text.
        final String value = searchField.getText().replace(" " + SdkTracker.appTheme.localize("current_location"), "");
        boolean result = false;
        for (int i = 0; i < searchOptionsLocation.length(); i++) {
            if (searchOptionsLocation.getJSONObject(i).getString("text").equalsIgnoreCase(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // endregion

    // region BaseScreen Overrides

    // region BaseList Delegate Methods

    @Override
    public void selectOption(int index) {
        // Index 0 is always the current-location entry put first by filterLocationOptions.
        if (index == 0) {
            activity.permissions.runDeferred(clearLocationAction, this);
        } else {
            // selectedOption ends up as a one-entry map from the field name to the option value,
            // for example {"country_cd": "USA"}.
            HashMap searchParams = new HashMap<>();
            searchParams.put(searchField.getField().name, options.get(index).optString("value"));

            setSearchText(options.get(index).optString("text"));
            selectedOption = new JSONObject(searchParams);
        }
        hideKeyboardIfTouch();
        // After any pick the list is rebuilt with an empty filter and collapsed.
        filterOptions("");
        collapseResults();
    }

    // endregion

    @Override
    public void onActivityEvent(ActivityType type, HashMap<ActivityExtra, Object> extras) {
        super.onActivityEvent(type, extras);
        // The location flow starts only when the search field has no value yet, so an already
        // chosen option is not overwritten.
        boolean searchFieldValueExists = (searchField.getFieldValue() != null) && (!searchField.getFieldValue().isEmpty());
        DebugLog.logInfo(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);
        if (!searchFieldValueExists) {// if there's no search field value at the point we launch this screen, check for location permission
            activity.permissions.ensureLocationAccess(() -> requestLocationPermission(this), null);
        }
    }

    @Override
    public void performAction(Action action, FormField field) {
        // dont allow selection of the main search field when not selecting one of the options in the dropdown.
        if (field == null || (searchField.getFieldValue() != null && searchField.getFieldValue().isEmpty() == false && searchField.getFieldValue().equals(SdkTracker.appTheme.localize("Current Location")) == false)) {
            // The typed text is checked against search data when there is no field, or when the
            // field holds a value other than the bare label. An empty value or the label falls
            // through to saveField instead.
            boolean isValidLocation = false;
            try {
                // A JSONException from an entry without "text" leaves isValidLocation false, so
                // the error is shown.
                isValidLocation = isValueInOptions(searchField);
            } catch (JSONException e) {
            }

            if (!isValidLocation) {
                // The field title fills the %s, so a title of "State" gives "State field is
                // invalid".
                String errorText = SdkTracker.appTheme.localize("%s field is invalid", searchField.getField().title);
                activity.showError(errorText);
            } else {
                super.performAction(action, field);
            }
        } else {
            saveField(field);
        }
    }

    @Override
    public void filterOptions(String text) {
        // Within this method the local options shadows the field; the search data is copied into
        // fieldOptions so filtering never changes the field's own array.
        options.clear();
        final ArrayList<JSONObject> fieldOptions = new ArrayList<>();// create copy of options so we don't mutate the original options

        final JSONArray options = getSearchData(searchField);
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                fieldOptions.add(options.optJSONObject(i));
            }
        }
        filterLocationOptions(text, fieldOptions);// pass copy of options

        // The adapter is notified once the list is rebuilt, and only then does the inherited
        // filter run.
        optionAdapter.notifyDataSetChanged();
        super.filterOptions(text);
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        applyFieldPadding(searchField);
    }

    @Override
    public FormParams buildRequestParams() {
        final FormParams result = super.buildRequestParams();
        // For each field flagged JalriRaOptionSearch, a String value loses " " plus the localized
        // suffix, so the request sends the plain option text.
        for (String fieldKey : fieldViews.keySet()) {
            final View view = fieldViews.get(fieldKey);
            if (view instanceof FormFieldView) {
                final FormFieldView fieldView = (FormFieldView) view;
                if (fieldView.getField().params.contains("JalriRaOptionSearch")) {
                    final Object value = result.params.get(fieldView.getField().name);
                    if (value instanceof String) {// update form param with string that does not contain current location token
                        result.params.put(fieldView.getField().name, ((String) value).replace(" " + SdkTracker.appTheme.localize("current_location"), ""));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onViewsReady(List<FormField> fields) {
        super.onViewsReady(fields);
        for (FormField field : fields) {
            if (field.params.contains("JalriRaOptionSearch")) {
                if (field.view instanceof FormFieldView) {
                    // The padding is posted to run later on the main thread, after onViewsReady
                    // has returned.
                    activity.getHandler().post(() -> attachFieldView(field));
                }
            }
        }
    }

    // endregion

    /**
     * Keeps the value that a field took with the values of this screen.
     */
    private void saveField(FormField field) {
        // Only FormElement views with a non-null value are kept, under the field's name.
        if (field != null && field.view instanceof FormElement) {
            Object value = ((FormElement) field.view).getFieldValue();
            if (value != null) {
                savedState.put(field.name, value);
            }
        }
    }

    /**
     * The value kept for a field of the named screen; null when this is another screen or none was
     * kept.
     */
    private Object lookupValue(String name, String screenName) {
        // Kept values are keyed only by field name, so a lookup for another screen name returns
        // null rather than this screen's value.
        if (screenData == null || !screenData.name.equals(screenName)) {
            return null;
        }
        return savedState.get(name);
    }

    private void attachFieldView(FormField field) {
        applyFieldPadding(field.view);
    }

    @Override
    public String getOptionText(int index) {
        return options.get(index).optString("text");
    }

    @Override
    public void onFieldSelected(FormField field) {
        // Fields without JalriRaOptionSearch or without a FormFieldView use the inherited
        // behaviour. The others get the text of the option whose value equals the kept value.
        if (field.params.contains("JalriRaOptionSearch") == false || ((field.view instanceof FormFieldView) == false)) {
            super.onFieldSelected(field);
        } else {
            FormFieldView fieldView = ((FormFieldView) field.view);
            Object fieldValue = lookupValue(field.name, screenData.name);
            final JSONArray searchData = getSearchData(fieldView);
            if (fieldValue instanceof String && searchData != null) {
                for (int i = 0; i < searchData.length(); i++) {
                    final JSONObject option = searchData.optJSONObject(i);
                    if (option != null) {
                        String val = option.optString("value");
                        // Options with an empty value never match, even when the kept value is
                        // empty.
                        if (!val.isEmpty() && val.equals(fieldValue)) {
                            setSearchText(option.optString("text"));
                            break;
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        DebugLog.logError(this, " location permissions DENIED");
        // A denial runs the same clear action as a failed lookup, emptying the text and stopping
        // the spinner.
        clearLocationAction.run();
    }

    @Override
    public void onLocationPermissionGranted() {
        DebugLog.logInfo(this, " location permission granted");
        // After a grant, access is requested again with the same clear and cancel actions as
        // before the prompt.
        activity.permissions.requestAccess(this, clearLocationAction, null, cancelLocationAction);
    }

    @Override
    public void onLocationReceived(Location location) {
        super.onLocationReceived(location);
        DebugLog.logInfo(this, " onLocationReceived: " + location);
        // The spinner stays on until matchLocation or the clear action turns it off. The location
        // is added to formParams after the lookup thread has started.
        searchField.showLoading();
        hideCloseButton(searchField);
        resolveLocationToField(location);
        ApiRequestLocationKt.withLocation(formParams, location);
    }

}
