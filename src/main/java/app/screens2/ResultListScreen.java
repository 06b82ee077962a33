/*
 * Lists JSON rows on a screen. bindScreen lays out the container as an optional header and
 * divider, then the rows, then the actions block, which holds the spinner, header text and add
 * button and must stay the last child. buildRows turns listData, the "list_data" array under
 * "screen_data", into CellModel rows; renderRows shows at most pageSize of them, and addRow picks
 * each row's view type. The show-more row raises pageSize by 20 and appends the next rows in an
 * invisible group, which slides in and is then unwrapped into the container. A row click copies
 * the row's raw JSON into launchData and runs an action, while handle and setListData replace the
 * data and render again from scratch.
 */
package app.screens2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ImageLabelButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.DividerView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.ActionMessageRow;
import com.gardafen.members.sdk.views.rows.ChildMessageRow;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.base.BaseScreen;
import app.message.CardRowData;
import app.message.CellModel;
import app.message.FileMessage;
import app.message.FilterModel;
import app.message.SectionRowData;
import app.message.MessageInboxTableRowData;
import app.res.ColorRes;
import app.res.ItemIds;
import app.res.ViewIds;
import app.util.DebugLog;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.JsonCallback;
import app.ui.ScreenParser;
import app.ui.rows.CardRowView;
import app.ui.rows.EmptyRowView;
import app.ui.rows.ExpandableRow;
import app.ui.rows.FilterCellRow;
import app.ui.rows.FilterHeaderRow;
import app.ui.rows.HeaderRow;
import app.ui.rows.ProfileRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that renders a JSON list as table rows in pages of pageSize, with an actions block kept
 * as the last child of container so rows are always inserted at getChildCount() - 1.
 */
public class ResultListScreen extends BaseScreen implements JsonCallback {
    /** The start of the links that run an action inside the app. */
    public static final String ACTION_URL_PREFIX = "http://gardafen/action/";
    /**
     * Actions block, built once by buildActionsView; onLayoutRefresh validates its FormElement
     * children.
     */
    private LinearLayout actionsLayout;
    /**
     * Same view as actionsLayout, cached so that a later bindScreen re-adds the existing block
     * instead of building a new one.
     */
    View actionsView;
    /**
     * Row source for getRowCount and hasMoreRows when usesListData is false or listData is null;
     * clearRows sets it to null.
     */
    JSONArray fallbackListData;
    /**
     * When set before bindScreen, it is placed at index 0 of container with a divider under it.
     */
    View headerView;
    /**
     * Spinner below the rows while they are being built.
     */
    View loadingView;
    /**
     * Raw "list_data" array; while it is null, buildRows leaves rows as they are.
     */
    JSONArray listData;
    /**
     * Row whose spinner onResume hides when the screen shows again after the action it started.
     */
    TableRow lastClickedRow;
    /**
     * Rows shown per render; each show-more click adds 20, giving 20, 40, 60 and so on.
     */
    int pageSize = 20;
    ArrayList<CellModel> rows = new ArrayList<>();
    /**
     * min(rows.size(), pageSize) from the last render; createDivider and hasMoreRows also read it.
     */
    int visibleCount;
    /**
     * Filter models of the current render; renderRows clears it and addRow refills it.
     */
    public ArrayList<FilterModel> filterRows = new ArrayList<>();

    /**
     * Inserts the appended group just above the actions block and lets ExpandAnimationListener
     * reveal it once it has been laid out.
     */
    private void addRowGroup(LinearLayout linearLayout) {
        LinearLayout linearLayout2 = this.container;
        linearLayout2.addView(linearLayout, linearLayout2.getChildCount() - 1);
        linearLayout.addOnLayoutChangeListener(new ExpandAnimationListener(this, linearLayout));
    }

    /**
     * Slides a freshly appended row group down into place, then unwraps its children into
     * container so later counting sees them as direct TableRow children.
     */
    class ExpandAnimationListener implements View.OnLayoutChangeListener {
        final LinearLayout layout;
        final ResultListScreen resultScreen;

        class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
            final ExpandAnimationListener owner;

            SlideUpdateListener(ExpandAnimationListener expandListener) {
                this.owner = expandListener;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // only the first three children are slid in
                int i;
                // Takes min(childCount, 3): with 5 rows, rows 0 to 2 follow the animated value and
                // rows 3 and 4 are not moved here.
                if (this.owner.layout.getChildCount() < 3) {
                    i = this.owner.layout.getChildCount();
                } else {
                    i = 3;
                }
                for (int i2 = 0; i2 < i; i2++) {
                    this.owner.layout.getChildAt(i2).setTranslationY(((Float) valueAnimator.getAnimatedValue()).floatValue());
                }
            }
        }

        class SlideEndListener implements Animator.AnimatorListener {
            final ExpandAnimationListener owner;

            SlideEndListener(ExpandAnimationListener expandListener) {
                this.owner = expandListener;
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            // moves the animated rows out of the temporary group straight into the list container
            @Override
            public void onAnimationEnd(Animator animator) {
                ExpandAnimationListener expandAnimationListener = this.owner;
                // The index is read before the group is removed, because indexOfChild returns -1
                // once it is no longer a child.
                int indexOfChild = expandAnimationListener.resultScreen.container.indexOfChild(expandAnimationListener.layout);
                List<View> arrayList = new ArrayList<>();
                for (int i = 0; i < this.owner.layout.getChildCount(); i++) {
                    arrayList.add(this.owner.layout.getChildAt(i));
                }
                // Children must be detached from the group before they can be added to
                // container, since a view can have only one parent.
                this.owner.layout.removeAllViews();
                ExpandAnimationListener expandAnimationListener2 = this.owner;
                expandAnimationListener2.resultScreen.container.removeView(expandAnimationListener2.layout);
                for (View addView : arrayList) {
                    // Raising the index after each insert keeps the rows in their group order: a
                    // group at index 22 holding 3 rows leaves them at 22, 23 and 24.
                    this.owner.resultScreen.container.addView(addView, indexOfChild);
                    indexOfChild++;
                }
            }
        }

        /**
         * Runs on layout changes of the group. It makes the invisible group visible and starts a
         * 150 ms decelerating slide from -175 × baseFontSize to 0, and stays registered until a
         * layout reports a non-zero height.
         */
        @Override
        public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
            this.layout.setVisibility(View.VISIBLE);
            // With baseFontSize 2, the rows start 350 pixels above their final place.
            ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{-175.0f * SdkTracker.baseFontSize, 0.0f});
            ofFloat.setDuration(150);
            ofFloat.setInterpolator(new DecelerateInterpolator());
            ofFloat.start();
            ofFloat.addUpdateListener(new SlideUpdateListener(this));
            ofFloat.addListener(new SlideEndListener(this));
            if (this.layout.getHeight() != 0) {
                this.layout.removeOnLayoutChangeListener(this);
            }
        }

        ExpandAnimationListener(ResultListScreen resultListScreen, LinearLayout linearLayout) {
            this.resultScreen = resultListScreen;
            this.layout = linearLayout;
        }
    }

    /**
     * Builds the show-more row: a full-width TableRow with screen-margin sides that holds one
     * call-to-action field.
     */
    private View createShowMoreRow() {
        RelativeLayout relativeLayout = new TableRow(this.activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        int dimensionPixelSize = this.activity.getResources().getDimensionPixelSize(ViewIds.screenMargin);
        layoutParams.setMargins(dimensionPixelSize, 0, dimensionPixelSize, 0);
        relativeLayout.setLayoutParams(layoutParams);
        // Any non-null tag under loadingTag marks this row, so renderRows leaves it out of the
        // shown-row count and removes it before appending.
        relativeLayout.setTag(ItemIds.loadingTag, Integer.valueOf(0));
        // The top padding is 20 × baseFontSize, rounded; baseFontSize 1.5 gives 30.
        relativeLayout.setPadding(0, Math.round(SdkTracker.baseFontSize * 20.0f), 0, 0);
        FormField formField = new FormField();
        formField.title = SdkTracker.appTheme.localize("Show more results");
        formField.color = this.screenData.barColor;
        formField.image = "icn-show-more";
        formField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                // Widens the page and appends, so rows already on screen stay and only the new
                // ones slide in.
                ResultListScreen.this.pageSize += 20;
                ResultListScreen.this.refreshRows(true);
            }
        };
        relativeLayout.addView(new CtaFieldView(this.activity, formField));
        return relativeLayout;
    }

    /**
     * Hides the spinner at once and posts the runnable to the activity's handler, so it runs after
     * the current message has finished.
     */
    private void hideSpinnerAndRun(Runnable runnable) {
        this.loadingView.setVisibility(View.GONE);
        if (runnable != null) {
            this.activity.getHandler().post(runnable);
        }
    }

    private void refreshRows(boolean append) {
        renderRows(append, null);
    }

    /**
     * A fresh render (append false) clears rows and dividers and builds rows straight into
     * container. An append builds an invisible group for the rows past those already shown. A
     * non-null runnable is posted in every branch.
     */
    private void renderRows(final boolean append, final Runnable runnable) {
        LinearLayout linearLayout;
        // Only a call that found the spinner hidden hides it again; a render started while the
        // spinner already shows leaves it visible.
        final boolean wasHidden = this.loadingView.getVisibility() == View.GONE;
        this.loadingView.setVisibility(View.VISIBLE);
        int i2 = 0;
        if (!append) {
            clearRows();
            linearLayout = null;
        } else {
            // when appending, rows already shown are kept and new ones start after them
            for (int i3 = 0; i3 < this.container.getChildCount(); i3++) {
                // i2 becomes the index of the first row to build: with 20 rows on screen, building
                // starts at index 20.
                if ((this.container.getChildAt(i3) instanceof TableRow) && !hasLoadingTag(this.container.getChildAt(i3))) {
                    i2++;
                }
            }
            linearLayout = new LinearLayout(this.activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setVisibility(View.INVISIBLE);
            for (int i4 = 0; i4 < this.container.getChildCount(); i4++) {
                View childAt = this.container.getChildAt(i4);
                // Drops the old show-more row; a new one is added after the new rows if more
                // remain.
                if (childAt.getTag(ItemIds.loadingTag) != null) {
                    this.container.removeView(childAt);
                }
            }
        }
        // After bindScreen the actions block keeps this count above 0.
        if (this.container.getChildCount() != 0) {
            prepareRows();
            updateEmptyMessage();
            // Example: 45 rows with pageSize 20 give 20; after two show-more clicks pageSize is 60
            // and this gives 45.
            this.visibleCount = this.rows.size();
            if (this.visibleCount > this.pageSize) {
                this.visibleCount = this.pageSize;
            }
            // A divider goes above the first row only on a fresh render, when hasHeader is true
            // and the first row is neither a message cell nor a header-extra cell. Because it is
            // placed before the actions block, it ends up above the rows added next.
            if (this.visibleCount > 0 && !this.rows.get(0).useMessageCell && !this.rows.get(0).useMessageHeaderExtraCell && hasHeader() && !append) {
                this.container.addView(createDivider(true, false), this.container.getChildCount() - 1);
            }
            this.filterRows.clear();
            if (this.visibleCount == 0) {
                if (wasHidden) {
                    hideSpinnerAndRun(runnable);
                } else if (runnable != null) {
                    this.activity.getHandler().post(runnable);
                }
            } else {
                // Starts at i2, so a fresh render builds rows 0 to visibleCount - 1 and an append
                // builds only the new ones, e.g. 20 to 39. addRow hands the group, which is null
                // on a fresh render, to each row's constructor.
                for (int i5 = i2; i5 < this.visibleCount; i5++) {
                    addRow(linearLayout, i5, this.rows.get(i5));
                }
                if (linearLayout != null) {
                    addRowGroup(linearLayout);
                }
                // Example: 45 rows with visibleCount 40 leave 5, so the show-more row is added
                // again.
                if (hasMoreRows()) {
                    this.container.addView(createShowMoreRow(), this.container.getChildCount() - 1);
                }
                // One-shot listener: after the next layout of the scroll view, it updates
                // impressions for the new rows and then removes itself.
                this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                        ResultListScreen.this.scrollView.updateImpressions();
                        ResultListScreen.this.scrollView.removeOnLayoutChangeListener(this);
                    }
                });
                // The spinner hide is itself posted, so it runs on a later pass of the handler,
                // not inside this call.
                if (wasHidden) {
                    this.activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ResultListScreen.this.hideSpinnerAndRun(runnable);
                        }
                    });
                } else if (runnable != null) {
                    this.activity.getHandler().post(runnable);
                }
            }
        } else if (runnable != null) {
            this.activity.getHandler().post(runnable);
        }
    }

    private boolean hasLoadingTag(View view) {
        return view.getTag(ItemIds.loadingTag) != null;
    }

    /**
     * Keeps the "empty_list_message" field in step with rows. While rows exist, the param
     * "JalriRaOptionIgnore" is present once and the view is hidden; when rows is empty, the param
     * is removed and the view shown. Nothing happens if the screen has no such field.
     */
    private void updateEmptyMessage() {
        FormField field = FormField.getFieldByName(this.screenData.fields, "empty_list_message");
        if (field != null) {
            boolean hasRows = !this.rows.isEmpty();
            int indexOf;
            if (hasRows) {
                // The contains check stops the param from being added again on each render.
                if (!field.params.contains("JalriRaOptionIgnore")) {
                    field.params.add("JalriRaOptionIgnore");
                }
            } else if (field.params.contains("JalriRaOptionIgnore")) {
                indexOf = field.params.indexOf("JalriRaOptionIgnore");
                if (indexOf >= 0) {
                    field.params.remove(indexOf);
                }
            }
            // The first call builds the field's view in container through addField; later calls
            // only change its visibility.
            if (field.view == null) {
                addField(this.container, null, field);
            }
            if (hasRows) {
                field.view.setVisibility(View.GONE);
            } else {
                field.view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE keeps the content's layout space, so the row does not change size while it loads.
     * Each of the two views is changed only if the row has it.
     */
    public static void showRowLoading(TableRow tableRow) {
        View findViewById = tableRow.findViewById(ItemIds.contentView);
        if (findViewById != null) {
            findViewById.setVisibility(View.INVISIBLE);
        }
        ProgressSpinner progressSpinner = (ProgressSpinner) tableRow.findViewById(ItemIds.loadingSpinner);
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);
            progressSpinner.announceForAccessibility(SdkTracker.appTheme.localize("Loading"));
        }
    }

    /**
     * Reverses showRowLoading; used for the clicked row on resume and for every direct row in
     * resetRows.
     */
    public static void hideRowLoading(TableRow tableRow) {
        View findViewById = tableRow.findViewById(ItemIds.contentView);
        if (findViewById != null) {
            findViewById.setVisibility(View.VISIBLE);
        }
        ProgressSpinner progressSpinner = (ProgressSpinner) tableRow.findViewById(ItemIds.loadingSpinner);
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the block once, with loadingView as its first child, so the spinner sits under the
     * rows and above the header text and add button. Later calls detach the cached block from its
     * current parent so that bindScreen can add it again.
     */
    private View buildActionsView() {
        View view = this.actionsView;
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.actionsView);
            }
            return this.actionsView;
        }
        this.actionsLayout = new LinearLayout(this.activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        // A screen named "MessageCenterDetail" gets a top margin of 5 × baseFontSize and no side
        // padding. Any other screen gets 20 × baseFontSize and screenMargin padding on both sides.
        if (!(getScreen() == null || getScreen().name == null || getScreen().name.isEmpty() || !getScreen().name.equals("MessageCenterDetail"))) {
            layoutParams.setMargins(0, Math.round(SdkTracker.baseFontSize * 5.0f), 0, 0);
        } else {
            layoutParams.setMargins(0, Math.round(SdkTracker.baseFontSize * 20.0f), 0, 0);
        }
        this.actionsLayout.setLayoutParams(layoutParams);
        this.actionsLayout.setOrientation(LinearLayout.VERTICAL);
        this.actionsLayout.addView(this.loadingView);
        int dimensionPixelSize = this.activity.getResources().getDimensionPixelSize(ViewIds.screenMargin);
        if (getScreen() != null && "MessageCenterDetail".equals(getScreen().name)) {
            dimensionPixelSize = 0;
        }
        this.actionsLayout.setPadding(dimensionPixelSize, 0, dimensionPixelSize, 0);
        // getHeaderText and getAddLabel both return empty strings here, so neither view is added
        // unless they are overridden.
        if (!getHeaderText().isEmpty()) {
            FormTextLabelTextView formTextLabelTextView = new FormTextLabelTextView(this.activity);
            formTextLabelTextView.setText(getHeaderText());
            FontStyle.setFont(formTextLabelTextView, FontFactory.fieldBodyFont());
            formTextLabelTextView.relinkText();
            formTextLabelTextView.setOnClickListener(this.rowClickListener);
            this.actionsLayout.addView(formTextLabelTextView);
        }
        if (!getAddLabel().isEmpty()) {
            FormField formField = new FormField();
            formField.title = getAddLabel();
            formField.color = "purple";
            formField.textColor = "black";
            formField.image = "cta-add-manually";
            formField.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {
                    ResultListScreen.this.onAddClicked();
                }
            };
            ImageLabelButton actionFieldView = new ImageLabelButton(this.activity, formField);
            this.actionsLayout.addView(actionFieldView);
        }
        this.actionsView = this.actionsLayout;
        return this.actionsView;
    }

    /**
     * Click handler for the header text; it calls the same onAddClicked hook as the add button.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ResultListScreen.this.onAddClicked();
        }
    };

    /**
     * Does nothing here; both the header text and the add button call it.
     */
    public void onAddClicked() {
    }

    /**
     * Runs an in-app action link of a row, "http://gardafen/action/<type>/<value>": a "call" link
     * opens the dialer on the number, any other type runs as the screen's action of that type and
     * value (e.g. ".../action/screen/ConsultationMembers" shows that screen).
     */
    public void handleActionUrl(String url) {
        // A link without the prefix is parsed whole. Example: path "call/555%20123" gives type
        // "call" and value "555 123" after Uri.decode, and opens the dialer on "tel:555 123". A
        // path with no slash, such as "refresh", gives that type with an empty value.
        String path = url.startsWith(ACTION_URL_PREFIX) ? url.substring(ACTION_URL_PREFIX.length()) : url;
        int slash = path.indexOf('/');
        Action action = new Action();
        action.type = slash == -1 ? path : path.substring(0, slash);
        action.value = slash == -1 ? "" : Uri.decode(path.substring(slash + 1));
        if (action.type.equals("call")) {
            startActionIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action.value)), action);
            return;
        }
        performAction(action, null);
    }

    /**
     * Opens a link of a row's links menu: action links run in the app (handleActionUrl), any other
     * link in the browser.
     */
    public void openUrl(String url) {
        if (url.startsWith(ACTION_URL_PREFIX)) {
            handleActionUrl(url);
            return;
        }
        startActionIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
    }

    /**
     * Returning true lets a fresh render put a divider above the first row.
     */
    public boolean hasHeader() {
        return true;
    }

    public void onDataReady(JSONObject jSONObject) {
    }

    /**
     * Clears the spinner that onRowClicked left on the clicked row.
     */
    @Override
    public void onResume() {
        TableRow tableRow = this.lastClickedRow;
        if (tableRow != null) {
            hideRowLoading(tableRow);
        }
    }

    /**
     * Highlighting stays on for rows whose model is null or not expanded and is turned off for
     * expanded ones.
     */
    public void setRowExpanded(TableRow tableRow, CellModel cellModel) {
        if (cellModel == null || !cellModel.expanded) {
            tableRow.enableHighlight();
        } else {
            tableRow.disableHighlight();
        }
    }

    /**
     * Removes every direct TableRow and DividerView child, including the show-more row and the
     * divider bindScreen put under headerView; the header and the actions block stay.
     */
    public void clearRows() {
        int i = 0;
        while (i < this.container.getChildCount()) {
            View childAt = this.container.getChildAt(i);
            if ((childAt instanceof TableRow) || (childAt instanceof DividerView)) {
                this.container.removeView(childAt);
                // Stepping back keeps i on the child that moved into the removed child's place.
                i--;
            }
            i++;
        }
        this.fallbackListData = null;
    }

    /**
     * Empty hook called at the start of each render, before the empty message is updated and the
     * page is counted.
     */
    public void prepareRows() {
    }

    // picks the row view type from the cell model and the concrete screen
    protected void addRow(LinearLayout linearLayout, int i, CellModel cellModel) {
        // The type checks run in this order and the first match wins: SectionRowData, FilterModel,
        // CardRowData, the useMessageCell flag, then header-extra or lower sub-label cells,
        // FileMessage, and PharmacyRow for the rest. A null model still gets a PharmacyRow.
        if (cellModel != null) {
            Object obj = null;
            if (cellModel instanceof SectionRowData) {
                ExpandableRow expandableRow = new ExpandableRow(this.activity, (SectionRowData) cellModel, this, linearLayout, i);
                obj = expandableRow;
                setRowExpanded(expandableRow, cellModel);
            } else if (cellModel instanceof FilterModel) {
                FilterModel filterModel = (FilterModel) cellModel;
                FilterHeaderRow filterHeaderRow = new FilterHeaderRow(this.activity, filterModel, this, linearLayout, i);
                obj = filterHeaderRow;
                filterModel.filterRowView = filterHeaderRow;
                // Each model keeps a link to its header row and is listed in filterRows for this
                // render.
                this.filterRows.add(filterModel);
                // A filter with a super header gets an extra HeaderRow built from the same model.
                if (filterHeaderRow.hasSuperHeader) {
                    new HeaderRow(this.activity, filterModel, this, linearLayout, i);
                }
            } else if (cellModel instanceof CardRowData) {
                if (this instanceof CareTeamListController) {
                    obj = new CardRowView(this.activity, (CardRowData) cellModel, this, linearLayout, i);
                } else {
                    obj = new ProfileRow(this.activity, cellModel, this, linearLayout, i);
                }
            } else if (cellModel.useMessageCell) {
                if (this instanceof MessageDetailScreen) {
                    ActionMessageRow actionMessageRow = new ActionMessageRow(this.activity, cellModel, this, linearLayout, i);
                    obj = actionMessageRow;
                    setRowExpanded(actionMessageRow, cellModel);
                } else if (this instanceof MessageCenterScreen) {
                    if (cellModel instanceof MessageInboxTableRowData) {
                        // On the message center, the first row gets a full-width divider above it.
                        // For plain message rows this happens only when messageID is set and is
                        // not the string "null".
                        if (i == 0) {
                            this.container.addView(createDivider(true, true), this.container.getChildCount() - 1);
                        }
                        obj = new ChildMessageRow(this.activity, (MessageInboxTableRowData) cellModel, this, linearLayout, i);
                    } else {
                        // True only for the first row whose messageID is the string "null"; it is
                        // passed to MessageRow as the last argument.
                        boolean firstWithoutId = i == 0 && cellModel.tdMessage.messageID.equals("null");
                        if (i == 0) {
                            String str = cellModel.tdMessage.messageID;
                            if (str != null && !str.equals("null")) {
                                this.container.addView(createDivider(true, true), this.container.getChildCount() - 1);
                            }
                        }
                        obj = new MessageRow(this.activity, cellModel, this, linearLayout, i, firstWithoutId);
                    }
                }
            } else {
                CellModel cellModel2 = null;
                // The next model, or null for the last row, decides the last argument of
                // FilterCellRow through isSimpleRow.
                if (cellModel.useMessageHeaderExtraCell || (cellModel.subLabelLower != null && !cellModel.subLabelLower.toString().isEmpty())) {
                    try {
                        cellModel2 = this.rows.get(i + 1);
                    } catch (IndexOutOfBoundsException unused) {
                    }
                    FilterCellRow filterCellRow = new FilterCellRow(this.activity, cellModel, this, linearLayout, i, isSimpleRow(cellModel2));
                    setRowExpanded(filterCellRow, cellModel);
                    obj = filterCellRow;
                } else if (cellModel instanceof FileMessage) {
                    obj = new EmptyRowView(this.activity, cellModel, this, linearLayout, i);
                } else {
                    PharmacyRow pharmacyRow = new PharmacyRow(this.activity, cellModel, this, linearLayout, i);
                    obj = pharmacyRow;
                    setRowExpanded(pharmacyRow, cellModel);
                }
            }
            if (obj != null) {
                DebugLog.logInfo(this, "Adding row of type: " + obj.getClass().getSimpleName());
            }
        } else {
            new PharmacyRow(this.activity, cellModel, this, linearLayout, i);
        }
    }

    /**
     * Returns null when "screen_data" is missing or not a JSON object, or when it holds no
     * "list_data" array.
     */
    public JSONArray getListData() {
        Object obj = this.screenData.data.get("screen_data");
        if (obj == null || !(obj instanceof JSONObject)) {
            return null;
        }
        return ((JSONObject) obj).optJSONArray("list_data");
    }

    /**
     * Side margins are screenMargin unless noSideMargin is set. The top margin is 25 ×
     * baseFontSize when withTopMargin is set, e.g. 50 for baseFontSize 2. The tag under dividerTag
     * marks the view as a divider.
     */
    public View createDivider(boolean withTopMargin, boolean noSideMargin) {
        DividerView dividerView = new DividerView(this.activity);
        // Colour 0 is fully transparent, so a divider made while visibleCount is 0, such as the
        // one bindScreen adds before the first render, cannot be seen.
        if (this.visibleCount == 0) {
            dividerView.setBackgroundColor(0);
        } else {
            dividerView.setBackgroundColor(this.activity.getResources().getColor(ColorRes.dividerColor));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, this.activity.getResources().getDimensionPixelSize(ViewIds.dividerHeight));
        int dimensionPixelSize = this.activity.getResources().getDimensionPixelSize(ViewIds.screenMargin);
        int topMargin = 0;
        if (withTopMargin) {
            topMargin = Math.round(SdkTracker.baseFontSize * 25.0f);
        }
        if (noSideMargin) {
            dimensionPixelSize = 0;
        }
        layoutParams.setMargins(dimensionPixelSize, topMargin, dimensionPixelSize, 0);
        dividerView.setLayoutParams(layoutParams);
        dividerView.setTag(ItemIds.dividerTag, Boolean.valueOf(true));
        return dividerView;
    }

    /**
     * Compares the available count with visibleCount. The count is rows.size() on the listData
     * path and otherwise the fallback array's length, or 0 when there is none. Example: 45 rows
     * with visibleCount 40 give true; 45 with 45 give false.
     */
    public boolean hasMoreRows() {
        int i;
        if (!usesListData() || this.listData == null) {
            JSONArray jSONArray = this.fallbackListData;
            if (jSONArray != null) {
                i = jSONArray.length();
            } else {
                i = 0;
            }
        } else {
            i = this.rows.size();
        }
        if (i > this.visibleCount) {
            return true;
        }
        return false;
    }

    /**
     * Returning true makes getRowCount and hasMoreRows prefer listData over fallbackListData.
     */
    public boolean usesListData() {
        return true;
    }

    /**
     * True only for a non-null model that is not a filter, card or message cell and has either the
     * header-extra flag or a non-empty lower sub-label.
     */
    public boolean isSimpleRow(CellModel cellModel) {
        if (cellModel == null || (cellModel instanceof FilterModel) || (cellModel instanceof CardRowData) || cellModel.useMessageCell || (!cellModel.useMessageHeaderExtraCell && (cellModel.subLabelLower == null || cellModel.subLabelLower.toString().isEmpty()))) {
            return false;
        }
        return true;
    }

    /**
     * Uses the "emtpy_state_screen_title" value only when empty is true and that value is a
     * String; otherwise it returns the screen's title.
     */
    public String getEmptyTitle(boolean empty) {
        Object obj = this.screenData.data.get("emtpy_state_screen_title");
        return (!empty || !(obj instanceof String)) ? this.screenData.title : (String) obj;
    }

    /**
     * The bar's title: the empty state's title while the list shows no rows.
     */
    @Override
    public String getTitle() {
        return getEmptyTitle(this.rows.isEmpty());
    }

    public String getAddLabel() {
        return "";
    }

    public String getHeaderText() {
        return "";
    }

    /**
     * Copies the clicked row's raw JSON into launchData; a "runAction" object in it replaces the
     * screen's default action.
     */
    public void onRowClicked(TableRow tableRow) {
        // Hides the spinners on all rows before this row's spinner may be shown again below.
        resetRows();
        this.lastClickedRow = tableRow;
        CellModel cellModel = (CellModel) tableRow.getTag(ItemIds.rowDataTag);
        DebugLog.logInfo(this, "row clicked: " + cellModel.rawData);
        if (cellModel.rawData != null) {
            try {
                // Emptied first so that no key from an earlier click stays. An exception part way
                // through leaves only the keys copied so far.
                this.launchData.clear();
                Iterator<String> keys = cellModel.rawData.keys();
                while (keys.hasNext()) {
                    String str = keys.next();
                    this.launchData.put(str, cellModel.rawData.get(str));
                }
            } catch (Exception unused) {
            }
        }
        // When there is no "runAction" object, this is the screen's own Action, so the data set
        // below stays on it.
        Action action = this.screenData.action;
        Object obj = this.launchData.get("runAction");
        if (obj instanceof JSONObject) {
            action = ScreenParser.parseStandaloneAction((JSONObject) obj);
        }
        // With no copied data, the action is not run and an error dialog is shown instead.
        if (this.launchData.size() > 0) {
            try {
                action.data = new JSONObject();
                action.data.put("selectedData", cellModel.rawData);
                // Only url and document actions show the row spinner; onResume or the next click
                // hides it again.
                if (isUrlAction(action)) {
                    showRowLoading(tableRow);
                }
            } catch (Exception unused2) {
            }
            performAction(action, null);
        } else {
            this.activity.showDialog(SdkTracker.appTheme.localize("Error"), null, SdkTracker.appTheme.localize("Something went wrong, please try again or reload this screen."), this.activity.getString(android.R.string.ok), null, false, null);
        }
    }

    static boolean isUrlAction(Action action) {
        if (action.type.equals("url")) {
            return true;
        }
        return action.type.equals("document");
    }

    /**
     * Each element needs an object under "cell_data" for its title and subtitle, and the whole
     * element is passed as the third argument. Other elements are skipped, so rows can be shorter
     * than listData: 5 elements with one lacking "cell_data" give 4 rows, while getRowCount still
     * reports 5.
     */
    public void buildRows() {
        if (this.listData != null) {
            this.rows.clear();
            for (int i = 0; i < this.listData.length(); i++) {
                JSONObject optJSONObject = this.listData.optJSONObject(i);
                if (optJSONObject != null) {
                    JSONObject optJSONObject2 = optJSONObject.optJSONObject("cell_data");
                    if (optJSONObject2 != null) {
                        CellModel cellModel = new CellModel(optJSONObject2.optString("title"), optJSONObject2.optString("subtitle"), optJSONObject, this);
                        this.rows.add(cellModel);
                    }
                }
            }
        }
    }

    /**
     * The title is chosen from getRowCount before rows are rebuilt; then the list is rebuilt and
     * rendered from scratch.
     */
    public void setListData(JSONArray jSONArray) {
        this.listData = jSONArray;
        if (this.navigator.titleView != null) {
            if (getRowCount() == 0) {
                this.navigator.titleView.setText(getEmptyTitle(true));
            } else {
                this.navigator.titleView.setText(getEmptyTitle(false));
            }
        }
        buildRows();
        renderRowsSimple();
    }

    public void renderRowsSimple() {
        renderRows(false, null);
    }

    /**
     * Fresh render that posts runnable to the activity's handler.
     */
    public void renderRowsThen(Runnable runnable) {
        renderRows(false, runnable);
    }

    public void resetRows() {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childAt = this.container.getChildAt(i);
            if (childAt instanceof TableRow) {
                hideRowLoading((TableRow) childAt);
            }
        }
    }

    /**
     * Order matters. screenData and the hidden spinner must exist before buildActionsView puts the
     * spinner in the block, and the block is added after the header so that rows inserted at
     * getChildCount() - 1 land before it.
     */
    @Override
    public void bindScreen(Screen screen) {
        this.screenData = screen;
        if (this.loadingView == null) {
            this.loadingView = new ProgressBar(this.activity);
            this.loadingView.setVisibility(View.GONE);
        }
        this.listData = getListData();
        super.bindScreen(screen);
        if (this.navigator.titleView != null) {
            if (getRowCount() == 0) {
                this.navigator.titleView.setText(getEmptyTitle(true));
            } else {
                this.navigator.titleView.setText(getEmptyTitle(false));
            }
        }
        // The header goes to index 0 and its divider to index 1; the first fresh render removes
        // that divider again through clearRows.
        if (this.headerView != null) {
            this.container.addView(this.headerView, 0);
            this.container.addView(createDivider(false, false), 1);
        }
        this.container.addView(buildActionsView());
        buildRows();
        renderRowsSimple();
    }

    /**
     * Counts every listData element, including those buildRows skips, else the fallback array,
     * else 0.
     */
    public int getRowCount() {
        if (usesListData() && this.listData != null) {
            return this.listData.length();
        }
        JSONArray jSONArray = this.fallbackListData;
        if (jSONArray != null) {
            return jSONArray.length();
        }
        return 0;
    }

    /**
     * Fonts are reapplied only to direct TableRow children; FormElement children of the actions
     * block are validated.
     */
    @Override
    public void onLayoutRefresh() {
        super.onLayoutRefresh();
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childAt = this.container.getChildAt(i);
            if (childAt instanceof TableRow) {
                ((TableRow) childAt).applyFonts();
            }
        }
        LinearLayout linearLayout = this.actionsLayout;
        if (linearLayout != null) {
            for (int i2 = 0; i2 < linearLayout.getChildCount(); i2++) {
                View childAt2 = linearLayout.getChildAt(i2);
                if (childAt2 instanceof FormElement) {
                    ((FormElement) childAt2).validate();
                }
            }
        }
    }

    /**
     * JsonCallback result: the object is stored as "screen_data", and its "list_data" array then
     * replaces the list and is rendered from scratch. A null object is ignored.
     */
    @Override
    public void handle(JSONObject jSONObject) {
        if (jSONObject != null) {
            this.screenData.data.put("screen_data", jSONObject);
            setListData(getListData());
        }
    }
}
