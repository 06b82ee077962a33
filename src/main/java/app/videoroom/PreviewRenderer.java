package app.videoroom;

import android.content.Context;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.opentok.android.BaseVideoRenderer;

/**
 * Renders the local camera as a round preview bubble that the user can drag. The bubble's
 * position is kept in {@link #dragOffset}; {@link #onPreviewTap} runs after a drag, and the
 * callback given at construction runs once, when the preview is first shown.
 */
final class PreviewRenderer extends BaseVideoRenderer {

    /** Diameter of the bubble in dp. */
    private static final float SIZE_DP = 120.0f;

    /** Translation x and y of the bubble after the last drag, shared with the room. */
    float[] dragOffset = new float[2];

    /** Runs when the user has dragged the bubble. */
    Runnable onPreviewTap;

    private final FrameLayout view;
    private final float size;
    private final Logger logger;
    private Runnable onShown;
    private boolean expanded;

    PreviewRenderer(Context context, Runnable shownCallback, Logger logger) {
        this.onShown = shownCallback;
        this.logger = logger;
        // The diameter in pixels, e.g. 120 dp at density 2.0 gives 240 px.
        this.size = SIZE_DP * context.getResources().getDisplayMetrics().density;

        view = new FrameLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(Math.round(size), Math.round(size)));
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Uses the view's current size, so together with clipping to the outline the
                // preview stays round at any size.
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
        view.addView(new TextureView(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a layout with a non-zero size. The callback is cleared before posting,
                // so later layouts never run it again.
                if (onShown != null && right > left && bottom > top) {
                    Runnable shown = onShown;
                    onShown = null;
                    // Posted, so the callback runs after this layout pass has finished.
                    v.post(shown);
                }
            }
        });
        view.setOnTouchListener(new DragListener(ViewConfiguration.get(context).getScaledTouchSlop()));
    }

    @Override
    public View getView() {
        return view;
    }

    /** The bubble's diameter in pixels. */
    float getSize() {
        return size;
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Stops the callbacks; the view stays until the room removes it. */
    void release() {
        onShown = null;
        onPreviewTap = null;
        // Without its touch listener the bubble can no longer be dragged.
        view.setOnTouchListener(null);
        if (logger != null) {
            logger.log(Logger.LogLevel.DEBUG, "Preview released");
        }
    }

    /**
     * Moves the bubble with the finger once it has moved past the touch slop; a touch that does not
     * move is left to the view's click listener.
     */
    private final class DragListener implements View.OnTouchListener {
        private final int touchSlop;
        private float downX;
        private float downY;
        private float startX;
        private float startY;
        private boolean dragging;

        DragListener(int touchSlop) {
            this.touchSlop = touchSlop;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = v.getTranslationX();
                    startY = v.getTranslationY();
                    dragging = false;
                    // Not consumed, so the view's own handling still sees the press and a still
                    // touch can become a click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Drag starts only beyond the slop, e.g. slop 8 px, a move of 6 px and 6 px
                    // gives 8.49 px, which starts it.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        // Offsets are taken from the position at the press, not added per move, so
                        // rounding does not build up.
                        v.setTranslationX(startX + dx);
                        v.setTranslationY(startY + dy);
                        // Updated on every move, so the room always reads the bubble's latest
                        // position.
                        dragOffset[0] = v.getTranslationX();
                        dragOffset[1] = v.getTranslationY();
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        if (onPreviewTap != null) {
                            // Reached only at the end of a drag; a touch that never passed the
                            // slop does not run it.
                            onPreviewTap.run();
                        }
                        return true;
                    }
                    return false;
                default:
                    // While dragging, every other action is consumed as well.
                    return dragging;
            }
        }
    }
}
