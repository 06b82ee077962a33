/*
 * Builds a form text field that suggests entries from the option list stored under the field's
 * name in the screen's "screen_data". It shows the matches in a dropdown and reports the value
 * paired with the typed text. The constructor loads text/value pairs into valueMap through
 * loadItems, wraps the texts in the inner adapter and runs a first filter pass. After that, typing
 * filters by case-insensitive substring once the text reaches the threshold. Validation goes
 * through the host FormFieldView and a FieldErrorState. For screen readers, the field takes the
 * popup window from AutoCompleteTextView's private fields and announces when the dropdown opens
 * and closes; showDropDown and dismissDropDown also show and hide a hidden proxy sibling and
 * retarget the next-focus ids.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;

import com.activeandroid.util.ReflectionUtils;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.base.BaseScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.ItemIds;
import app.res.LayoutRes;

import app.ui.AppUtils;
import app.util.DebugLog;
import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.ValidatableField;

public final class AutocompleteFieldView extends AutoCompleteTextView implements FormElement, ValidatableField {

    public interface OnDeactivatedListener {
        void onDeactivated();
    }

    public interface OnActivatedListener {
        void onActivated();
    }

    MainActivity2 activity;
    BaseScreen screenController;
    FormField field;
    private final FieldErrorState errorHandler;
    private List<String> dropDownItems;
    /**
     * Maps each option's display text to its submitted value. loadItems fills it, and the first
     * occurrence of a text wins. While it is empty, isEditable accepts any text.
     */
    HashMap<String, String> valueMap = new HashMap<>();

    /**
     * Focus target restored when the dropdown closes.
     */
    int nextFocusId = -1;
    public OnDeactivatedListener onDeactivatedListener;
    public OnActivatedListener onActivatedListener;
    FormFieldView fieldHost;
    Filter filter;
    /**
     * Set by the adapter's getView whenever position 0 is bound, and null until then. Tab uses it
     * as its target, showDropDown uses it as the next-focus target, and the proxy sends its
     * accessibility actions to it.
     */
    private View firstItemView;
    /**
     * The PopupWindow inside the superclass's ListPopupWindow, read by reflection in the
     * constructor. It can be null if a private field lookup fails, which is why each use checks
     * it.
     */
    private final PopupWindow popupWindow;
    private View accessibilityProxyView;
    /**
     * Keeps "Dropdown Open" to one announcement per opening, even though showDropDown can run many
     * times while filtering. dismissDropDown clears it.
     */
    private boolean dropDownAnnounced;
    public AutocompleteFieldView(MainActivity2 activity,
                          BaseScreen screenController,
                          FormField field,
                          FormFieldView fieldHost) {
        super(activity);

        this.activity = activity;
        this.screenController = screenController;
        this.field = field;
        this.fieldHost = fieldHost;
        field.view = this;

        errorHandler = new FieldErrorState(field);

        // A locked field gets no IME action, and onTouchEvent ignores touches on it.
        boolean isLocked = field.params.contains("JalriRaOptionLocked");

        if (isLocked) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        if (field.screen != null) {
            PulseColors.applyCursorColor(this, field.screen.barColor);
        } else {
            PulseColors.applyCursorColor(this, null);
        }

        // Autofill is turned off for this view on API 26 and later, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        setTextColor(0xff181919);
        FontStyle.setFont(this, FontFactory.fieldBodyFont());

        // The threshold comes only from an action of type "threshold". A blank or non-numeric
        // value falls back to 3. For example, "2" shows suggestions after two typed characters,
        // while "abc" gives 3.
        if (field.action!=null && field.action.type.equals("threshold")){
            if(!field.action.value.isEmpty()){
                try {                   // If the screen specifies a threshold and it's not blank
                    int threshold = Integer.parseInt(field.action.value);
                    setThreshold(threshold);
                }
                catch (NumberFormatException e){
                    setThreshold(3);
                }
            } else {
                setThreshold(3);        // default to the minimum number of characters before we display a list
            }
        } else{
            setThreshold(3);        // default to the minimum number of characters before we display a list
        }


        try {
            // Items load only when the first object of screen_data has a key equal to the field's
            // name. Any exception is logged and leaves the field without an adapter, and
            // dropDownItems stays null unless loadItems has already set it.
            JSONObject objectData = (JSONObject) ((JSONArray) screenController.screenData.data.get("screen_data")).get(0);
            if(objectData.has(field.name)){
                ArrayList<String> items = loadItems(field.params.contains("JalriRaOptionSortAlphabetically"));
                setAutocompleteFieldData(items);

                DropDownAdapter adapterData = new DropDownAdapter(activity, LayoutRes.dropDownItem, items);
                // We use one Adapter for both the field and the drop down list.
                setAdapter(adapterData);
                adapterData.notifyDataSetChanged();

                filter = adapterData.getFilter();
                // Filters once on the current text, with this view as the completion listener, so
                // the adapter's list matches any prefilled text from the start.
                filter.filter(getText(), this);
            }
        } catch (Exception e) {
            DebugLog.logError(this, e.getMessage());
        }

        // Add menu selection listeners

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Utility function to announce selected item in dropdown
            void announceSelection(){
                // Sends a focused event through the overridden sendAccessibilityEvent after 500
                // ms, and the spoken text is built from getText() at that moment. With text
                // "Gold", the announcement is "Autocomplete. Current value: Gold. Editing. Type to
                // filter by text."
                if(SdkTracker.isVoiceAssistantEnabled()){
                    // Announce the current value after a short delay.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // We pass in an index, but don't use it.
                // We get the selection from the getText() within the sendAccessibilityEvent().
                announceSelection();
            }

            @Override
            public void  onNothingSelected(AdapterView<?> adapterView) {
                announceSelection();
            }
        });

        

        // Reads AutoCompleteTextView's private mPopup (a ListPopupWindow) and then that object's
        // own private mPopup. This works only while both private fields exist under those names.
        popupWindow = (PopupWindow) ReflectionUtils.getPrivateField(ListPopupWindow.class,
                (ListPopupWindow) ReflectionUtils.getPrivateField(AutoCompleteTextView.class,
                        this,
                        "mPopup"),
                "mPopup");

        if(popupWindow !=null){
            // Each dismissal makes the popup non-focusable again, undoing the setFocusable(true)
            // done in the proxy's accessibility action.
            popupWindow.setOnDismissListener(this::disablePopupFocus);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The proxy is added to the parent, and the parent is only available once the view is
        // attached, so the proxy is set up here and not in the constructor.
        attachAccessibilityProxy();
    }

    /**
     * <p>Adds a 1x1 focusable sibling view that accessibility services can reach while the
     * dropdown is open. Its accessibility delegate ties it to this field, makes the popup
     * focusable and forwards actions to the first dropdown item when there is one.</p>
     */
    private void attachAccessibilityProxy() {
        if (getParent() instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) getParent();
            // A proxy with that id already under the parent is reused, so only one is added per
            // parent. Each attach replaces its delegate, so the field attached last owns it.
            accessibilityProxyView = parent.findViewById(ItemIds.dropDownProxy);
            if (accessibilityProxyView == null) {
                accessibilityProxyView = createProxyView();
                parent.addView(accessibilityProxyView);
            }
            ViewCompat.setAccessibilityDelegate(accessibilityProxyView,  new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Places the proxy directly after this field in accessibility traversal order.
                    info.setTraversalAfter(AutocompleteFieldView.this);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Makes the popup focusable before forwarding, so the action can move into the
                    // list.
                    if (popupWindow != null) {
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                    }
                    if (firstItemView != null) {
                        return firstItemView.performAccessibilityAction(action, args);
                    } else {
                        return super.performAccessibilityAction(host, action, args);
                    }
                }
            });
        }
    }

    /**
     * The proxy starts GONE and is visible only while the dropdown is open: showDropDown reveals
     * it and dismissDropDown hides it. Its 1x1 size and transparent fill keep it from being seen.
     */
    private View createProxyView() {
        final View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setId(ItemIds.dropDownProxy);
        view.setFocusable(true);
        view.setVisibility(GONE);
        view.setBackgroundColor(0x00000000);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return view;
    }

    /**
     * Null becomes an empty list, so getDropDownItems returns a list after any call here.
     */
    private void setAutocompleteFieldData(ArrayList<String> items){
        if (items != null) {
            dropDownItems = items;
        } else {
            dropDownItems = new ArrayList<>();
        }
    }

    /**
     * Sends down, right, forward and, on API 26+, cluster-forward navigation to the given id.
     * dismissDropDown passes nextFocusId, which is -1 (View.NO_ID) unless changed.
     */
    private void setNextFocus(int id) {
        setNextFocusDownId(id);
        setNextFocusRightId(id);
        setNextFocusForwardId(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(id);
        }
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    @Override
    public FormField getField() {
        return field;
    }

    public List<String> getDropDownItems() {
        return dropDownItems;
    }

    /**
     * True when no options are loaded. Otherwise true only when the text exactly equals an
     * option's display text, case included, so typing "gold" against the option "Gold" gives
     * false.
     */
    @Override
    public boolean isEditable() {
        if (valueMap.keySet().size() < 1)
            return true;

        return valueMap.containsKey(getText().toString());
    }

    @Override
    public boolean isValid() {
        return fieldHost.isValid();
    }

    @Override
    public void validate() {
    }

    @Override
    public void setErrorMessage(String message) {
        errorHandler.setErrorMessage(message);
    }

    @Override
    public void setErrorStatus(boolean hasError) {
        fieldHost.setErrorStatus(hasError);
    }

    /**
     * Checks two cases in order. An empty value on a field without the optional flag gives the
     * missing-field message, using the title with its trailing asterisk stripped ("Plan*" becomes
     * "Plan"). Otherwise, when the validate-options flag is set and isEditable is false, it gives
     * the unrecognized-plan message. In all other cases it returns null.
     */
    @Override
    public String getFieldErrorMessage() {
        String strippedTitle = AppUtils.stripTrailingAsterisk(getField().title);

        if (getFieldValue().toString().isEmpty()
                && !getField().params.contains("JalriRaOptionIsOptional")) {
            return SdkTracker.appTheme.localize("%s field is missing", strippedTitle);

        } else if (getField().params.contains("JalriRaOptionValidateOptions") && !isEditable()) {
            return SdkTracker.appTheme.localize("Insurance plan not recognized. Please enter a recognized plan.");
        }

        return null;
    }

    /**
     * Returns the mapped value when the text exactly matches an option, and otherwise the Editable
     * text itself, not a String. For example, with the option {text "Gold", value "G1"}, typing
     * "Gold" gives "G1" while "Gol" gives the Editable "Gol".
     */
    @Override
    public Object getFieldValue() {
        if (valueMap.size() > 0 && valueMap.containsKey(getText().toString()))
            return valueMap.get(getText().toString());

        return getText();
    }

    @Override
    public void setFieldValue(Object value) {

    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        onActivatedListener = listener;
    }

    public void setOnDeactivatedListener(OnDeactivatedListener listener) {
        onDeactivatedListener = listener;
    }

    /**
     * Reports focus as kept while the popup shows, so the superclass's handling of lost window
     * focus doesn't close the open dropdown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus || isPopupShowing());
    }

    /**
     * Reads screen_data[0][field.name] as objects with "text" and "value", clearing valueMap
     * before the loop. A JSONException stops reading but keeps the items read so far; that partial
     * list is still stored and returned. Sorting ignores case, so ["banana","Apple"] becomes
     * ["Apple","banana"].
     */
    public ArrayList<String> loadItems(boolean sort){
        ArrayList<String> items = new ArrayList<>();
        try {
            JSONArray jsonArray = (JSONArray) screenController.screenData.data.get("screen_data");
            JSONObject optionObj = (JSONObject) jsonArray.get(0);
            JSONArray optionArr = optionObj.getJSONArray(field.name);
            valueMap.clear();
            for (int i = 0 ; i < optionArr.length(); i++) {
                JSONObject obj = optionArr.getJSONObject(i);
                String text = obj.getString("text");
                // Duplicates are matched by exact text, so the first value seen for a text is the
                // one kept.
                if (!items.contains(text)) {
                    items.add(text);
                    valueMap.put(text, obj.getString("value"));
                }
            }

            if (sort){
                Collections.sort(items, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        return s.compareToIgnoreCase(t1);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setAutocompleteFieldData(items);
        return items;
    }

    /**
     * IME_ACTION_NEXT first moves focus through the screen controller, then the default handling
     * runs.
     */
    @Override
    public void onEditorAction(int actionCode) {

        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            screenController.advanceFocus(fieldHost);
        }

        super.onEditorAction(actionCode);
    }

    /**
     * Tab with the popup open and an item bound moves focus into the list on key-up. Otherwise the
     * screen controller may consume the key. Back deactivates the field, notifies the listener and
     * clears the activity's focused flag. Every path that doesn't return true still ends by
     * dispatching the event.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB
                && firstItemView != null
                && isPopupShowing()) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                firstItemView.requestFocus();
            }
        } else if (screenController != null
                && screenController.onKeyPressed(fieldHost, keyEvent)) {
            return true;
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.setActivated(false);

            if(onDeactivatedListener != null){
                onDeactivatedListener.onDeactivated();
            }

            activity.isFieldFocused = false;
        }

        return super.dispatchKeyEvent(keyEvent);
    }

    // Notifies the activation listener when the focused field is touched
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the touch unhandled, so a locked field doesn't react to touch.
        if (field.params.contains("JalriRaOptionLocked"))
            return false;

        // Activation fires only while the field already has focus, and it fires on every touch
        // event, not just on the first press.
        if(onActivatedListener != null)
            if(isFocused())
                onActivatedListener.onActivated();

        return super.onTouchEvent(event);
    }

    @Override
    public void reset() {

    }

    /**
     * Never calls the superclass. Without a voice assistant it does nothing. Accessibility focus
     * outside debug mode announces the title, "Autocomplete.", the current value and the
     * activation hint, and a focused event (type 8) announces the editing hint. Other types, and
     * accessibility focus in debug mode, announce nothing. Empty text reads as "Current value:
     * Blank.".
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if(SdkTracker.isVoiceAssistantEnabled()){
            String contentDescription = SdkTracker.appTheme.localize("Current value:") + " " + SdkTracker.appTheme.localize("Blank.") + " ";

            if(getText() != null && getText().toString() != null && !getText().toString().isEmpty()){
                contentDescription = SdkTracker.appTheme.localize("Current value:") + " " + getText().toString() + ". ";
            }

            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode) {
                if (field != null && field.title != null)
                    announceForAccessibility(field.title + ". " + SdkTracker.appTheme.localize("Autocomplete.") + " " + contentDescription + SdkTracker.appTheme.localize("Double tap to activate."));
                else
                    announceForAccessibility(SdkTracker.appTheme.localize("Autocomplete.") + " " + contentDescription + SdkTracker.appTheme.localize("Double tap to activate."));
            } else {
                if(eventType == 8){
                    announceForAccessibility(SdkTracker.appTheme.localize("Autocomplete.") + " " + contentDescription + SdkTracker.appTheme.localize("Editing. Type to filter by text."));
                }
            }
        }
    }

    /**
     * Closes the dropdown when accessibility focus leaves the field while the popup is still
     * non-focusable, meaning no proxy action has moved into it. The event is then sent as usual.
     */
    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
                && popupWindow !=null
                && !popupWindow.isFocusable()) {
            dismissDropDown();
        }

        super.sendAccessibilityEventUnchecked(event);
    }

    /**
     * After the superclass shows the list, this announces the opening once and points next focus
     * at the first bound item so keyboard navigation can enter the list. It then reveals the
     * proxy.
     */
    @Override
    public void showDropDown() {
        super.showDropDown();

        if (popupWindow!=null) {
            final View dropDown = popupWindow.getContentView();
            if (dropDown!=null && !dropDownAnnounced) {
                dropDownAnnounced = true;
                dropDown.announceForAccessibility(SdkTracker.appTheme.localize("Dropdown Open"));
            }
        }

        if (firstItemView != null) {
            setNextFocus(firstItemView.getId());
        }

        if (accessibilityProxyView != null) {
            accessibilityProxyView.setVisibility(VISIBLE);
        }
    }

    /**
     * The closing announcement is made on every call while the popup has a content view, even if
     * the list is already hidden. Afterwards, focus navigation falls back to nextFocusId.
     */
    @Override
    public void dismissDropDown() {
        if (popupWindow!=null) {
            final View dropDown = popupWindow.getContentView();
            if (dropDown!=null)
                dropDown.announceForAccessibility(SdkTracker.appTheme.localize("Dropdown Closed"));
        }

        if (accessibilityProxyView != null) {
            accessibilityProxyView.setVisibility(GONE);
        }

        super.dismissDropDown();
        dropDownAnnounced = false;
        setNextFocus(nextFocusId);
    }

    /**
     * Registered only when popupWindow is non-null, so it needs no null check.
     */
    private void disablePopupFocus() {
        popupWindow.setFocusable(false);
    }

    /**
     * Adapter whose filter matches items by case-insensitive substring and skips duplicates.
     */
    private class DropDownAdapter extends ArrayAdapter<String> {
        Context context;
        int resource;
        /**
         * filteredItems backs getCount and getItem. allItems is the full list passed in, and the
         * base adapter holds that same list.
         */
        List<String> filteredItems;

        List<String> allItems;

        public DropDownAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            // Starts as a copy of every item, so the list is complete before any filter runs.
            filteredItems = new ArrayList<>(objects);
            // Since we filter datalists by contained text, we actually need a list of all items
            allItems = objects;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            // publishResults stores null when the text is below the threshold, and this turns that
            // into an empty list.
            if (filteredItems==null)
                return 0;
            return filteredItems.size();
        }

        @Override
        public String getItem(int position) {
            return filteredItems.get(position);
        }

        /**
         * Remembers the view of the first item so focus can be moved into the dropdown.
         */
        @Override
        public View getView(int position, View itemView, ViewGroup pardent) {

            View view = super.getView(position, itemView, pardent);
            // Keeps only the view for position 0. Because views are recycled, this is whichever
            // view last showed the first item.
            if (position == 0) {
                firstItemView = view;
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. The constructor keeps the one it received.
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    filteredItems = (ArrayList<String>)filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Filters by the field's current text, not by the charSequence argument,
                    // lower-cased with the default locale.
                    String filterString = getText().toString().toLowerCase();
                    FilterResults filterResults = new FilterResults();
                    List<String> tmpList = new ArrayList<>();
                    List<String> lcList =  new ArrayList<>();
                    // Below the threshold no values are set, so the list empties. With threshold
                    // 3, "ab" shows nothing. "ban" against ["Banana","urban","BANANA "] gives
                    // ["Banana","urban"], because "BANANA " lower-cased and trimmed duplicates an
                    // earlier match.
                    if (filterString.length() >= getThreshold()) {
                        for (String dropDownItem : allItems) {
                            String compString = dropDownItem.toLowerCase();
                            if (compString.contains(filterString) &&
                                    !lcList.contains(compString.trim())) {
                                tmpList.add(dropDownItem);
                                lcList.add(compString.trim());
                            }
                        }
                        filterResults.count = tmpList.size();

                        filterResults.values = tmpList;
                    }

                    return filterResults;
                }
            };
        }
    }

}
