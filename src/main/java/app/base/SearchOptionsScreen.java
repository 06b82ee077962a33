/*
 * Turns one option-search form field into an inline searchable list. bindScreen finds the field,
 * wires up its text watcher, edit action and deactivation callback, and appends a hidden results
 * list to the screen content. Typing or the edit action opens the list. A layout listener then
 * hides the fields below, scrolls the field up and sizes the list to fill the rest of the screen.
 * Choosing an option writes its text without re-triggering the watcher, stores its JSON for
 * prepareRequest and animates the list closed; subclasses provide getOptionText.
 */
package app.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SpacerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.res.ColorRes;
import app.res.DimenRes;
import app.res.R;

import app.ui.SdkUtils;

public class SearchOptionsScreen extends BaseScreen {

    protected FormFieldView searchField;
    /**
     * The same list instance is handed to OptionAdapter, so an adapter row position indexes
     * straight into it in selectOption.
     */
    protected ArrayList<JSONObject> options = new ArrayList<>();
    /**
     * Set by selectOption and cleared by any user edit through searchWatcher; only a non-null
     * value reaches the request.
     */
    protected JSONObject selectedOption;
    public ArrayAdapter optionAdapter;
    private ListView resultsList;
    private LinearLayout optionsContainer;
    /**
     * lastHeight and lastScrollY are the scroll view height and scroll offset that the layout
     * listener last acted on. collapseResults resets lastHeight to 0 so the next layout pass is
     * not skipped.
     */
    private int lastHeight;
    private int lastScrollY;
    /**
     * True while the collapse animator runs; activateSearch and collapseResults return early in
     * that time.
     */
    private boolean animating;

    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isResultsShown()) {
                activateSearch(searchField);
            }
            selectedOption = null;
            filterOptions(s.toString());
        }
    };

    /**
     * Builds result rows from the given layout, caching each row's label in a ViewHolder stored as
     * the row's tag.
     */
    private class OptionAdapter extends ArrayAdapter<JSONObject> {
        int layoutResId;
        Context context;
        ArrayList<JSONObject> items;

        public OptionAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> items) {
            super(context, layoutResourceId, items);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        class ViewHolder {
            TextView label;
        }

        private void onOptionClicked(int position, View view) {
            SdkUtils.hideKeyboard(activity);
            selectOption(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            if (row == null) {
                // The cast needs an Activity context; bindScreen passes the screen's activity.
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                // Neither the row nor its label takes focus, so key focus stays with the ListView
                // and its selected item, which onListKey reads.
                row.setFocusable(false);
                holder = new ViewHolder();

                holder.label = row.findViewById(R.id.option_label);
                holder.label.setFocusable(false);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            String optionText = getOptionText(position);
            holder.label.setText(optionText);
            // matches treats the localized text as a regular expression and needs it to match the
            // whole string. The text colour is set in both branches because recycled rows keep
            // their old colour.
            if (optionText != null && optionText.matches(SdkTracker.appTheme.localize("Current Location"))) {
                holder.label.setTextColor(activity.getResources().getColor(ColorRes.highlight_text));
            } else {
                holder.label.setTextColor(activity.getResources().getColor(ColorRes.option_text));
            }

            // The click listener is set again on every bind so that a recycled row selects its
            // current position.
            row.setOnClickListener(v -> {
                onOptionClicked(position, v);
            });

            return row;
        }
    }

    private void attachField(FormFieldView field) {
        if (field.getEditText() != null) {
            field.getEditText().addTextChangedListener(searchWatcher);
        }

        setEditActionListener(field);

        field.setOnDeactivatedListener(this::onSearchDeactivated);
    }

    /**
     * Walks from the search field up to the first child and adds each one's measured height plus
     * top and bottom margins. For the field itself only its top margin is counted. Children
     * without margin params and SpacerViews are skipped. With two fields above, each 100 high with
     * margins of 8 and 8, and a field top margin of 12, the result is 116 + 116 + 12 = 244. The
     * result is 0 when the field is not in the container.
     */
    private int getOffsetAboveSearch() {
        int searchIndex = optionsContainer.indexOfChild(searchField);
        if (searchIndex == -1) {
            return 0;
        }

        int totalHeight = 0;
        for (int x = searchIndex; x >= 0; x--) {
            View child = optionsContainer.getChildAt(x);
            if (child == null || !(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    || child instanceof SpacerView) {
                continue;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            totalHeight += x == searchIndex ? params.topMargin : child.getMeasuredHeight() + params.bottomMargin + params.topMargin;
        }

        return totalHeight;
    }

    /**
     * Gives the screen-space distance from the field's bottom edge to screenView's bottom edge. A
     * field at y 400 that is 120 high ends at 520; a screenView at y 0 that is 1800 high ends at
     * 1800, so the list gets 1280.
     */
    private int computeListHeight() {
        int[] childXY = new int[2];
        searchField.getLocationOnScreen(childXY);

        int containerBottom = childXY[1] + searchField.getHeight();

        screenView.getLocationOnScreen(childXY);

        int contentBottom = childXY[1] + screenView.getHeight();
        return contentBottom - containerBottom;
    }

    /**
     * Added by showResultsList, and removed by filterOptions and onSearchDeactivated.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

        private void applyResultsLayout() {
            scrollView.scrollTo(0, getOffsetAboveSearch());

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resultsList.getLayoutParams();
            params.height = computeListHeight();
            resultsList.setLayoutParams(params);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Acts only when the scroll view's height or scroll offset differs from the last
            // handled pass.
            if (lastHeight == v.getHeight() && lastScrollY == scrollView.getScrollY()) {
                return;
            }

            lastHeight = v.getHeight();
            lastScrollY = scrollView.getScrollY();

            // Every non-spacer child after the search field is hidden, which leaves the field and
            // the results list as the visible end of the content.
            int fields = optionsContainer.indexOfChild(searchField);
            for (int x = fields + 1; x < optionsContainer.getChildCount(); x += 1) {
                View child = optionsContainer.getChildAt(x);

                if (child instanceof SpacerView) {
                    continue;
                }

                child.setVisibility(View.GONE);
            }

            // Posted so that the scroll target and list height are measured after the hidden
            // children have left the layout.
            activity.getHandler().post(() -> {
                applyResultsLayout();
            });

            scrollView.enableScroll();
            resultsList.setAlpha(1.f);
        }
    };

    /**
     * Consumes only space and enter pressed without modifiers, on both down and up. Selection
     * happens on the up event, and only when the list has a selected item; any other key is left
     * to the default handling.
     */
    private boolean onListKey(View v, int keyCode, KeyEvent event) {
        if (!event.hasNoModifiers()) {
            return false;
        }

        if (keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP
                && resultsList.getSelectedItemPosition() != ListView.INVALID_POSITION) {
            SdkUtils.hideKeyboard(activity);
            selectOption(resultsList.getSelectedItemPosition());
        }

        return true;
    }

    /**
     * The list becomes visible here but stays at alpha 0 until the layout listener makes it
     * opaque.
     */
    private void showResultsList() {
        resultsList.setVisibility(View.VISIBLE);
        scrollView.addOnLayoutChangeListener(layoutListener);

        resultsList.announceForAccessibility(SdkTracker.appTheme.localize("Results shown. Type to filter by text. Swipe right to select option."));
    }

    /**
     * The list starts with height 0 and alpha 0 and is GONE. Its negative top margin pulls it up
     * over the bottom of the search field by search_results_overlap. applyResultsLayout sets its
     * real height.
     */
    private void createResultsList() {
        resultsList = new SpacerView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        int horizontalMargin = activity.getScaledSize(DimenRes.search_results_margin);
        params.topMargin = -activity.getScaledSize(DimenRes.search_results_overlap);
        params.leftMargin = horizontalMargin;
        params.rightMargin = horizontalMargin;
        resultsList.setLayoutParams(params);
        resultsList.setAlpha(0.f);
        // A hardware layer lets the list's alpha change during the collapse animation without
        // redrawing its rows.
        resultsList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        resultsList.setDividerHeight(0);
        resultsList.setVisibility(View.GONE);
        resultsList.setBackgroundColor(Color.WHITE);

        optionsContainer.addView(resultsList);

        resultsList.setAdapter(optionAdapter);

        resultsList.setOnKeyListener((v, keyCode, event) -> {
            return onListKey(v, keyCode, event);
        });
    }

    private void onEditActionDone(FormFieldView field) {
        activateSearch(field);
    }

    private void setEditActionListener(FormFieldView field) {
        field.setEditTextActionListener(() -> {
            onEditActionDone(field);
        });
    }

    /**
     * Each call resets filtering with an empty query. Showing the list is posted to a later turn
     * and is skipped while the collapse animation runs.
     */
    private void activateSearch(FormFieldView field) {
        searchField = field;
        filterOptions("");

        if (animating) {
            return;
        }

        activity.getHandler().post(() -> {
            showResultsList();
        });
    }

    protected void collapseResults() {
        // Reset before the animating check, so the next layout pass is always handled even when
        // this call returns early.
        lastHeight = 0;
        if (animating) {
            return;
        }

        hideKeyboardIfTouch();

        scrollView.disableScroll();

        // collapsedTop is the summed height of the children above the search field.
        int collapsedTop = 0;
        for (int x = 0; x < optionsContainer.indexOfChild(searchField); x += 1) {
            collapsedTop += optionsContainer.getChildAt(x).getHeight();
        }

        searchField.setEditTextActionListener(null);
        searchField.requestFocus();
        setEditActionListener(searchField);

        int fields = optionsContainer.indexOfChild(searchField);
        // Brings back the fields that the layout listener hid.
        for (int x = fields + 1; x < optionsContainer.getChildCount(); x += 1) {
            View child = optionsContainer.getChildAt(x);
            if (child == null || child instanceof SpacerView) {
                continue;
            }
            child.setVisibility(View.VISIBLE);
        }

        // Scroll distance per animation step (the animator runs from 100 to 0)
        float delta = (collapsedTop - activity.getScaledSize(DimenRes.search_scroll_offset)) / 100.0F;

        // Over 250 ms the scroll moves from delta*100 down to 0 and the list fades from 1 to 0,
        // while children after the list fade from 0 to 1. With collapsedTop 600 and
        // search_scroll_offset 100, delta is 5, so the scroll goes from 500 to 0.
        ValueAnimator animator = ValueAnimator.ofFloat(100f, 0f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                scrollView.scrollTo(0, Math.round(delta * value));
                resultsList.setAlpha(value / 100f);
                for (int x = optionsContainer.indexOfChild(resultsList) + 1; x < optionsContainer.getChildCount(); x += 1) {
                    optionsContainer.getChildAt(x).setAlpha(1.f - (value / 100f));
                }
            }
        });

        animator.start();
        // Stays true until onAnimationEnd sets the list GONE, which keeps repeated collapse or
        // activate calls from overlapping the animation.
        animating = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                resultsList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Writes the option text with the watcher detached, so the list does not reopen and the
     * selection is not cleared. The JSON is stored afterwards and the list then closes. The
     * position must be valid in options.
     */
    public void selectOption(int position) {
        setSearchText(getOptionText(position));
        hideKeyboardIfTouch();
        selectedOption = options.get(position);
        collapseResults();
    }

    /**
     * Detaches the watcher around the write so this change does not open the results, clear the
     * selection or refilter. It does nothing when there is no search field or edit text.
     */
    protected void updateDecoratedText(SpannableStringBuilder builder) {
        if (searchField == null || searchField.getEditText() == null) {
            return;
        }

        searchField.getEditText().removeTextChangedListener(searchWatcher);
        searchField.setDecoratedText(builder);
        searchField.getEditText().addTextChangedListener(searchWatcher);
    }

    protected void setSearchText(String text) {
        if (searchField == null || searchField.getEditText() == null) {
            return;
        }

        searchField.getEditText().removeTextChangedListener(searchWatcher);
        searchField.setTextValue(text);
        searchField.getEditText().addTextChangedListener(searchWatcher);
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // The adapter is created before the field search, so it exists even on screens without a
        // search field.
        optionAdapter = new OptionAdapter(activity, R.layout.dropdown_bundle_row, options);
        for (FormField formField : screen.fields) {
            // Only the first field marked JalriRaOptionSearch whose view is a FormFieldView
            // becomes the search field.
            if (!formField.params.contains("JalriRaOptionSearch")) {
                continue;
            }

            if (!(formField.view instanceof FormFieldView)) {
                continue;
            }

            searchField = (FormFieldView) formField.view;
            break;
        }

        if (searchField == null) {
            return;
        }

        optionsContainer = scrollView.findViewById(R.id.screen_content);
        attachField(searchField);
        createResultsList();
    }

    /**
     * Clears the field's status only in touch mode; during key navigation the field keeps its
     * status.
     */
    protected void hideKeyboardIfTouch() {
        if (resultsList.isInTouchMode()) {
            searchField.clearStatus();
        }
    }

    // Overridden by subclasses
    public String getOptionText(int position) {
        throw null;
    }

    public void filterOptions(String queryString) {
        // The base version only stops the layout listener.
        scrollView.removeOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void prepareRequest(FormParams params) {
        super.prepareRequest(params);
        // The selected option's JSON is added only while a choice stands; typing after choosing
        // clears it.
        if (selectedOption != null) {
            params.addJsonParams(selectedOption);
        }
    }

    @Override
    public void onFieldsCreated(Screen screen) {
        super.onFieldsCreated(screen);

        for (FormField formField : screen.fields) {
            if (!formField.params.contains("JalriRaOptionSearch")) {
                continue;
            }

            if (!(formField.view instanceof FormFieldView)) {
                continue;
            }

            // Posted so that attaching runs on a later handler turn, after field creation has
            // finished; unlike bindScreen, this loop does not stop at the first matching field.
            activity.getHandler().post(() -> attachFieldView(formField));
        }
    }

    public void onSearchDeactivated() {
        // The listener is removed first so the layout changes caused by collapsing are not handled
        // as search layout.
        scrollView.removeOnLayoutChangeListener(layoutListener);
        collapseResults();
    }

    private boolean isResultsShown() {
        // The list is VISIBLE from showResultsList until the collapse animation ends and sets it
        // GONE.
        return resultsList.getVisibility() == View.VISIBLE;
    }

    private void attachFieldView(FormField field) {
        attachField((FormFieldView) field.view);
    }
}
