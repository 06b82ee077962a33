package app.screens2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.base.ScreenStackController;
import app.res.ViewIds;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormBulletView;

import java.util.HashMap;

/**
 * findMarkers - track first and last bullet views used for the decoration
 * applyEffect - draw decoration fully
 * updateProgress - update decoration line each progress update
 * readMaxTag - get max startValue of the bullets' animation tags
 * configure - setup decoration paint
 *
 * drawLineAtStart - draw initial decoration start line
 * drawLineFull - draw decoration line full
 * drawLinePartial - draw partial decoration for progress
 * drawMarkerLine - draw decoration line helper
 */
public final class TimelineDecoration extends BaseScreen
{
    // Paint used for decoration
    private Paint linePaint;

    // decoration markers
    private View firstMarker;
    /**
     * Only the first and last bullets are tracked, because the line is drawn between their
     * centres.
     */
    private View lastMarker;

    // marker location helper
    private Rect markerRect;

    // maximum start value across all bullets/markers
    private float maxTagValue;

    // the layout of the fields, which draws the decoration line behind them
    private DrawableLinearLayout layoutView;

    public TimelineDecoration()
    {
        this.maxTagValue = 0.0f;
        this.linePaint = new Paint();
        this.firstMarker = null;
        this.lastMarker = null;
        this.markerRect = new Rect();
    }

    /**
     * draw decoration with given alpha value
     * @param alpha float progress 0 -1 converted to alpha int 0 - 255
     * @param canvas Canvas to draw on
     */
    private void drawMarkerLine(final Canvas canvas, final float alpha)
    {
        // use % of alpha to determine alpha to use for paint
        this.linePaint.setAlpha(Math.round(alpha * 255.0f));

        // The line's x is half a marker plus the line offset, so it runs through the centre of the
        // bullet column.
        final float x = (float) activity.getResources().getDimensionPixelSize(ViewIds.bulletSize) / 2.0f + (float) activity.getResources().getDimensionPixelSize(ViewIds.fieldHorizontalMargin);

        // The layout's global top is subtracted from the marker positions so that their y values
        // are relative to the canvas being drawn.
        this.layoutView.getGlobalVisibleRect(this.markerRect);
        final float yOffset = (float)this.markerRect.top;

        // When a marker is missing its y stays 0, so the line runs to the top of the layout.
        float fistMarkerY = 0f;
        // markers may be missing
        if (firstMarker != null)
        {
            // markerRect is reused for every lookup, so each read must come right after its own
            // getGlobalVisibleRect call.
            this.firstMarker.getGlobalVisibleRect(this.markerRect);
            fistMarkerY = this.markerRect.centerY() - yOffset;
        }
        float lastMarketY = 0f;
        if (this.lastMarker != null)
        {
            this.lastMarker.getGlobalVisibleRect(this.markerRect);
            lastMarketY = this.markerRect.centerY() - yOffset;
        }
        // Global rects move as content scrolls, so adding scrollY converts the positions back to
        // content coordinates.
        if (this.scrollView != null)
        {
            // account for scroll offset to show correct line location
            fistMarkerY += (float)this.scrollView.getScrollY();
            lastMarketY += (float)this.scrollView.getScrollY();
        }

        // lines are vertical using found x_loc, first_y_loc, and last_y_loc
        canvas.drawLine(x, fistMarkerY, x, lastMarketY, this.linePaint);
    }

    /**
     * find and track decoration markers in layout
     */
    public void findMarkers()
    {
        final int childCount = this.layoutView.getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            View child = this.layoutView.getChildAt(i);
            if (child instanceof FormBulletView)
            {
                // Children are scanned in order, so firstMarker keeps the earliest bullet and
                // lastMarker ends on the latest one. With a single bullet both refer to the same
                // view.
                if (firstMarker == null)
                {
                    firstMarker = child;
                }
                lastMarker = child;
            }
        }
    }

    /**
     * updateProgress - update decoration line for given progress percentage
     * @param percentage float 0 - 100 for given progress
     */
    @Override
    public void onPushProgress(final float percentage)
    {
        // The bullets carry their animation tags once the push has started.
        readMaxTag();
        // Worked example: with maxTagValue 40 and percentage 70, alpha_diff is 30/60 = 0.5, the
        // alpha is 0.5, and the paint alpha is 128. At 100 the alpha is 1.
        if (percentage < this.maxTagValue)
        {
            // if percentage before maxTag, line stays fully transparent
            this.layoutView.drawCallback = (Canvas canvas) -> drawLineAtStart(canvas);
        }
        else
        {
            // fade the line in over the remaining progress after maxTag
            final float alpha_diff = (100.0f - percentage) / (100.0f - this.maxTagValue);
            this.layoutView.drawCallback = (Canvas canvas) -> drawLinePartial(alpha_diff, canvas);
        }

        // Invalidate so that the newly set drawCallback is used on the next draw.
        this.layoutView.invalidate();
    }

    /**
     * applyEffect - draw full line for completed state
     * @param activityType not used
     * @param activityExtras not used
     */
    @Override
    public void onActivityEvent(final ActivityType activityType, final HashMap<ActivityExtra, Object> activityExtras)
    {
        // This ignores progress and shows the line at full alpha.
        this.layoutView.drawCallback = (Canvas canvas) -> drawLineFull(canvas);
        this.layoutView.invalidate();
    }

    /**
     * readMaxTag - search for maxium startValue of AnimationTags in layoutView's bullets
     */
    public void readMaxTag()
    {
        for (int i = 0; i < this.layoutView.getChildCount(); ++i)
        {
            final View child = this.layoutView.getChildAt(i);
            if (child instanceof FormBulletView)
            {
                final Object tagObject = child.getTag();
                if (tagObject instanceof ScreenStackController.AnimationTag)
                {
                    // find maximum animation tag start value to know at which % to start show
                    final ScreenStackController.AnimationTag animationTag = (ScreenStackController.AnimationTag) tagObject;
                    // Only bullets whose tag is an AnimationTag count. maxTagValue only rises, so
                    // calling this again never lowers it.
                    if (animationTag.startValue > this.maxTagValue)
                    {
                        this.maxTagValue = animationTag.startValue;
                    }
                }
            }
        }
    }

    /**
     * configure - enable drawing, and set paint parameters
     * @param screen Screen
     */
    @Override
    public void bindScreen(Screen screen)
    {
        // The fields go into a layout that draws the line, in place of the screen's content.
        if (this.layoutView == null && this.container != null)
        {
            this.layoutView = new DrawableLinearLayout(activity);
            this.layoutView.setOrientation(LinearLayout.VERTICAL);
            final ViewGroup parent = (ViewGroup) this.container.getParent();
            parent.addView(this.layoutView, parent.indexOfChild(this.container), this.container.getLayoutParams());
            parent.removeView(this.container);
            this.container = this.layoutView;
        }
        super.bindScreen(screen);
        findMarkers();

        // Layouts skip onDraw by default, and the drawCallback would never run without this.
        this.layoutView.setWillNotDraw(false);
        final int lineColor = 0xafbbc7;
        this.linePaint.setColor(lineColor);
        this.linePaint.setStyle(Paint.Style.STROKE);
        // 2.5 dp is converted to pixels, for example 7.5 px at density 3.
        final float lineWidth = 2.5f * activity.getResources().getDisplayMetrics().density;
        this.linePaint.setStrokeWidth(lineWidth);
        this.linePaint.setAntiAlias(true);
    }

    //////////////////////////////////////////////
    // private methods
    /////////////////////////////////////////////

    private void drawLineAtStart(final Canvas canvas)
    {
        this.drawMarkerLine(canvas, 0.0f);
    }

    private void drawLinePartial(final float alpha_diff, final Canvas canvas)
    {
        // alpha_diff shrinks from 1 to 0 as progress advances, so 1 - alpha_diff fades the line
        // in.
        this.drawMarkerLine(canvas, 1.0f - alpha_diff);
    }

    private void drawLineFull(final Canvas canvas)
    {
        this.drawMarkerLine(canvas, 1.0f);
    }
}
