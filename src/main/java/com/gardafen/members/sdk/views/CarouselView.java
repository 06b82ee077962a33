/*
 * Shows pages from a page source as a horizontal swipe carousel. At most three pages are attached
 * at once: the current one plus a left and a right neighbour, all placed only through
 * translationX. Touch events feed updateDrag, which shifts every attached page by one drag offset.
 * On release, a fling or a drag past half the width starts a 100 ms settle animation, and its end
 * handler rotates the previous, current and next references and attaches the new neighbour. A
 * change in layout width reloads, measures and re-arranges every page. With looping the ends wrap
 * around, and auto-play (which forces looping) slides one page left every five seconds.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.FlingVelocityTracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each page is a full-width child resting at -pageWidth for the left neighbour, 0 for the current
 * page and +pageWidth for the right one.
 */
public class CarouselView extends FrameLayout implements FlingVelocityTracker.SampleListener {
    /**
     * Every page from the source in order, refilled on each rebuild; indexes into it are the page
     * indexes given to the indicator and listeners.
     */
    protected List<View> pages = new ArrayList<>();
    /**
     * Tallest measured page height, reset to 0 before each reload so the carousel height follows
     * the tallest page.
     */
    protected int pageHeight;

    /**
     * Attached trio; previousView and nextView are null where no neighbour exists, and with two
     * looping pages previousView stays null because the only other page sits in nextView.
     */
    private View previousView;
    private View currentView;
    private View nextView;

    /**
     * When set, a page advance is scheduled on layout, on attach and after each touch release.
     */
    private boolean autoPlay;
    /**
     * Matters only without looping: lets the first and last page be pulled a dampened distance
     * past the edge instead of staying still.
     */
    boolean overscrollEnabled = true;
    /**
     * True from a down until an up or cancel; an auto slide that ends while it is set does not
     * complete the page switch.
     */
    boolean touching;
    private boolean looping;

    private Handler handler;
    private Runnable autoScrollRunnable;
    private ValueAnimator settleAnimator;
    private ValueAnimator autoScrollAnimator;
    private Activity activity;
    private CarouselField2.PositionListener positionListener;
    private CarouselField2.ScrollListener scrollListener;

    /**
     * Index into pages of the page resting in the middle.
     */
    private int currentIndex;
    /**
     * Distance added to every resting offset; negative moves toward the next page, positive toward
     * the previous one.
     */
    private float dragOffset;
    private float downX;
    private int pageWidth;
    /**
     * Release threshold: a drag past it in either direction switches page.
     */
    private float halfWidth;
    /**
     * Resting translations that dragOffset is added to; they are read back from the views whenever
     * the trio rotates.
     */
    private float currentOffset;
    private float previousOffset;
    private float nextOffset;
    /**
     * Touch samples shared with FlingVelocityTracker, which calls back through onSampleAdded so
     * old ones are trimmed.
     */
    private LinkedList<FlingVelocityTracker> velocityTrackers = new LinkedList<>();
    /**
     * Last velocity the tracker returned; kept when a call yields null.
     */
    private float flingVelocity;
    /**
     * Pixels per dp, used to dampen overscroll in dp units and passed to the tracker.
     */
    private float density;
    private PageIndicatorView pageIndicator;
    private PageSwitchedListener pageSwitchedListener;
    private PageSource pageSource;

    /**
     * Nothing is measured or attached here; pages load on the first layout with a known width.
     * Auto-play forces looping so the advance can wrap from the last page to the first.
     */
    public CarouselView(Activity context, boolean looping, boolean autoPlay, PageSource data) {
        super(context);
        pageSource = data;
        density = getResources().getDisplayMetrics().density;
        handler = new Handler();
        activity = context;
        this.looping = looping;
        this.autoPlay = autoPlay;
        if (autoPlay) {
            this.looping = true;
        }
    }

    /**
     * Sets the start position: page 0 at rest, page 1 at +pageWidth, and the last page at
     * -pageWidth only when looping with three or more pages. With two pages the last page is
     * already page 1, so it is not added twice.
     */
    private void arrangePages() {
        if (pages.size() == 0) {
            return;
        }

        addView(pages.get(0));
        currentView = pages.get(0);
        if (pages.size() > 1) {
            addView(pages.get(1));
            pages.get(1).setTranslationX(pageWidth);
            nextView = pages.get(1);
            nextOffset = pageWidth;
        }
        if (looping && pages.size() > 2) {
            View firstPage = pages.get(pages.size() - 1);
            addView(firstPage);
            firstPage.setTranslationX(-pageWidth);
            previousView = firstPage;
            previousOffset = -pageWidth;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // So we detect size changes. If the changes have already been applied,
        // bypass this one
        if (getWidth() == pageWidth) {
            return;
        }

        // A new width invalidates measurement and positions, so everything is rebuilt. pageWidth
        // must be set before loadPages, because measurePage uses it as an exact width.
        pageHeight = 0;
        pageWidth = getWidth();

        halfWidth = (float) pageWidth / 2f;
        removeAllViews();
        pages.clear();
        setCurrentPage(0);
        // Drops a pending auto-advance so it cannot run against the old page set; it is
        // rescheduled below when auto-play is on.
        handler.removeCallbacksAndMessages(null);
        loadPages();
        arrangePages();
        updateIndicator();
        if (autoPlay) {
            scheduleAutoScroll();
        }
    }

    /**
     * Measures at exactly the page width with unbounded height, so each page reports its natural
     * height; pageHeight keeps the largest.
     */
    protected void measurePage(View page) {
        page.measure(
                MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (page.getMeasuredHeight() > pageHeight) {
            pageHeight = page.getMeasuredHeight();
        }
    }

    /**
     * Runs once a move to the previous page has settled. The index steps back or wraps to the last
     * page, and the old right neighbour is detached. The old current page becomes the right
     * neighbour and the old left neighbour becomes current, each keeping the translation the
     * animation left it at.
     */
    private void completePrevious() {
        if (currentIndex > 0) {
            setCurrentPage(currentIndex - 1);
        } else if (looping) {
            setCurrentPage(pages.size() - 1);
        }

        if (nextView != null) {
            removeView(nextView);
        }

        nextView = currentView;
        nextOffset = nextView.getTranslationX();
        currentView = previousView;
        // With two looping pages there is no left neighbour: the page that slid in from the left
        // is the former nextView, detached above, so it is re-attached as current.
        if (looping && pages.size() == 2) {
            currentView = pages.get(currentIndex);
            addView(currentView);
        }
        currentOffset = currentView.getTranslationX();

        // Two looping pages need no left neighbour, so setup ends here; this return also skips the
        // position-reset callback.
        if (looping && pages.size() == 2) {
            settleAnimator = null;
            return;
        }

        // Attaches the new left neighbour at -pageWidth, wrapping to the last page when looping,
        // or leaves none at the first page.
        if (currentIndex > 0) {
            previousView = pages.get(currentIndex - 1);
            addView(previousView);
            previousView.setTranslationX(-pageWidth);
            previousOffset = -pageWidth;
        } else if (looping) {
            previousView = pages.get(pages.size() - 1);
            addView(previousView);
            previousView.setTranslationX(-pageWidth);
            previousOffset = -pageWidth;
        } else {
            previousView = null;
        }
        settleAnimator = null;
        if (positionListener != null) {
            positionListener.onPositionReset();
        }
    }

    /**
     * Forward counterpart of completePrevious: the index advances or wraps to 0, the old left
     * neighbour is detached, current becomes left and next becomes current.
     */
    private void completeNext() {
        if (currentIndex + 1 < pages.size()) {
            setCurrentPage(currentIndex + 1);
        } else if (looping) {
            setCurrentPage(0);
        }

        if (previousView != null) {
            removeView(previousView);
        }

        previousView = currentView;
        previousOffset = previousView.getTranslationX();

        // With two looping pages the old current page is about to be reused as the next page, so
        // it is detached instead of kept as a left neighbour.
        if (looping && pages.size() == 2) {
            removeView(previousView);
            previousView = null;
        }
        currentView = nextView;
        currentOffset = currentView.getTranslationX();

        // Attaches the new right neighbour at +pageWidth, wrapping to page 0 when looping, or
        // leaves none at the last page.
        if (pages.size() > currentIndex + 1) {
            nextView = pages.get(currentIndex + 1);
            addView(nextView);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        } else if (looping) {
            nextView = pages.get(0);
            addView(nextView);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        } else {
            nextView = null;
        }
        settleAnimator = null;
        if (positionListener != null) {
            positionListener.onPositionReset();
        }
    }

    /**
     * While no indicator is set this returns at once, so the position callback is skipped as well.
     */
    private void updateIndicator() {
        if (pageIndicator == null) {
            return;
        }

        if (positionListener != null) {
            // Position is the current page's translation in page widths, e.g. -540 / 1080 = -0.5
            // when halfway toward the next page.
            float position = currentView.getTranslationX() / pageWidth ;
            positionListener.onPositionChanged(position);
        }
        // Only the current page and the neighbour being dragged into get a non-zero share. Example
        // with width 1080, index 2 of 5 and dragOffset -270: the current page sits at -270, its
        // fraction is 0.75 and index 3 gets 0.25.
        float fractions[] = new float[pages.size()];
        float fraction = computeFraction(currentView);
        for (int i = 0; i < pages.size(); i++) {
            fractions[i] = 0f;
            if (i == currentIndex) {
                fractions[i] = fraction;
            } else if (i == currentIndex + 1 && dragOffset < 0) {
                fractions[i] = 1f - fraction;
            } else if (i == currentIndex - 1 && dragOffset > 0) {
                fractions[i] = 1f - fraction;
            } else if (looping && dragOffset < 0 && currentIndex == pages.size() - 1) {
                fractions[0] = 1f - fraction;
            } else if (looping && dragOffset > 0 && currentIndex == 0) {
                fractions[pages.size() - 1] = 1f - fraction;
            }
        }
        pageIndicator.setFractions(fractions);
    }

    /**
     * Auto-play is rescheduled first, so even a tap without a drag restarts the five-second wait.
     */
    private void onTouchRelease() {
        if (autoPlay) {
            scheduleAutoScroll();
        }

        if (dragOffset == 0) {
            return;
        }

        // A fling fast enough wins over distance, but without looping it never moves past the
        // first or last page. Otherwise distance decides: with halfWidth 540, a drag of -600 goes
        // to the next page, +600 goes to the previous one and +300 snaps back.
        if (flingVelocity > 80f && (looping || currentIndex != 0)) {
            animateToPrevious();
        } else if (flingVelocity < -80f && (looping || currentIndex != pages.size() - 1)) {
            animateToNext();
        } else if (dragOffset < -halfWidth) {
            animateToNext();
        } else if (-dragOffset < -halfWidth) {
            animateToPrevious();
        } else {
            animateSnapBack();
        }
    }

    /**
     * Slides the trio one page left over 500 ms by driving dragOffset from 0 to -pageWidth through
     * applyOffsets, the same path a drag takes, so the indicator follows.
     */
    private void autoAdvance() {
        // The scroll listener is told once, on the first automatic or manual scroll, and then
        // dropped.
        if (scrollListener != null) {
            scrollListener.onScrolled();
            scrollListener = null;
        }

        autoScrollAnimator = ValueAnimator.ofFloat(0f, -pageWidth);
        autoScrollAnimator.setDuration(500);
        autoScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragOffset = (float) animation.getAnimatedValue();
                applyOffsets();
            }
        });
        autoScrollAnimator.start();
        autoScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoScrollAnimator = null;
                // The switch is completed and the next advance scheduled only while no finger is
                // down.
                if (!touching) {
                    completeNext();
                    scheduleAutoScroll();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Replaces any pending advance, so at most one of these runnables is queued; fewer than two
     * pages never auto-scroll.
     */
    private void scheduleAutoScroll() {
        if (pages.size() < 2) {
            return;
        }
        handler.removeCallbacks(autoScrollRunnable);
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoAdvance();
            }
        };
        handler.postDelayed(autoScrollRunnable, 5000);
    }

    /**
     * Turns the pointer distance since the down event into dragOffset. Without looping, a pull
     * past the first or last page is dampened or ignored. Everywhere else the pages follow the
     * finger one to one.
     */
    private void updateDrag(MotionEvent ev) {
        if (pages.size() < 2) {
            // not enough pages to allow dragging
            dragOffset = 0f;
        } else if ((currentIndex == 0 && ev.getX() - downX >= 0 ||
                currentIndex == pages.size() - 1 && ev.getX() - downX <= 0) &&
                !looping) {
            // first or last page limit reached
            if (overscrollEnabled) {
                // absdelta is the absolute number of dp's the user has dragged
                // so far
                float absDelta = Math.abs(ev.getX() - downX) / density;

                // tempFactor is the dampened drag distance in dp, approaching 30
                float tempFactor = dampen(absDelta);

                // factor is the dampened distance converted back to pixels
                float factor = tempFactor * density;

                // but we want the correct polarity.
                if (ev.getX() - downX > 0) {
                    // Example at density 2: a rightward pull of 100 px is 50 dp, dampens to about
                    // 18.4 dp and becomes about 36.8 px here.
                    dragOffset = factor; // right
                } else {
                    dragOffset = -factor; //left
                }
            } else {
                dragOffset = 0f;
            }
        } else {
            dragOffset = ev.getX() - downX;
        }
        applyOffsets();
    }

    /**
     * currentIndex is assigned only here, so the indicator and the page-switched listener see
     * every index change.
     */
    private void setCurrentPage(int page) {
        currentIndex = page;
        pageIndicator.setCurrentPage(currentIndex);
        if (pageSwitchedListener != null) {
            pageSwitchedListener.onPageSwitched(currentIndex);
        }
    }

    /**
     * Appends every source page after measuring it and gives each a hardware layer. The height
     * update is posted rather than applied, so it takes effect after the current layout pass.
     */
    private void loadPages() {
        List<View> pageList = pageSource.getPages();
        for (View page : pageList) {
            measurePage(page);
            page.setLayerType(LAYER_TYPE_HARDWARE, null);
            pages.add(page);
        }
        postHeightUpdate();
    }

    /**
     * Places each attached page at its resting offset plus dragOffset. With two looping pages the
     * single other page must serve both sides, so a rightward drag draws nextView on the left at
     * -pageWidth + dragOffset.
     */
    private void applyOffsets() {
        if (currentView != null) {
            currentView.setTranslationX(currentOffset + dragOffset);
        }
        if (nextView != null) {
            if (looping && pages.size() == 2 && dragOffset > 0) {
                nextView.setTranslationX(-pageWidth + dragOffset);
            } else {
                nextView.setTranslationX(nextOffset + dragOffset);
            }
        }
        if (previousView != null) {
            previousView.setTranslationX(previousOffset + dragOffset);
        }
        updateIndicator();
    }

    /**
     * Visible share of a page from its translation: at width 1080, a page at -270 gives 1 -
     * 270/1080 = 0.75. Returns 0 before the first layout sets the width.
     */
    private float computeFraction(View view) {
        if (pageWidth == 0) {
            return 0f;
        } else {
            return 1f - Math.abs(view.getTranslationX()) / (float) pageWidth;
        }
    }

    /**
     * Starts a gesture at the pointer's x; dragOffset restarts at 0 so updateDrag measures only
     * this gesture.
     */
    private void onTouchDown(MotionEvent ev) {
        touching = true;
        downX = ev.getX();
        dragOffset = 0f;
        if (scrollListener != null) {
            scrollListener.onScrolled();
            scrollListener = null;
        }
    }

    /**
     * Settles a rightward move over 100 ms. Current slides from dragOffset to +pageWidth, the left
     * neighbour follows one width behind, and completePrevious runs at the end. With two looping
     * pages the other page is nextView, so it is brought in from the left instead.
     */
    private void animateToPrevious() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, (float) pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                currentView.setTranslationX(offset);
                if (previousView != null) {
                    previousView.setTranslationX(offset - pageWidth);
                }
                if (looping && pages.size() == 2) {
                    nextView.setTranslationX(offset - pageWidth);
                }
                updateIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                completePrevious();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Settles a leftward move over 100 ms: current goes to -pageWidth, next stays one width to its
     * right, then completeNext rotates the trio.
     */
    private void animateToNext() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, (float) -pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                currentView.setTranslationX(offset);
                nextView.setTranslationX(offset + pageWidth);
                updateIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                completeNext();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Returns current to 0 and the neighbours to ±pageWidth. The page does not change, so the end
     * only clears the animator and resets the position listener.
     */
    private void animateSnapBack() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, 0f);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                currentView.setTranslationX(offset);
                if (previousView != null) {
                    previousView.setTranslationX(offset - pageWidth);
                }
                if (nextView != null) {
                    nextView.setTranslationX(offset + pageWidth);
                }
                updateIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                if (positionListener != null) {
                    positionListener.onPositionReset();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The pending auto-advance is cancelled on every down, even when the event is refused
        // below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(autoScrollRunnable);
        }
        // no input if an animation is in progress
        if (settleAnimator != null || autoScrollAnimator != null) {
            // Refusing a down event means Android delivers no further events of that gesture to
            // this view.
            return false;
        }

        // Every event goes to the tracker; a null result keeps the previous velocity.
        Float velocity = FlingVelocityTracker.calculateVelocity(ev, velocityTrackers, this, density);
        if (velocity != null) {
            flingVelocity = velocity;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                updateDrag(ev);
                break;

            case MotionEvent.ACTION_UP:
                touching = false;
                onTouchRelease();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                //has no effect
                break;

            // A cancelled gesture settles like a release, using the cancel event's x as the final
            // drag position.
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                updateDrag(ev);
                onTouchRelease();
                return true;
        }
        // While pages are dragged, ancestors are asked not to intercept, so a scrolling parent
        // cannot take the gesture; at zero offset they may again.
        if (dragOffset != 0) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    /**
     * Height becomes the tallest page's height; width matches the parent.
     */
    private void applyMeasuredHeight() {
        setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
    }

    /**
     * Rises from 0 toward 30 without reaching it: 30 dp in gives 30 * (1 - 1/1.95), about 14.6 dp.
     */
    private float dampen(float input) {
        return (float) ((1.0 - 1.0 / (input * 0.95 / 30.0 + 1.0)) * 30.0);
    }

    protected void postHeightUpdate() {
        // Uses the view's own handler, which exists only while the view is attached.
        getHandler().post(() -> applyMeasuredHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout also schedules the advance, but each schedule replaces the previous runnable, so
        // only one stays pending.
        if (autoPlay) {
            scheduleAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the slide runs its end listener at once, which may complete the switch and
        // schedule a new advance. The removal below comes after it, so that new runnable is
        // dropped too.
        if (autoScrollAnimator != null) {
            autoScrollAnimator.end();
        }
        handler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSampleAdded() {
        // Called by the tracker as samples arrive, so the shared list is pruned of old entries.
        FlingVelocityTracker.trimOldSamples(velocityTrackers);
    }

    public void setOnPositionChangedListener(CarouselField2.PositionListener listener) {
        positionListener = listener;
    }

    public void setOnScrollListener(CarouselField2.ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * setCurrentPage calls the indicator during every rebuild, so it has to be set before the
     * first layout.
     */
    public void setPageIndicator(PageIndicatorView view) {
        pageIndicator = view;
    }

    /**
     * Rebuilds the page set and positions it around idx, normalised into range. Example with 5
     * pages: idx -1 gives current 4, previous 3 and next 0. With two pages previous equals next,
     * so only a right neighbour is attached, and with one page neither is. Without looping, a
     * wrapped left neighbour is skipped. Pending advances are cleared and not rescheduled here.
     */
    protected void selectPage(int idx) {
        removeAllViews();
        pages.clear();
        // Listeners first see 0 here and then the chosen index below.
        setCurrentPage(0);
        handler.removeCallbacksAndMessages(null);
        loadPages();
        int currentIdx, nextIdx, prevIdx;
        if (this.pages.size() == 0) {
            return;
        }
        currentIdx = ((idx % pages.size()) + pages.size()) % pages.size();
        prevIdx = ((currentIdx - 1) + pages.size()) % pages.size();
        nextIdx = (currentIdx + 1) % pages.size();
        currentView = pages.get(currentIdx);
        addView(currentView);
        if (nextIdx != currentIdx) {
            nextView = pages.get(nextIdx);
            nextOffset = pageWidth;
            addView(nextView);
            nextView.setTranslationX(pageWidth);
        }
        previousView = null;
        if (prevIdx != nextIdx && (prevIdx < currentIdx || looping)) {
            previousView = pages.get(prevIdx);
            previousOffset = -pageWidth;
            addView(previousView);
            previousView.setTranslationX(-pageWidth);
        }
        setCurrentPage(currentIdx);
        updateIndicator();
    }

    public void setPageSwitchedListener(PageSwitchedListener listener) {
        pageSwitchedListener = listener;
    }

    /**
     * Receives the new index on every setCurrentPage call, including the reset to 0 during
     * rebuilds.
     */
    interface PageSwitchedListener {
        void onPageSwitched(int index);
    }
}
