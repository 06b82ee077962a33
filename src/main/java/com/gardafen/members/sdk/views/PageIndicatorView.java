/*
 * Draws a row of round dots, one per page, filling each dot with a colour blended from a base
 * colour and a dot colour by that dot's fraction. Setting the page count rebuilds the dot views
 * and resets the fractions so the first dot gets 1 and the rest 0. Setting fractions or the dot
 * colour recolours the existing dots without rebuilding them. Each dot carries an accessibility
 * delegate and reports accessibility click events, with its index, to an optional listener. The
 * measured size comes from the dot dimensions rather than from the children.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import accessibility.PageIndicatorItemAccessibility;

import java.util.ArrayList;
import java.util.List;

import app.res.ColorRes;
import app.res.ViewIds;

import app.ui.PulseColors;

public final class PageIndicatorView extends LinearLayout {
    private String label;
    private int currentPage;
    /**
     * Indexed in step with dotViews, so its length must be at least pagesCount whenever the dots
     * are recoloured.
     */
    float[] dotFractions;
    private int pagesCount;
    private AccessibilityEventListener accessibilityListener;
    private final int baseColor;
    private int dotColor;
    private final List<AppCompatImageView> dotViews;
    private int dotSize;
    private int dotSpacing;
    private int dotPadding;
    
    /**
     * Order matters: dimensions and colours must be loaded and the list created before
     * setPagesCount builds and tints the default single dot.
     */
    public PageIndicatorView(Context context) {
        super(context);
        pagesCount = 1;
        currentPage = 0;
        baseColor = ContextCompat.getColor(getContext(), ColorRes.pageIndicatorBase);
        dotViews = new ArrayList();
        loadDimensions(context);
        setPagesCount(pagesCount);
    }

    /**
     * A new oval sized dotSize on both sides is built on every call, so each dot gets its own
     * drawable.
     */
    private GradientDrawable createDotDrawable(int tint) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(tint);
        int i = this.dotSize;
        shape.setSize(i, i);
        return shape;
    }

    private AppCompatImageView createDot(final int index) {
        // The listener field is read when the event fires, not when the dot is made, so a listener
        // set after the dots exist still receives the captured index.
        AppCompatImageView appCompatImageView = new AppCompatImageView(this.getContext()) {
            public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(event);
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && accessibilityListener != null) {
                    accessibilityListener.onPageAccessibilityEvent(index);
                }
            }
        };
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMarginEnd(dotSpacing);
        appCompatImageView.setLayoutParams(lp);
        int padding = this.dotPadding;
        // Padding surrounds the drawable on every side, which is why onMeasure adds twice
        // dotPadding to each dot.
        appCompatImageView.setPadding(padding, padding, padding, padding);
        appCompatImageView.setClickable(true);
        return appCompatImageView;
    }

    private void loadDimensions(Context context) {
        this.dotSize = context.getResources().getDimensionPixelSize(ViewIds.pageIndicatorDotSize);
        this.dotColor = ContextCompat.getColor(context, ColorRes.pageIndicatorDot);
        this.dotSpacing = context.getResources().getDimensionPixelSize(ViewIds.pageIndicatorDotSpacing);
        this.dotPadding = context.getResources().getDimensionPixelSize(ViewIds.pageIndicatorDotPadding);
    }

    private void rebuildDots() {
        // Clearing the children and the list together keeps dotViews index i pointing at child i,
        // which updateDotColors relies on.
        removeAllViews();
        dotViews.clear();
        for (int i = 0; i < pagesCount; i++) {
            AppCompatImageView dot = createDot(i);
            // The label is passed in at build time, so setLabel only reaches dots built by a later
            // setPagesCount.
            ViewCompat.setAccessibilityDelegate(dot, new PageIndicatorItemAccessibility(dot, this, i, this.label));
            dotViews.add(dot);
            addView(dot);
        }
    }

    private void updateDotColors() {
        for (int i = 0; i < pagesCount; i++) {
            int color = PulseColors.blendColors(baseColor, dotColor, dotFractions[i]);
            GradientDrawable dotDrawable = createDotDrawable(color);
            dotViews.get(i).setImageDrawable(dotDrawable);
        }
    }

    public void setFractions(float[] fractions) {
        dotFractions = fractions;
        updateDotColors();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int i = 2 * this.dotPadding;
        int j = this.pagesCount;
        // Example: dotSize 8, dotPadding 4, dotSpacing 6 and three pages give (8 + 8) * 3 + 2 * 6
        // = 60 pixels wide and 16 high.
        int w = (this.dotSize + i) * j + (j - 1) * this.dotSpacing;
        int h = i + this.dotSize;
        this.setMeasuredDimension(w, h);
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        updateDotColors();
    }

    public void setPagesCount(int count) {
        pagesCount = count;
        // A new array starts all zero, so afterwards only the first dot has fraction 1, and any
        // fractions set earlier are discarded.
        dotFractions = new float[pagesCount];
        if (pagesCount > 0) {
            dotFractions[0] = 1;
        }
        rebuildDots();
        updateDotColors();
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getPagesCount() {
        return this.pagesCount;
    }

    public void setAccessibilityEventListener(AccessibilityEventListener listener) {
        this.accessibilityListener = listener;
    }

    public void setCurrentPage(int page) {
        // Only stored; the dot colours are driven by setFractions, not by this value.
        this.currentPage = page;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    interface AccessibilityEventListener {
        void onPageAccessibilityEvent(int index);
    }
}
