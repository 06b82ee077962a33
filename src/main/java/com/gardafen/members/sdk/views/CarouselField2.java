/*
 * Builds a vertical form element that stacks a paging carousel above a dot page indicator, both
 * bound to one FormField. The constructor only links the field and sets outer margins;
 * setUpCarousel then creates the pager and indicator for a given page count. Page content comes
 * from the subclass through createPageViews, which the pager receives as a callback. The listener
 * setters and goToPage use the pager, so they need a prior setUpCarousel call with a nonzero
 * count.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.res.ViewIds;

import app.ui.FormElement;
import app.ui.FormFieldUtils;
import app.ui.PulseColors;

import com.gardafen.members.sdk.data.FormField;

/**
 * Base view class for a carousel. Handles all carousel-related subviews and their arrangement.
 */
public abstract class CarouselField2 extends LinearLayout implements FormElement {
    protected Activity activity;
    protected CarouselView pager;
    private PageIndicatorView pageIndicator;
    private FormField fieldData;

    public interface PositionListener {
        void onPositionChanged(float manualPosition);
        void onPositionReset();
    }

    public interface ScrollListener {
        void onScrolled();
    }

    public class Caption {
        CharSequence title;
        CharSequence author;
        int textColor;

        Caption(CharSequence title, CharSequence author, int textColor) {
            this.title = title == null ? "" : title;
            this.author = author == null ? "" : author;
            this.textColor = textColor;
        }
    }

    /**
     * Constructor. Initializes everything up to the pager.
     *
     * @param activity the host Activity
     * @param field the backing data object
     */
    public CarouselField2(Activity activity, FormField field) {
        super(activity);
        this.activity = activity;
        fieldData = field;
        // Links the backing data back to this view so other code holding the FormField can reach
        // it.
        field.view = this;
        setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding is in dp and is scaled by density and rounded, but topMargin is added unscaled.
        // For example, density 2, padding.top 8 and topMargin 10 give a top margin of 26 px.
        params.setMargins(Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(params);
    }

    public void removeChildViews() {
        removeView(pager);
        removeView(pageIndicator);
    }

    /**
     * Main view creation method. Creates the carousel view, followed by a PageIndicatorView.
     * @param count the number of pages required
     */
    void setUpCarousel(int count) {
        // With zero pages nothing is added and pager stays null.
        if (count == 0) {
            return;
        }
        // The one option flag is passed for both boolean arguments of CarouselView.
        boolean autoScroll = fieldData.params.contains("JalriRaOptionAutoScroll");
        pager = new CarouselView(activity, autoScroll, autoScroll, this::createPageViews);
        addView(pager);
        pageIndicator = new PageIndicatorView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.getResources().getDimensionPixelSize(ViewIds.page_indicator_top_margin);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicator.setLayoutParams(params);

        // Accessibility events from the indicator select the matching page in the pager.
        pageIndicator.setAccessibilityEventListener(this::goToPage);
        pageIndicator.setLabel(FormFieldUtils.getAccessibilityOrName(fieldData));
        pageIndicator.setPagesCount(count);
        addView(pageIndicator);
        // Gives the pager a reference to the indicator it was just added beside.
        pager.setPageIndicator(pageIndicator);
        // A single page still gets an indicator, but GONE hides it and takes no layout space.
        if (count < 2) {
            pageIndicator.setVisibility(View.GONE);
        }
        // An empty color or "white" in any letter case keeps the indicator's default dot color.
        // Any other value is resolved to a color.
        if (!fieldData.color.isEmpty() && !fieldData.color.equalsIgnoreCase("white")) {
            int color = PulseColors.resolveColor(activity, fieldData.color);
            pageIndicator.setDotColor(color);
        }
    }

    /**
     * Selects a particular page in the pager.
     */
    private void goToPage(int position) {
        pager.selectPage(position);
    }

    /**
     * Creates the actual page views. Needs to be implemented in a subclass.
     * @return the page views to add to the pager
     */
    abstract ArrayList<View> createPageViews();

    // FormElement implementation (boilerplate)

    @Override
    public void reset() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return fieldData;
    }

    @Override
    public String getFieldValue() {
        // The carousel reports no form value.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        // no-op
    }

    // Convenience methods (delegated to pager)

    public void setOnPositionChangedListener(PositionListener listener) {
        // Each of these setters passes the listener straight to the pager, so setUpCarousel must
        // already have created it.
        pager.setOnPositionChangedListener(listener);
    }

    public void setOnScrollListener(ScrollListener listener) {
        pager.setOnScrollListener(listener);
    }

    public void setPageSwitchedListener(CarouselView.PageSwitchedListener listener) {
        pager.setPageSwitchedListener(listener);
    }
}
