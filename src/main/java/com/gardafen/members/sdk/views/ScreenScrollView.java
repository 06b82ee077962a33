/*
 * Scroll view that can refuse touches, reports scroll changes to listeners, detects when scrolling
 * has come to rest, and tracks which branded table rows have come into view. Touches are ignored
 * while scrolling is disabled or a pending flag is set. Otherwise a finger lift starts a per-frame
 * check that compares scrollY between frames. Once scrolling stops, the check tells the hosting
 * MainActivity, but only when this view belongs to its top screen. Every scroll change notifies
 * the single listener, then the listener list, then recomputes impressions.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

import app.message.CellModel;
import app.res.ItemIds;

public final class ScreenScrollView extends ScrollView {

/**
 * Public and set by resumeScroll; while true, both touch handlers return false, and it stays set
 * until a caller clears it.
 */
public boolean scrollPending;

/**
 * Records whether the latest touch was accepted, which resumeScroll uses to decide whether a
 * scroll needs stopping.
 */
private boolean touchActive;

private ScrollChangeListener scrollListener;
private TableRowImpressionsListener impressionsListener;
private boolean scrollEnabled = true;
private List<ScrollChangeListener> scrollListeners = new ArrayList();
/**
 * Rows reported on the previous pass; newly visible rows are compared against it so each
 * appearance fires one impression.
 */
private ArrayList<TableRow> visibleRows = new ArrayList();
private ArrayList<TableRow> currentRows = new ArrayList();
/**
 * Reused scratch rectangle filled by getGlobalVisibleRect for each row.
 */
private Rect visibleRect = new Rect();

/**
 * Minus one means no frame has been sampled yet in the current settle check.
 */
int lastScrollY = -1;

private ScreenScrollView self;

public ScreenScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    self = this;
}

/**
 * Depth-first search of the child tree: a TableRow is collected as is and its own children are not
 * searched, while any other ViewGroup is descended into.
 */
private ArrayList<TableRow> findTableRows(ViewGroup vg) {


    ArrayList<TableRow> res =  new ArrayList<TableRow>();

    for (int i = 0; i < vg.getChildCount(); i++) {
        View child = vg.getChildAt(i);


        if(child instanceof TableRow) {
            res.add((TableRow)child);
        } else if( child instanceof ViewGroup ) {

            res.addAll(findTableRows((ViewGroup) child));
        }
    }


    return res;


}

/**
 * Example: after a lift, the first frame stores scrollY 120. The next frame sees 180 and keeps
 * polling. The next sees 180 again, a change below one pixel, so it resets to minus one and
 * reports settled.
 */
private Choreographer.FrameCallback scrollSettleCallback = new Choreographer.FrameCallback() {
    public void doFrame(long frameTimeNanos) {
        // Schedule another callback on the next frame if we moved
        if( lastScrollY == -1) {
            lastScrollY = getScrollY();
            Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
        } else if (Math.abs(getScrollY() - lastScrollY) < 1) {
            // scroll has stopped moving

            lastScrollY = -1;
            onScrollSettled();

        } else {
            lastScrollY = getScrollY();

            Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
        }
    }
};

private void onScrollSettled() {

    // Runs only when the view sits in MainActivity and belongs to the screen currently on top, so
    // scroll views of screens further down stay silent.
    if ( getContext() instanceof MainActivity ) {

        MainActivity activity = (MainActivity)getContext();

        if( activity.navigationController.getTopScreen().scrollView == self ) {
            activity.onScrollViewSettled();
        }
    }

}

public void addScrollListener(ScrollChangeListener listener) {
    try{
        // The contains check skips duplicates, so adding the same listener twice still notifies it
        // once per scroll; any exception is swallowed.
        if(!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    } catch ( Exception ignore ) {}
}


public void updateImpressions() {
    // don't do any work if no listener is attached
    if(impressionsListener == null) return;

    ArrayList<TableRow> rows = findTableRows(this);

    currentRows.clear();

    for (int i = 0; i < rows.size(); i++) {
        TableRow view = rows.get(i);

        // only rows that are at least partly visible
        if(view.getGlobalVisibleRect(visibleRect)) {

            // The row's model is read from a view tag; rows with no tag, a tag of another type, or
            // a CellModel that is not branded are not tracked.
            Object obj = view.getTag(ItemIds.tableRowModel);

            if(obj != null) {

                if(obj instanceof CellModel) {

                    CellModel item = (CellModel) obj;

                    if(item.isBranded) {
                        currentRows.add(view);
                    }
                }
            }
        }
    }

    // any rows that are currently visible but were not visible before
    for (int i = 0; i < currentRows.size(); i++) {
        // A row that scrolls out and then back in is missing from visibleRows on the return pass,
        // so it fires again.
        if(!visibleRows.contains(currentRows.get(i))) {
            impressionsListener.onImpression(currentRows.get(i));
        }
    }

    visibleRows.clear();
    visibleRows.addAll(currentRows);

}


public void removeScrollListener(ScrollChangeListener listener) {
    try{
        if(scrollListeners.contains(listener)) {
            scrollListeners.remove(listener);
        }
    } catch ( Exception ignore ) {}
}


public void resumeScroll() {
    if(touchActive) {

        // stop any ongoing scroll at the current position
        smoothScrollTo(0,getScrollY());


        scrollPending = true;
    }
}

@Override
public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Ignore touches while scrolling is disabled or locked
    if( !scrollEnabled || scrollPending ) {

        touchActive = false;
        // Returning false leaves the touch to the children instead of letting the scroll view take
        // it over.
        return false;
    }

    // Permit scroll
    touchActive = true;
    return super.onInterceptTouchEvent(ev);
}

@Override
protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    if( scrollListener != null ) {
        scrollListener.onScrollChanged();
    }

    for(ScrollChangeListener listener : scrollListeners) {
        listener.onScrollChanged();
    }

    updateImpressions();
}

@Override
public boolean onTouchEvent(MotionEvent ev) {

    // Ignore touches while scrolling is disabled or locked
    if( !scrollEnabled || scrollPending ) {

        touchActive = false;
        return false;
    }

    // Permit scroll
    touchActive = true;

    // Wait for the scroll to settle once the finger is lifted.
    if (ev.getAction() == MotionEvent.ACTION_UP) {

        // Restarting from -1 discards any check already in progress, and its queued callback is
        // removed.
        Choreographer.getInstance().removeFrameCallback(scrollSettleCallback);
        lastScrollY = -1;
        Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
    }

    return super.onTouchEvent(ev);
}

////////////
// METHODS
////////////

public void disableScroll() {
    scrollEnabled = false;
}

public void enableScroll() {
    scrollEnabled = true;
}

public void setOnScrollChangeListener(ScrollChangeListener listener) {
    scrollListener = listener;
}

public void setTableRowImpressionsListener(TableRowImpressionsListener listener) {
    impressionsListener = listener;
}

public interface TableRowImpressionsListener {
    void onImpression(TableRow row);
}


}
