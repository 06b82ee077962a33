/*
 * Builds a collapsible filter section from a FilterModel's raw JSON: a header with title, summary,
 * arrow and divider, and below it one checkable row per object in "filter_options". The
 * constructor computes pixel heights and builds the header, then the options, then binds the row;
 * none of this runs when the model or its raw data is null. Tapping an option writes its
 * "selected" flag into its "cell_data", refreshes the summary and may call syncFilterRows. Tapping
 * the header animates currentHeight, which onMeasure applies, and while expanded a scroll listener
 * keeps the header at the scroll view's top.
 */
package app.ui.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.CheckMarkButton;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.message.FilterModel;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.ui.FontFactory;
import app.ui.TypefaceSpan;
import app.screens2.FilterScreen;
import app.screens2.ResultListScreen;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterHeaderRow extends TableRow {
    private FilterModel filterData;
    private ResultListScreen callback;
    private Context context;
    private float density = getResources().getDisplayMetrics().density;
    /**
     * These heights are static, so every instance shares them, and each constructor recomputes
     * them from its own display density.
     */
    private static int headerHeight = 0;
    private static int rowHeight = 0;
    private static int spacerHeight = 0;
    /**
     * Starts at headerHeight and grows in buildOptions by two spacers plus one rowHeight per
     * option object, giving the full open height.
     */
    private int expandedHeight = 0;
    /**
     * The height onMeasure forces on the row. The expand and collapse animators move it between
     * headerHeight and expandedHeight.
     */
    private int currentHeight = 0;
    /**
     * Last laid-out width, 0 until the first layout. onLayout compares the new width against it.
     */
    private int lastWidth = 0;
    private int index;
    /**
     * Header height plus the divider height. It is the height of headerLayout and the top margin
     * of the options list.
     */
    private int topOffset;
    private boolean expanded = false;
    private boolean animating = false;
    private RelativeLayout headerLayout;
    private LinearLayout optionsLayout;
    private LinearLayout parentLayout;
    private ImageView arrowView;
    private ScreenScrollView scrollView;
    public boolean hasSuperHeader = false;
    private ArrayList<String> selectedTitles;
    public TextView titleView;
    /**
     * Option rows keyed by their title. A later option with the same title replaces the earlier
     * entry, and options without a title share the key "".
     */
    public HashMap<String,View> cellViews = new HashMap<>();

    public FilterHeaderRow(MainActivity ctx, FilterModel filterData, ResultListScreen callback, LinearLayout parentLayout, int index) {
        super(ctx);

        // At density 2 these give 110, 90 and 26 pixels.
        headerHeight = (int) Math.round(density*55);
        rowHeight = (int) Math.round(density*45);
        spacerHeight = (int) Math.round(density*13);
        expandedHeight = headerHeight;
        currentHeight = headerHeight;

        if ((filterData != null) && (filterData.rawData != null)) {
            this.context = ctx;
            // Titles in this list are shown as selected in buildOptions even when their JSON flag
            // is false.
            this.selectedTitles = filterData.selectedFilter;
            this.topOffset = headerHeight + ctx.getResources().getDimensionPixelSize(ViewIds.dividerHeight);
            this.filterData = filterData;
            this.callback = callback;
            this.parentLayout = parentLayout;
            this.index = index;
            backgroundView = this;

            // The header must exist before buildOptions, because selected options call
            // updateHeaderText on titleView and headerLayout.
            setHeaderView(ctx);
            buildOptions();

            addView(headerLayout);
            bindRows();

            if (this.filterData.rawData.has("filter_super_header")) {
                hasSuperHeader = true;
            }
        }
    }


    // Listener for scroll changes, keeps the header sticky while expanded
    private ScrollChangeListener scrollListener = new ScrollChangeListener() {
        @Override
        public void onScrollChanged() {
            if (!expanded) {
                headerLayout.setTranslationY(0);
            } else {
                // Compares the row's top edge with the scroll view's top edge, both in screen
                // coordinates.
                int[] location = new int[] { 0, 0 };
                FilterHeaderRow.this.getLocationOnScreen(location);

                int[] scrollLocation = new int[] { 0, 0 };
                scrollView.getLocationOnScreen(scrollLocation);

                // if the filter is in the viewport
                if ((location[1] <= scrollLocation[1]) && (location[1] + currentHeight >= scrollLocation[1])) {
                    // While at least topOffset of the row stays below the scroll view's top, the
                    // header shifts down by how far the row has passed that edge. Otherwise it
                    // stops at currentHeight - headerHeight. Example at density 1 with a 1-pixel
                    // divider (topOffset 56) and currentHeight 216, scroll top at 300: with the
                    // row top at 200, 200+216-56 = 360 >= 300, so the shift is 100. With the row
                    // top at 100, 260 < 300, so the header rests at 161.
                    if ((location[1] + currentHeight - topOffset >= scrollLocation[1])) {
                        headerLayout.setTranslationY(scrollLocation[1] - location[1]);
                    } else {
                        headerLayout.setTranslationY(currentHeight - headerHeight);
                    }
                } else {
                    // A row that starts below the scroll view's top edge, or has scrolled fully
                    // above it, shows its header unshifted.
                    headerLayout.setTranslationY(0);
                }
            }
        }
    };


    // Expand/collapse the header, removing scroll listeners when collapsed
    private void collapse() {
        // Returns at once while collapsed or while either 250 ms animation runs, so repeated taps
        // start nothing new.
        if (!expanded || animating) {
            return;
        }

        ValueAnimator collapse = ValueAnimator.ofFloat(expandedHeight, headerHeight);
        collapse.setDuration(250);
        collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                // Turns the arrow from 0 back to 180 degrees, the collapsed orientation set in
                // setHeaderView.
                arrowView.setRotation(animation.getAnimatedFraction()*180);
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                // requestLayout reruns onMeasure, which applies the new currentHeight.
                requestLayout();
            }
        });

        animating = true;
        collapse.start();
        collapse.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(Animator animation) {
                // expanded stays true until the animation ends, so the sticky-header logic keeps
                // running while the row shrinks.
                expanded = false;
                animating = false;

                // Reset the header translation
                headerLayout.setTranslationY(0);

                if (scrollView != null) {
                    // Removes the listener that expand registered.
                    scrollView.removeScrollListener(scrollListener);
                }
            }
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
    }
    private void expand() {
        if (expanded || animating) {
            return;
        }

        if (scrollView == null) {
            // The lookup waits until the first expand, when the row has a parent. The result is
            // kept for later expands.
            scrollView = findScrollView(getParent());
        }
        if (scrollView != null) {
            // Registered at the start, but until the animation ends expanded is false and the
            // listener only resets the header translation.
            scrollView.addScrollListener(scrollListener);
        }

        ValueAnimator expand = ValueAnimator.ofFloat(headerHeight, expandedHeight);
        expand.setDuration(250);
        expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                // Turns the arrow from 180 to 0 degrees.
                arrowView.setRotation(180 - animation.getAnimatedFraction()*180);
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                requestLayout();
            }
        });

        animating = true;
        expand.start();
        expand.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(Animator aninmation) {
                expanded = true;
                animating = false;
            }
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
    }

    // Recursively search up parent nodes for the screen scroll view parent
    private ScreenScrollView findScrollView(ViewParent parent) {
        // Walks getParent upward until a ScreenScrollView is found. Reaching the root returns
        // null, and expand and collapse then skip the listener calls.
        if (parent == null) return null;
        else if (parent instanceof ScreenScrollView) return (ScreenScrollView) parent;
        else return findScrollView(parent.getParent());
    }


    /**
     * Builds the summary from the current "selected" flags in the JSON, not from selectedTitles.
     */
    private String selectionSummary() {
        if (this.filterData.rawData == null) {
            return "";
        }

        JSONArray options = this.filterData.rawData.optJSONArray("filter_options");

        if (options == null) {
            return "";
        }

        Pair<ArrayList<String>,Integer> selectedFilters = FilterHeaderRow.collectSelected(options, "title");
        ArrayList<String> ret = selectedFilters.first;
        Integer size = selectedFilters.second;
        String sum = "";

        // With three options, all selected gives "(All)" with the localized word, one selected
        // titled Red gives "(Red)", two give "(2)" and none gives "". The count includes only
        // options with "cell_data", so an array without any gives "(All)" since 0 equals 0. A
        // selected option with an empty title counts in size but not in the list.
        if (ret.size() == size) {
            sum = "("+SdkTracker.appTheme.localize("All") + ")";
        } else if (ret.size() == 1) {
            sum = "(" + ret.get(0) + ")";
        } else if (ret.size() > 1) {
            sum = "(" + ret.size() + ")";
        }

        return sum;
    }

    /**
     * Returns the non-empty values of key from selected options, paired with the number of options
     * that have a "cell_data" object. Entries that are not objects or lack "cell_data" are skipped
     * and not counted.
     */
    public static Pair<ArrayList<String>,Integer> collectSelected(JSONArray options, String key) {
        ArrayList<String> selectedTitles = new ArrayList<>();
        int size = 0;

        for (int i = 0; i < options.length(); i++) {
            JSONObject optionData = options.optJSONObject(i);
            if (optionData == null) continue;

            JSONObject optionCellData = optionData.optJSONObject("cell_data");
            if (optionCellData == null) continue;

            size++;

            if (optionCellData.optBoolean("selected"))  {
                String title = optionCellData.optString(key);
                if (!title.isEmpty()) {
                    selectedTitles.add(title);
                }
            }
        }

        return new Pair<>(selectedTitles,size);
    }

    private void buildOptions() {
        optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin places the list below the header and its divider.
        listParams.topMargin = topOffset;
        optionsLayout.setLayoutParams(listParams);
        optionsLayout.setBackgroundColor(getResources().getColor(ColorRes.filterOptionsBackground));
        addView(optionsLayout);

        JSONArray options = this.filterData.rawData.optJSONArray("filter_options");
        if (options != null) {
            // The spacers above and below the option rows add 2*spacerHeight to the open height.
            expandedHeight += spacerHeight*2;

            View spacer = new View(context);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight);
            spacer.setLayoutParams(spacerParams);
            optionsLayout.addView(spacer);

            for (int i = 0; i < options.length(); i++) {
                final JSONObject optionData = options.optJSONObject(i);
                // Non-object entries get no row and add no height. Objects without "cell_data"
                // still get a row with an empty title.
                if (optionData == null) continue;

                final FrameLayout optionLayout = new FrameLayout(context);
                optionLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
                optionLayout.setPadding(Math.round(density*25) ,0,0,0);
                optionLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                final JSONObject optionCellData = optionData.optJSONObject("cell_data");
                final String title = optionCellData == null ? "" : optionCellData.optString("title");
                boolean selected = optionCellData != null && optionCellData.optBoolean("selected");

                // Either a true JSON flag or a match in selectedTitles marks the option. A
                // non-empty title implies cell_data exists, so a selected option always has a
                // non-null optionCellData below.
                if (!title.isEmpty() && (selectedTitles != null) && (selectedTitles.contains(title))) {
                    selected = true;
                }

                final TextView optionText = new TextView(context);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER_VERTICAL;
                optionText.setLayoutParams(textParams);
                optionText.setPadding(Math.round(density*47.5f),0,Math.round(density*8),0);
                optionText.setText(title);
                optionText.setGravity(Gravity.CENTER_VERTICAL);
                optionText.setTextColor(Color.BLACK);
                // Titles get two lines in the fixed-height row, and longer ones are cut with an
                // ellipsis at the end.
                optionText.setLines(2);
                FontStyle.setFont(optionText,FontFactory.fieldBodyFont());
                optionText.setEllipsize(TextUtils.TruncateAt.END);

                optionLayout.addView(optionText);

                final CheckMarkButton checkMark = new CheckMarkButton(context, null);
                checkMark.setClickable(false);
                if (selected) {
                    checkMark.setChecked(true);
                    optionText.setTextColor(getCheckedColor());
                    // Writes true back into the JSON, so a title matched only through
                    // selectedTitles also counts in selectionSummary.
                    setSelectedFlag(optionCellData, true);
                    updateHeaderText(selectionSummary(),titleView);

                    if (!SdkTracker.debugMode) {
                        optionLayout.setContentDescription(
                                SdkTracker.appTheme.localize("%s, checkbox.", title) + " " +
                                        SdkTracker.appTheme.localize("Checked.") + " " +
                                        SdkTracker.appTheme.localize("Double tap to activate.")
                        );
                    }
                }

                // Unchecked options get the "Not checked." description here. Checked ones already
                // got theirs above.
                if (!SdkTracker.debugMode && !checkMark.isChecked()) {
                    optionLayout.setContentDescription(
                            SdkTracker.appTheme.localize("%s, checkbox.", title) + " " +
                                    SdkTracker.appTheme.localize("Not checked.") + " " +
                                    SdkTracker.appTheme.localize("Double tap to activate.")
                    );
                }

                optionLayout.addView(checkMark);
                ((FrameLayout.LayoutParams) checkMark.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

                optionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The check mark itself is not clickable, so the whole option row is the
                        // touch target. The checked state is read after performClick.
                        checkMark.performClick();
                        boolean isChecked = checkMark.isChecked();

                        if (isChecked) {
                            optionText.setTextColor(getCheckedColor());

                            if (!SdkTracker.debugMode) {
                                optionLayout.setContentDescription(
                                        SdkTracker.appTheme.localize("%s, checkbox.", title) + " " +
                                                SdkTracker.appTheme.localize("Checked.") + " " +
                                                SdkTracker.appTheme.localize("Double tap to activate.")
                                );
                            }
                        } else {
                            optionText.setTextColor(Color.BLACK);

                            if (!SdkTracker.debugMode) {
                                optionLayout.setContentDescription(
                                        SdkTracker.appTheme.localize("%s, checkbox.", title) + " " +
                                                SdkTracker.appTheme.localize("Not checked.") + " " +
                                                SdkTracker.appTheme.localize("Double tap to activate.")
                                );
                            }
                        }

                        // Updates the JSON before the summary, because selectionSummary reads the
                        // flags back from it.
                        setSelectedFlag(optionCellData, isChecked);
                        updateHeaderText(selectionSummary(), FilterHeaderRow.this.titleView);

                        // Only a FilterScreen callback is told which title changed, along with
                        // this header's title view.
                        if (FilterHeaderRow.this.callback instanceof FilterScreen) {
                            ((FilterScreen)FilterHeaderRow.this.callback).syncFilterRows(title,FilterHeaderRow.this.titleView);
                        }
                    }
                });

                optionsLayout.addView(optionLayout);

                // Example: three options at density 1 give 55 + 26 + 3*45 = 216 pixels.
                expandedHeight += rowHeight;
                cellViews.put(title,optionLayout);
            }

            spacer = new View(context);
            spacerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight);
            spacer.setLayoutParams(spacerParams);
            optionsLayout.addView(spacer);
        }
    }

    /**
     * Sets the field body font on the title and on the first child of each option row, which
     * buildOptions makes the option's TextView. Spacer views are skipped because they are not
     * FrameLayouts.
     */
    private void applyFonts2() {
        if (titleView != null) {
            FontStyle.setFont(this.titleView, FontFactory.fieldBodyFont());
        }

        if (optionsLayout != null) {
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                View v = optionsLayout.getChildAt(i);

                if (v instanceof FrameLayout) {
                    FrameLayout optionLayout = (FrameLayout) v;
                    View vv = optionLayout.getChildAt(0);

                    if (vv instanceof TextView) {
                        TextView optionText = (TextView) vv;
                        FontStyle.setFont(optionText, FontFactory.fieldBodyFont());
                    }
                }
            }
        }
    }

    // Removes and then puts the selected flag
    private static void setSelectedFlag(JSONObject optionCellData, boolean selected) {
        // A null object throws inside the try. The exception is printed and nothing is written.
        try {
            optionCellData.remove("selected");
            optionCellData.put("selected", selected);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setHeaderView(Context ctx) {
        headerLayout = new RelativeLayout(ctx);
        headerLayout.setBackgroundColor(Color.WHITE);
        // The header's height is topOffset, so it also holds the divider drawn below the title
        // area.
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, topOffset);
        headerLayout.setLayoutParams(listParams);

        int p = ctx.getResources().getDimensionPixelSize(ViewIds.rowSidePadding);
        // Side padding comes from the rowSidePadding dimension and applies to the whole row.
        setPadding(p,0,p,0);

        titleView = new TextView(ctx);
        applyFonts2();
        titleView.setMaxLines(3);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // The 70 dp right padding keeps the title clear of the arrow, which sits 20 dp from the
        // right edge.
        titleView.setPadding(Math.round(density*10),0,Math.round(density*70),0);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        titleView.setLayoutParams(textParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        headerLayout.addView(titleView);
        // Sets the title with no summary. Selected options later refresh it from buildOptions.
        updateHeaderText("", titleView);

        arrowView = new ImageView(ctx);
        arrowView.setImageResource(DrawableIds.expandArrow);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.rightMargin = Math.round(density*20);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.topMargin = Math.round(density*22);
        arrowView.setLayoutParams(arrowParams);
        // 180 degrees marks the collapsed state, and expand animates it to 0.
        arrowView.setRotation(180);
        arrowView.setColorFilter(0xFFBBBBBB);

        headerLayout.addView(arrowView);

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // expanded changes only when an animation ends. A tap during an animation
                // therefore repeats the same call, which then returns at once.
                if (!expanded) {
                    expand();

                    if (!SdkTracker.debugMode) {
                        // Swaps the word in the existing description instead of rebuilding it with
                        // updateHeaderText.
                        headerLayout.setContentDescription(headerLayout.getContentDescription().toString().replace("expand", "collapse"));
                    }
                } else {
                    collapse();

                    if (!SdkTracker.debugMode) {
                        headerLayout.setContentDescription(headerLayout.getContentDescription().toString().replace("collapse", "expand"));
                    }
                }
            }
        });

        View line = new View(ctx);
        line.setBackgroundColor(ctx.getResources().getColor(ColorRes.dividerColor));

        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ctx.getResources().getDimensionPixelSize(ViewIds.dividerHeight));
        // The divider sits directly under the headerHeight title area, inside the topOffset-high
        // header.
        lineParams.topMargin = headerHeight;
        line.setLayoutParams(lineParams);
        headerLayout.addView(line);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Also reapplies the font to the header title and to the option titles.
        applyFonts2();
    }

    protected void bindRows() {
        bindSubLabel(callback, filterData, this);
        bindBrandColor(this.filterData);
        bindBrandedBadge(this.filterData);
        bindImage(callback, this.filterData);
        bindRightLabel(this.filterData);
        applyLinksV1(callback, this.filterData);
        bindNameLabel(this.filterData);
        bindMessageSender(this.filterData);
        bindPlaceholderImage(this.filterData);
        bindUnreadCount(this.filterData);
        bindBodyText(this.filterData, callback);
        bindBackground(callback, this.filterData,index);
        bindStoredImages(callback,this.filterData);
        bindBodyLabel(this.filterData);
        addToLayout(callback, this.filterData, this.index, this.parentLayout);
    }

    public void updateHeaderText(String optionSummary, TextView gTitleView) {
        SpannableStringBuilder str = new SpannableStringBuilder();
        // optString gives "" when "filter_header" is missing, so the first spans then cover an
        // empty range.
        String header = this.filterData.rawData.optString("filter_header");
        str.append(header);
        str.setSpan (new TypefaceSpan(FontFactory.fieldBodyFont().getTypeface()), 0, header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan (new ForegroundColorSpan(Color.BLACK), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String desc = SdkTracker.appTheme.localize("%s filter header.", header) + " ";

        // Example: header Color with summary "(2)" shows "Color (2)", with "(2)" in the checked
        // color. A null or empty summary leaves only the header and a "Nothing selected"
        // description.
        if (optionSummary != null && !optionSummary.isEmpty()) {
            optionSummary = " " + optionSummary;
            str.append(optionSummary);
            str.setSpan (new TypefaceSpan(FontFactory.fieldBodyFont().getTypeface()), str.length() - optionSummary.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan (new ForegroundColorSpan(getCheckedColor()), str.length() - optionSummary.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            desc += SdkTracker.appTheme.localize("Currently selected: %s", optionSummary);
        } else {
            desc += SdkTracker.appTheme.localize("Nothing selected");
        }


        // The hint reflects expanded at the time of the call, which stays false until an expand
        // animation finishes.
        if (expanded) {
            desc += ". " + SdkTracker.appTheme.localize("Double tap to collapse.");
        } else {
            desc += ". " + SdkTracker.appTheme.localize("Double tap to expand.");
        }

        // In debug mode no content description is set, though the title text is still updated.
        if (!SdkTracker.debugMode) {
            headerLayout.setContentDescription(desc);
        }

        gTitleView.setText(str);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only trigger the scroll change listener when the width changes, after the first layout
        int w = getWidth();
        // The first layout only records the width. Later width changes rerun the scroll logic so
        // that a shifted header is repositioned.
        if (w != this.lastWidth) {
            if (this.lastWidth != 0) {
                scrollListener.onScrollChanged();
            }
            this.lastWidth = w;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent offers, the row measures to exactly currentHeight, so its
        // height follows the animation.
        int desiredHeightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, desiredHeightMeasureSpec);
    }

    /**
     * Gets the color used for checked options and the selection summary
     * @return color value
     */
    private int getCheckedColor() {
        return getResources().getColor(ColorRes.highlight);
    }
}
