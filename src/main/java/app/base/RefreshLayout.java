/*
 * Turns a downward drag on content that is at its top into a refresh request.
 * onInterceptTouchEvent records the ACTION_DOWN point and claims the gesture once it moves down
 * past the touch slop. onTouchEvent then checks the pull distance on release and, if it is far
 * enough, shows the spinner and runs the listener. The two handlers share downY and pulling.
 */
package app.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds a screen's scroll view and adds pull to refresh: when enabled, pulling the content down
 * from its top by more than PULL_DP starts a refresh, shown by a spinner until setRefreshing(false).
 */
public class RefreshLayout extends FrameLayout {
    /**
     * In dp; it is multiplied by the screen density at release, so on a density 2.0 screen the
     * finger must travel more than 160 px from where it went down.
     */
    private static final float PULL_DP = 80f;

    private final ProgressBar spinner;
    private final int touchSlop;
    private boolean refreshEnabled;
    private boolean refreshing;
    private Runnable onRefreshListener;
    private float downY;
    private boolean pulling;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled slop in px: smaller moves stay with the child, so taps and jitter still reach the
        // content.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.spinner = new ProgressBar(context);
        this.spinner.setIndeterminate(true);
        this.spinner.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addView(this.spinner, lp);
    }

    public boolean isRefreshing() {
        return this.refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        this.spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // Raises the spinner above content children, which may be added after it and would
        // otherwise draw over it.
        this.spinner.bringToFront();
    }

    /**
     * Turning it off also ends a refresh that is showing.
     */
    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        if (!enabled) {
            setRefreshing(false);
        }
    }

    /**
     * Ends a pull or refresh without calling the listener.
     */
    public void reset() {
        this.pulling = false;
        setRefreshing(false);
    }

    public void setOnRefreshListener(Runnable listener) {
        this.onRefreshListener = listener;
    }

    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public void setMarginLayoutParams(ViewGroup.MarginLayoutParams lp) {
        setLayoutParams(lp);
    }

    /**
     * A downward drag starts a pull only while the content is at its top.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is declined while a refresh shows or the content can still scroll toward
        // its top, so the child keeps the gesture and scrolls normally.
        if (!this.refreshEnabled || this.refreshing || contentCanScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downY = ev.getY();
                this.pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move counts: with a 16 px slop, a finger 20 px below downY
                // starts the pull, and an upward move never does.
                if (ev.getY() - this.downY > this.touchSlop) {
                    this.pulling = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, so later events arrive in
        // onTouchEvent.
        return this.pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.pulling) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            this.pulling = false;
            float pulled = ev.getY() - this.downY;
            // Measured from the ACTION_DOWN point; a release short of the distance just ends the
            // pull without refreshing.
            if (pulled > PULL_DP * getResources().getDisplayMetrics().density) {
                setRefreshing(true);
                if (this.onRefreshListener != null) {
                    this.onRefreshListener.run();
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            this.pulling = false;
        }
        return true;
    }

    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Direction -1 asks whether the child can scroll up, meaning it is not at its top.
            if (child != this.spinner && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
