/*
 * Shows a scrollable row or column of ThumbnailContainer cells, placed by a ConstraintLayout Flow
 * helper that lists the cells' ids in item order. setItems matches incoming items to kept view
 * holders by complexId, removing, creating or rebinding cells, then resets the Flow order and
 * clamps the scroll. Every touch is intercepted and fed to a GestureDetector: drags scroll
 * directly, flings start an OverScroller that computeScroll advances each frame, and single taps
 * are hit-tested against cells and turned into performClick. Scrolling runs only along the current
 * orientation, bounded by 0 and the content extent from the last layout.
 */
package com.gardafen.videocallui.internal

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.OverScroller

import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children

import app.display.DensityUtils

import roommodel.ComplexId

import kotlin.math.max
import kotlin.math.min

/**
 * Scrollable list of thumbnails, laid out horizontally or vertically.
 */
internal class ThumbnailsListView : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Animates cells as setItems adds or removes them.
        layoutTransition = LayoutTransition()
        // WRAP_NONE keeps all cells in one packed line, 8 dp apart, anchored at the start by bias
        // 0; only the orientation changes later.
        flow = Flow(context).apply {
            id = ViewGroup.generateViewId()
            setHorizontalBias(0f)
            setVerticalBias(0f)
            setOrientation(Flow.HORIZONTAL)
            setWrapMode(Flow.WRAP_NONE)
            setHorizontalStyle(Flow.CHAIN_PACKED)
            setVerticalStyle(Flow.CHAIN_PACKED)
            setHorizontalGap(DensityUtils.intDpToPx(8))
            setVerticalGap(DensityUtils.intDpToPx(8))
        }

        addView(flow)

        initGestures()
        // Must follow initGestures, since setOrientation uses the lateinit overScroller.
        setOrientation(orientation)

        // Editor preview only: 11 sample items, even indices speaking, odd indices with audio.
        if (isInEditMode) {
            setItems(
                (0..10).map {
                    ThumbnailItem(
                        complexId = ComplexId("id#$it", "mediaStreamId#$it"),
                        label = "#$it",
                        hasAudio = it % 2 != 0,
                        hasVideo = false,
                        isScreenSharing = false,
                        isSpeaking = it % 2 == 0,
                        videoView = null,
                        layoutSpecs = ThumbnailLayoutSpecs(
                            itemWidthPx = DensityUtils.intDpToPx(100),
                            itemHeightPx = DensityUtils.intDpToPx(128)
                        )
                    )
                }
            )
        }
    }

    private val viewHolders: MutableList<ViewHolder> = mutableListOf()
    private lateinit var overScroller: OverScroller
    private val flow: Flow
    private lateinit var gestureDetector: GestureDetector
    private lateinit var gestureListener: GestureDetector.SimpleOnGestureListener
    /**
     * Holds HORIZONTAL or VERTICAL; any other value makes the when blocks below do nothing.
     */
    private var orientation: Int = HORIZONTAL

    var onItemClick: ((ThumbnailItem) -> Unit)? = null

    /**
     * Sizes the cell from layoutSpecs and pushes every item field to it; a null videoView leaves
     * any video the cell already holds.
     */
    private fun bindViewHolder(viewHolder: ViewHolder) {
        val item = viewHolder.thumbnailItem
        val cell = viewHolder.thumbnailContainer

        cell.layoutParams = LayoutParams(
            item.layoutSpecs.itemWidthPx,
            item.layoutSpecs.itemHeightPx
        )

        item.videoView?.let { cell.setVideoView(it, item.isScreenSharing) }
        cell.setLabel(item.label)
        cell.setNoAudioIconVisible(!item.hasAudio)
        cell.setNoVideoIconVisible(!item.hasVideo)
        cell.setSpeaking(item.isSpeaking)
    }

    /**
     * Stops any fling and returns to the origin, since the old offset was along the other axis.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        overScroller.forceFinished(true)
        scrollTo(0, 0)
        ViewCompat.postInvalidateOnAnimation(this)
        when (orientation) {
            HORIZONTAL -> flow.setOrientation(Flow.HORIZONTAL)
            VERTICAL -> flow.setOrientation(Flow.VERTICAL)
        }
    }

    fun setItems(
        items: List<ThumbnailItem>
    ) {
        // Delete obsolete view holders.
        viewHolders
            .filter { viewHolder -> items.none { it.complexId == viewHolder.thumbnailItem.complexId } }
            .forEach { viewHolder ->
                viewHolders.remove(viewHolder)
                // Clearing the video first frees its view for reuse elsewhere; the cell is removed
                // from both this layout and the Flow. Filtering into a new list first avoids
                // changing viewHolders while iterating it.
                viewHolder.thumbnailContainer.clearVideoView()
                removeView(viewHolder.thumbnailContainer)
                flow.removeView(viewHolder.thumbnailContainer)
            }

        // Create or update existing view holders.
        val newViewHolders: MutableList<ViewHolder> = ArrayList(items.size)
        // newViewHolders follows the order of items, not the old holders, and that order is what
        // the Flow receives.
        items.forEach { item ->
            var viewHolder = viewHolders
                .firstOrNull { viewHolder -> viewHolder.thumbnailItem.complexId == item.complexId }

            if (viewHolder == null) {
                val cell = ThumbnailContainer(context)
                cell.id = View.generateViewId()
                viewHolder = ViewHolder(
                    thumbnailContainer = cell,
                    thumbnailItem = item
                )
                viewHolders.add(viewHolder)
                bindViewHolder(viewHolder)
                // A new cell is added unpositioned; its place comes only from the Flow ids set
                // below.
                addView(viewHolder.thumbnailContainer)
            } else {
                // Data class equality compares every field, so an unchanged item is not rebound.
                if (item != viewHolder.thumbnailItem) {
                    viewHolder.thumbnailItem = item
                    bindViewHolder(viewHolder)
                }
            }

            newViewHolders.add(viewHolder)
        }

        // The listener reads viewHolder.thumbnailItem at click time, so it reports the item from
        // the latest setItems.
        newViewHolders.forEach { viewHolder ->
            viewHolder.thumbnailContainer.setOnClickListener { onItemClick?.invoke(viewHolder.thumbnailItem) }
        }

        flow.setReferencedIds(newViewHolders.map { it.thumbnailContainer.id }.toIntArray())

        // After the list shrinks the old offset can exceed the content, so it is pulled back to
        // the end.
        clampScroll()
    }

    private fun clampScroll() {
        when (orientation) {
            HORIZONTAL -> {
                if (scrollX > getContentRight()) {
                    overScroller.forceFinished(true)
                    scrollTo(getContentRight(), 0)
                }
            }

            VERTICAL -> {
                if (scrollY > getContentBottom()) {
                    overScroller.forceFinished(true)
                    scrollTo(0, getContentBottom())
                }
            }
        }
    }

    /**
     * Furthest child edge minus the view's size, floored at 0; the Flow helper is itself a child,
     * so children is never empty. Example: last cell right 900, width 400 gives a maximum scrollX
     * of 500.
     */
    private fun getContentRight(): Int =
        maxOf(children.maxOf { it.right } - measuredWidth, 0)

    private fun getContentBottom(): Int =
        maxOf(children.maxOf { it.bottom } - measuredHeight, 0)

    private fun initGestures() {
        overScroller = OverScroller(context)

        gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // Event coordinates are relative to the view while child bounds are in content
            // coordinates, so scroll is subtracted. Example: scrollX 200, cell left 300 right 400
            // matches x from 100 to 200.
            private fun isWithin(event: MotionEvent, view: View) =
                event.x >= (view.left - scrollX)
                    && event.x <= (view.right - scrollX)
                    && event.y >= (view.top - scrollY)
                    && event.y <= (view.bottom - scrollY)

            // onTouchEvent returns this for ACTION_DOWN, so true keeps the rest of the gesture
            // coming here; a touch also stops a running fling.
            override fun onDown(event: MotionEvent): Boolean {
                overScroller.forceFinished(true)
                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                overScroller.forceFinished(true)

                when (orientation) {
                    HORIZONTAL -> {
                        // Velocity is negated because a finger moving right should lower scrollX;
                        // limits are 0 and the content end, with the other axis fixed at 0.
                        overScroller.fling(
                            scrollX,
                            0,
                            -velocityX.toInt(),
                            0,
                            0,
                            getContentRight(),
                            0,
                            0
                        )
                    }

                    VERTICAL -> {
                        overScroller.fling(
                            0,
                            scrollY,
                            0,
                            -velocityY.toInt(),
                            0,
                            0,
                            0,
                            getContentBottom()
                        )
                    }
                }

                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                return true
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                overScroller.forceFinished(true)

                when (orientation) {
                    HORIZONTAL -> {
                        // distanceX is the previous minus the current finger position, so adding
                        // it moves content with the finger, clamped to 0..getContentRight().
                        val newScrollX =
                            min(max(scrollX + distanceX.toInt(), 0), getContentRight())
                        scrollTo(newScrollX, 0)
                    }

                    VERTICAL -> {
                        val newScrollY =
                            min(max(scrollY + distanceY.toInt(), 0), getContentBottom())
                        scrollTo(0, newScrollY)
                    }
                }

                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                return true
            }

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                // Taps reach cells only through this hit test, because onInterceptTouchEvent keeps
                // every touch here.
                viewHolders.firstOrNull { isWithin(event, it.thumbnailContainer) }?.run {
                    thumbnailContainer.performClick()
                }

                return true
            }
        }

        gestureDetector = GestureDetector(context, gestureListener)
    }

    override fun computeScroll() {
        super.computeScroll()

        // While the fling runs, each call moves one frame's step; scrollTo invalidates when the
        // offset changes, causing another draw and another call.
        if (overScroller.computeScrollOffset()) {
            scrollTo(overScroller.currX, overScroller.currY)
        }
    }

    override fun onRequestSendAccessibilityEvent(child: View?, event: AccessibilityEvent?): Boolean {
        // Accessibility focus on a child centers it along the scroll axis. Example: width 400,
        // child x 600, child width 100 gives offset 450, then clamped to the content range.
        if (event != null && event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && child != null) {
            overScroller.forceFinished(true)

            when (orientation) {
                HORIZONTAL -> {
                    val offset = child.x.toInt() - width / 2 + child.width / 2
                    val newScrollX = min(max(0, offset), getContentRight())
                    scrollTo(newScrollX, 0)
                }

                VERTICAL -> {
                    val offset = child.y.toInt() - height / 2 + child.height / 2
                    val newScrollY = min(max(0, offset), getContentBottom())
                    scrollTo(0, newScrollY)
                }
            }

            ViewCompat.postInvalidateOnAnimation(this)
        }

        return super.onRequestSendAccessibilityEvent(child, event)
    }

    /**
     * Always true, so whole gestures go to onTouchEvent and cells never receive touches directly.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean =
        true

    override fun onTouchEvent(event: MotionEvent): Boolean =
        gestureDetector.onTouchEvent(event)

    /**
     * Pairs a cell with the item last bound to it; thumbnailItem is replaced on rebind.
     */
    private data class ViewHolder(
        val thumbnailContainer: ThumbnailContainer,
        var thumbnailItem: ThumbnailItem
    )

    /**
     * complexId is the identity setItems matches on; the other fields are what bindViewHolder
     * displays.
     */
    data class ThumbnailItem(
        val complexId: ComplexId,
        val label: String?,
        val hasAudio: Boolean,
        val hasVideo: Boolean,
        val isScreenSharing: Boolean,
        val isSpeaking: Boolean,
        val videoView: View?,
        val layoutSpecs: ThumbnailLayoutSpecs
    )

    data class ThumbnailLayoutSpecs(
        val itemWidthPx: Int,
        val itemHeightPx: Int
    )

    companion object {
        // Orientation values accepted by setOrientation.
        private const val VERTICAL = 0
        private const val HORIZONTAL = 1
    }
}
