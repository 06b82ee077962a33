/*
 * Renders one chat message as a FrameLayout whose bubble is a Path painted in onDraw behind an
 * avatar icon, a text label, a timestamp and an optional attachment image. The constructor builds
 * the children in a fixed order and reads colours and alignment from the FormField and the host
 * screen's data; margins are multiples of SdkTracker.baseFontSize. When size changes, onMeasure
 * places the bubble at a start frame: either a placeholder frame with three bouncing dots, or a
 * narrow frame centred on the target. animateIn then interpolates the frame to a target fitted to
 * the text and fades the content in, or snaps straight there when animations are off. The frame
 * fields are state shared by measure, animator callbacks, layout listeners and onDraw.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.base.ScreenStackController;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import app.res.ViewIds;

import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.AppUtils;

import app.screens2.ScreenHost;

import app.ui.form.FormScreenBuilder;

import a11y.MessageAccessibilityDelegate;
import chat.ChatParticipant;
import imageloader.ClickCallback;

import app.screens2.ChatScreen;
import app.screens2.MessageRoomScreen;

import com.gardafen.members.sdk.SdkTracker;

/**
 * A chat message row that draws its bubble as a Path behind its child views (icon, label,
 * timestamp, optional attachment) and can grow it from a small start frame to a frame fitted to
 * the text. Alignment comes from the field params: JalriRaOptionRight, JalriRaOptionCenter,
 * otherwise left.
 */
public class ChatBubbleView
        extends FrameLayout
        implements FormElement
{

    /**
     * Chosen from the field params by resolveAlignment, again in setField; it decides text margins
     * and gravity, which bottom corner of the path is square, and which screen-data colour keys
     * apply.
     */
    enum Alignment {
        ChatBubbleRight, ChatBubbleLeft, ChatBubbleCenter
    }

    /**
     * Last measured size; onMeasure compares against it so frames are only recomputed when the
     * size actually changes. viewWidth anchors the right edge of right-aligned and centred
     * bubbles.
     */
    private int viewWidth;
    private int viewHeight;

    private MainActivity activity;
    private FormField field;
    private ScreenHost host;

    private Alignment alignment;
    /**
     * Null until setField; then each animation frame blends the bubble paint from bubbleColor
     * toward it by the animator fraction, and resetFrame paints it fully.
     */
    private Integer tintColor;

    private Paint bubblePaint;
    private Paint dotPaint;
    private Path bubblePath = new Path();
    private ValueAnimator dotAnimator;
    /**
     * Dot geometry in pixels scaled by baseFontSize: with a base of 2, radius 7.5, 22 between dot
     * centres, and a bounce height of 8.
     */
    private float dotRadius;
    private float dotSpacing;
    private float dotOffset;
    /**
     * Its curve dips below zero before rising and overshoots one, so each dot sinks a little, then
     * jumps above the centre line and settles.
     */
    private AnticipateOvershootInterpolator dotInterpolator = new AnticipateOvershootInterpolator();

    protected TextView labelView;
    protected LayoutParams textLayoutParams;
    /**
     * Zero means no drawable was resolved for the icon, and setIconAlpha then removes the icon.
     * loadImage sets it to 1 as a non-zero marker for a URL-loaded icon.
     */
    protected int iconResId;
    private int iconSize;
    private int iconMargin;
    protected WebImageView iconView;
    protected FrameLayout.LayoutParams iconLayoutParams;
    protected FrameLayout.LayoutParams timestampLayoutParams;
    protected LinearLayout.LayoutParams paddingLayoutParams;
    protected TextView timestampView;
    private WebImageView attachmentView;

    protected MessageAccessibilityDelegate accessibilityHelper;

    /**
     * Frame the bubble grows to, fitted to the measured label and attachment. There is no top
     * target: frameTopCurrent is set to 0 in onMeasure and nothing else changes it.
     */
    private float frameLeftTarget;
    private float frameRightTarget;
    private float frameBottomTarget;

    /**
     * Frame the bubble starts from: the placeholder frame or a bubbleMinWidth-wide frame centred
     * on the target, always initialBubbleHeight tall.
     */
    private float frameLeftStart;
    private float frameRightStart;
    private float frameBottomStart;

    /**
     * Frame drawn now; setBubblePath builds the path from these four, so each change must be
     * followed by setBubblePath and invalidate to show.
     */
    private float frameLeftCurrent;
    private float frameTopCurrent;
    private float frameRightCurrent;
    private float frameBottomCurrent;

    /**
     * Position in the dot cycle, 0 to 1, set by onDotProgress and read by drawDots.
     */
    private float animationProgress;
    /**
     * Set once by startDotAnimation and never cleared, so the dot animator is created at most once
     * per view.
     */
    private boolean animationStarted;
    /**
     * Set when animateIn finishes; from then on any size change seen by onMeasure recomputes the
     * target and snaps to it.
     */
    private boolean animationDone;
    /**
     * When true, the bubble starts from the placeholder frame even after placeholder mode ends,
     * and onMeasure starts the dots.
     */
    public  boolean sizeLocked;
    /**
     * Set by setPlaceholder and cleared by stopDotAnimation; while set, onDraw draws the dots and
     * the start frame is the placeholder frame.
     */
    private boolean placeholderMode;

    private int textColor;
    private float strokeWidth;

    private int sideMargin;
    private int bubbleMinWidth;
    private int labelMargin;
    private int marginH;
    private int initialBubbleHeight;
    private int cornerRadius;
    private int bubbleColor;


    /**
     * Builds the whole view at once; bubblePath stays empty, so nothing is drawn for the bubble
     * until the first onMeasure places a frame.
     */
    public ChatBubbleView(final MainActivity context, final FormField field,
                        final ScreenHost requester) {
        super(context);

        dotPaint = new Paint();
        bubblePaint = new Paint();
        dotRadius = SdkTracker.baseFontSize * 3.75f;
        dotSpacing = SdkTracker.baseFontSize * 11.0f;
        dotOffset = SdkTracker.baseFontSize * 4.0f;

        setWillNotDraw(false);
        activity = context;
        this.field = field;
        host = requester;
        // Hook for subclasses; it runs before alignment, colours and child views are set up, so
        // those fields are still unset inside it.
        setupOnSetup();

        // Alignment must be known before getBubbleColor, which picks the local or remote colour
        // key by it.
        resolveAlignment();

        bubbleColor = getBubbleColor();
        strokeWidth = Math.round(SdkTracker.baseFontSize * 1.5f);

        sideMargin = getSideMargin();
        bubbleMinWidth = Math.round(SdkTracker.baseFontSize * 80.0f);
        labelMargin = getMarginLabel();
        marginH = getMarginH();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);
        // With the outline option the path is stroked instead of filled, in the same bubble
        // colour, with round caps and joins.
        if(field.params.contains("JalriRaOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }

        dotPaint.setAntiAlias(true);
        // Red until setPlaceholder supplies the dot colour.
        dotPaint.setColor(0xFFFF0000);

        // Height of the start frame before it grows; with a base of 2 that is 80 pixels.
        initialBubbleHeight = Math.round(SdkTracker.baseFontSize * 40.0f);
        cornerRadius = getCornerRadius();

        // Order matters here. The icon sets iconSize, which the text margins use. The text sets
        // textColor, which is the timestamp's fallback colour, and textLayoutParams, which the
        // attachment copies. The text is laid out again once the timestamp exists, so that its
        // bottom margin leaves the timestamp's measured room.
        addIcon();
        addText();
        addTimestamp();
        layoutText();
        addAttachment();

        // Margins come from field.padding through applyPadding; these params carry them to the
        // parent.
        paddingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        applyPadding();
        field.view = this;


        setupAccessibility();
    }

    /**
     * Sets the label's margins and gravity from alignment, reserving room below for the timestamp.
     * Called from refreshText (the first time while the timestamp does not exist yet, so the
     * fallback bottom margin applies), from the constructor and from validate. At a base of 1,
     * right bubbles get a left margin of 60 and a right margin of 38; left bubbles get a left
     * margin of 18 + 35 + 15 + 15 = 83, clearing the avatar column, and a right margin of 60.
     */
    private void layoutText() {
        int left = sideMargin + Math.round(SdkTracker.baseFontSize * 10.0f);
        int bottomMargin;

        if( timestampView != null && timestampLayoutParams != null ) {
            // Measured with no limits so its natural height is known before any layout pass. With
            // a text height of 14 at a base of 1, the bottom margin is 8 + 14 + 8 + 4 = 34.
            timestampView.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
            bottomMargin = timestampLayoutParams.topMargin +
                    timestampView.getMeasuredHeight() +
                    timestampLayoutParams.bottomMargin +
                    Math.round( SdkTracker.baseFontSize * 4.0f );
        } else {
            // Used while the timestamp has not been created yet.
            bottomMargin = Math.round( SdkTracker.baseFontSize * 30.0f );
        }

        // These margins stay as they are only for centred text; the branches below replace the
        // side margins for right and left bubbles.
        textLayoutParams.leftMargin = labelMargin;
        textLayoutParams.rightMargin = labelMargin;
        textLayoutParams.topMargin = labelMargin;
        textLayoutParams.bottomMargin = bottomMargin;

        if( alignment == Alignment.ChatBubbleRight ) {
            textLayoutParams.leftMargin = left;
            textLayoutParams.rightMargin = marginH + labelMargin;

        } else if( alignment == Alignment.ChatBubbleCenter) {

        } else if( alignment == Alignment.ChatBubbleLeft ) {
            textLayoutParams.rightMargin = left;
            textLayoutParams.leftMargin = labelMargin + (iconSize + iconMargin + iconMargin);
        }

        if( alignment == Alignment.ChatBubbleRight ) {
            textLayoutParams.gravity = Gravity.END;

        } else if( alignment == Alignment.ChatBubbleCenter) {
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        } else if( alignment == Alignment.ChatBubbleLeft ) {
            textLayoutParams.gravity = Gravity.START;
        }

        labelView.setLayoutParams(textLayoutParams);
    }

    /**
     * Right wins if both the right and centre options are present; any other params, including
     * none, give left.
     */
    private void resolveAlignment() {
        if(field.params.contains("JalriRaOptionRight")) {
            alignment = Alignment.ChatBubbleRight;

        } else if(field.params.contains("JalriRaOptionCenter")) {
            alignment = Alignment.ChatBubbleCenter;

        } else {
            alignment = Alignment.ChatBubbleLeft;
        }
    }

    /**
     * Needs measured label and attachment sizes and viewWidth, so it is called from onMeasure,
     * animateIn and layout listeners. It also moves the timestamp so it lines up with the target
     * frame.
     */
    private void computeFrames() {
        frameLeftTarget = getBubbleFrameLeft();
        frameRightTarget = getBubbleFrameRight();

        // The placeholder frame keeps its left edge at the target's; otherwise the start is the
        // narrow centred frame from getInitFrame.
        if( placeholderMode || sizeLocked ) {
            frameLeftStart = getPlaceholderBubbleFrameLeft();
            frameRightStart = getPlaceholderBubbleFrameRight();

        } else {
            frameLeftStart = getInitFrame().first;
            frameRightStart = getInitFrame().second;

        }

        frameBottomStart = initialBubbleHeight;
        frameBottomTarget = getBubbleFrameBottom();
        setTimestampLabelPosition(frameLeftTarget);

    }


    /**
     * Adds a thumbnail below the text only when the field data holds a String under
     * attachment_thumbnail; that string is appended to ApiClient.baseUrl. The image is a separate
     * synthetic webImage field that carries the bubble's action.
     */
    private void addAttachment() {
        Object url = AppUtils.getFieldDataValue(field, "attachment_thumbnail");
        if( url instanceof String) {
            FormField f = new FormField();
            f.type = "webImage";
            f.text = "{100,100}";
            f.params.add("JalriRaOptionIsPublicUrl");
            f.padding = new Padding("{0,10,10,10}");
            f.image = ApiClient.baseUrl + (String)url;
            f.action = field.action;
            ChatBubbleView chatBubble = this;
            f.clickActionListener = (clickField) -> chatBubble.onAttachmentClick(f, clickField);
            attachmentView = new WebImageView(activity, f);
            // Starts from the label's margins and gravity with the top margin tripled;
            // getBubbleFrameBottom adds the same tripled margin plus the image height, so the
            // bubble reaches below the image.
            LayoutParams params = new LayoutParams(textLayoutParams);
            params.topMargin = params.topMargin * 3;
            // Size is taken from what WebImageView set up from the synthetic field.
            params.height = attachmentView.getLayoutParams().height;
            params.width = attachmentView.getLayoutParams().width;
            attachmentView.setLayoutParams(params);
            addView(attachmentView);
        }
    }

    /**
     * Runs the bubble's own action, passing the synthetic image field as its argument.
     */
    private void onAttachmentClick(FormField field, FormField clickedField) {
        host.performAction(this.field.action, field);
    }


    /**
     * Hidden at alpha 0 until the grow animation fades it in or resetFrame shows it.
     */
    private void addTimestamp() {
        timestampView = new TextView(activity);
        timestampView.setAlpha(0.0f);
        FontStyle.setFont(timestampView, FontFactory.fontForKey("regular_font_medium_size"));
        timestampLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The text colour falls back to textColor, which addText has already set.
        updateTimestampLayout();
        updateTimestampText();
        addView(timestampView);
    }

    /**
     * Right bubbles anchor the timestamp bottom end with labelMargin on the right; left and
     * centred ones anchor it bottom start with labelMargin on the left. setTimestampLabelPosition
     * later overwrites the side margin once frames are known.
     */
    private void updateTimestampLayout() {
        timestampLayoutParams.topMargin = getTimestampLabelMarginTop();
        timestampLayoutParams.bottomMargin = getTimestampLabelMarginBottom();

        if( alignment == Alignment.ChatBubbleRight ) {
            timestampLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            timestampLayoutParams.rightMargin = labelMargin;

        } else {
            timestampLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            timestampLayoutParams.leftMargin = labelMargin;
        }
        timestampView.setLayoutParams(timestampLayoutParams);
    }

    /**
     * A non-String value leaves the current text as it is; the colour is reapplied either way.
     */
    private void updateTimestampText() {
        Object val = AppUtils.getFieldDataValue(field, getTimestampKey());
        if (val instanceof String)
            timestampView.setText((String) val);

        timestampView.setTextColor(getTimestampTextColor());
    }

    /**
     * The spoken name comes from a ChatParticipant stored under participant in field.data; when
     * the key is absent or its value null, the name is the empty string.
     */
    private void setupAccessibility() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        String name = "";
        if( field.data.containsKey( "participant" ) ) {
            ChatParticipant participant = (ChatParticipant) field.data.get( "participant" );
            if( participant != null )
                name = participant.getFormattedName();
        }
        accessibilityHelper = new MessageAccessibilityDelegate(this, field.text, name, null);
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
    }

    /**
     * Loops 0 to 100 every 1250 ms without end; onDotProgress reads the fraction, so each cycle
     * maps to 0..1 in animationProgress.
     */
    private void startDotAnimation() {
        if(animationStarted)
            return;

        animationStarted = true;
        dotAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
        dotAnimator.setDuration(1250);
        dotAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotAnimator.setInterpolator(new LinearInterpolator());
        ChatBubbleView chatBubble = this;
        dotAnimator.addUpdateListener((animator) -> chatBubble.onDotProgress(animator));
        dotAnimator.start();
    }

    /**
     * Clearing placeholderMode first makes the next computeFrames pick the narrow centred start
     * frame unless sizeLocked, and stops onDraw drawing dots. The animator is only cancelled if it
     * is running.
     */
    private void stopDotAnimation() {
        placeholderMode = false;
        if(dotAnimator != null && dotAnimator.isRunning())
            dotAnimator.cancel();
    }

    /**
     * Right bubbles hug the right side: the left edge is viewWidth minus the wider of
     * bubbleMinWidth and the label width plus margins. At base 1, view 400, label 200: 200 + 38 +
     * 18 = 256, so left = 144. Left and centred bubbles start after the avatar column, at 35 + 15
     * + 15 = 65.
     */
    private float getBubbleFrameLeft() {
        if( alignment == Alignment.ChatBubbleRight)
            return
                    viewWidth -
                    Math.max(bubbleMinWidth,
                            labelView.getMeasuredWidth() +
                            textLayoutParams.rightMargin +
                            labelMargin);

        return iconSize + iconMargin + iconMargin;
    }

    /**
     * Left bubbles end at the wider of the minimum (65 + 80 = 145 at base 1) and the label plus
     * its margins (200 + 83 + 18 = 301), widened further for an attachment. Right and centred
     * bubbles end marginH before the view's right edge.
     */
    private float getBubbleFrameRight() {
        if(alignment == Alignment.ChatBubbleLeft) {
            int right =
                    Math.max(
                            iconSize + iconMargin + iconMargin + bubbleMinWidth,
                            labelView.getMeasuredWidth() +
                                    textLayoutParams.leftMargin +
                                    labelMargin );

            // an attachment may be wider than the text
            if( attachmentView != null )
                return Math.max(right,
                        attachmentView.getMeasuredWidth() +
                                textLayoutParams.leftMargin +
                                labelMargin );

            return right;
        }
        return viewWidth - marginH;
    }

    /**
     * A bubbleMinWidth-wide frame centred on the target: for a target of 144..380 the centre is
     * 262 and, with width 80, the start is 222..302.
     */
    private Pair<Float, Float> getInitFrame() {
        float l = getBubbleFrameLeft();
        float r = getBubbleFrameRight();
        float center = l + (r - l) / 2;
        float halfWidth = bubbleMinWidth / 2.0f;
        float left = center - halfWidth;
        float right = center + halfWidth;
        return new Pair<>(left, right);
    }

    /**
     * Left bubbles start at the target's left edge with minimum width; others span from the
     * target's left edge to marginH before the right edge.
     */
    private float getPlaceholderBubbleFrameRight() {
        return alignment == Alignment.ChatBubbleLeft ?
                getPlaceholderBubbleFrameLeft() + bubbleMinWidth :
                (viewWidth - marginH);
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();
    }

    /**
     * Label height plus its top and bottom margins, where the bottom margin already holds the
     * timestamp's room: at base 1, 18 + 40 + 34 = 92. An attachment adds its height and three
     * times the top margin.
     */
    protected float getBubbleFrameBottom() {
        float result = textLayoutParams.topMargin +
                labelView.getMeasuredHeight() +
                textLayoutParams.bottomMargin;

        if( attachmentView != null ) {
            result += attachmentView.getMeasuredHeight() +
                    textLayoutParams.topMargin * 3;
        }

        return result;
    }

    /**
     * Padding values are multiplied by baseFontSize and rounded; field.topMargin is added to the
     * top in raw pixels. Skipped while paddingLayoutParams is still null.
     */
    private void applyPadding() {
        if(field != null && paddingLayoutParams != null) {
            paddingLayoutParams.setMargins(Math.round(field.padding.left * SdkTracker.baseFontSize),
                    Math.round(field.padding.top * SdkTracker.baseFontSize) + field.topMargin,
                    Math.round(field.padding.right * SdkTracker.baseFontSize),
                    Math.round(field.padding.bottom * SdkTracker.baseFontSize));

            setLayoutParams(paddingLayoutParams);
        }
    }

    public static String CHAT_BUBBLE = "chatBubble";

    /**
     * Builds the bubble and adds it through FormScreenBuilder.helper; in a ConstraintLayout the
     * field's margins are applied afterwards. Always returns true.
     */
    public static boolean addBubble(MainActivity context, ViewGroup viewGroup, FormField field,
                                    int firstInSectionPadding, ScreenHost requester) {
        ChatBubbleView bubble = new ChatBubbleView(context, field, requester);
        FormScreenBuilder.helper.addViewToGroup(bubble, viewGroup, firstInSectionPadding);
        if(viewGroup instanceof ConstraintLayout)
            FormScreenBuilder.helper.applyFieldMargins(context, field);
        return true;
    }

    // three bouncing dots, each one a little ahead of the previous in phase
    private void drawDots(Canvas c) {
        // Centre of the current frame, so the dots stay centred as the frame changes.
        float x = frameLeftCurrent + (frameRightCurrent - frameLeftCurrent) / 2.0f;
        float y = frameTopCurrent + (frameBottomCurrent - frameTopCurrent) / 2.0f;

        // Phase offsets of 0.1 and 0.2 wrap past one: at 0.95 the second and third dots are at
        // 0.05 and 0.15.
        float progress1 = animationProgress + 0.1f;
        float progress2 = animationProgress + 0.2f;

        progress1 = progress1 > 1.0 ?
                progress1 - 1 :
                progress1;

        progress2 = progress2 > 1.0 ?
                progress2 - 1 :
                progress2;

        // A higher interpolated value moves the dot up; a value of 1 lifts it by dotOffset.
        float y1 = y - dotInterpolator.getInterpolation(animationProgress) * dotOffset;
        float y2 = y - dotInterpolator.getInterpolation(progress1) * dotOffset;
        float y3 = y - dotInterpolator.getInterpolation(progress2) * dotOffset;

        c.drawCircle(x - dotSpacing, y1, dotRadius, dotPaint);
        c.drawCircle(x, y2, dotRadius, dotPaint);
        c.drawCircle(x + dotSpacing, y3, dotRadius, dotPaint);
    }

    /**
     * 18 × baseFontSize, rounded; setBubblePath also derives its Bezier handle length from it.
     */
    public static int getCornerRadius() {
        return Math.round(SdkTracker.baseFontSize * 18.0f);
    }

    /**
     * Gap on both sides of the avatar; the bubble's left edge sits at iconSize plus two of these.
     */
    public static int getIconMargin() {
        return Math.round (SdkTracker.baseFontSize * 15.0f);

    }

    public static int getIconSize() {
        return Math.round(SdkTracker.baseFontSize * 35.0f);
    }

    protected String getTimestampKey() {
        return "bubble_timestamp";
    }

    protected String getTimestampColorKey() {
        return "timestamp_label_color";
    }

    /**
     * Uses the fraction rather than the 0–100 value so drawDots works in 0..1.
     */
    private void onDotProgress(ValueAnimator animator) {
        animationProgress = animator.getAnimatedFraction();
        invalidate();
    }

    /**
     * Gap between the bubble and the view's right edge for right and centred bubbles; also added
     * to the right text margin of right bubbles.
     */
    public static int getMarginH() {
        return Math.round(SdkTracker.baseFontSize * 20.0f);
    }

    public static int getMarginLabel() {
        return Math.round(SdkTracker.baseFontSize * 18.0f);
    }

    /**
     * Clearance on the side away from the bubble's anchor, plus 10 × baseFontSize, in layoutText.
     */
    public static int getSideMargin() {
        return Math.round(SdkTracker.baseFontSize * 50.0f);
    }

    /**
     * field.color wins when set; otherwise the screen data's remote_user_bubble_color for left
     * bubbles or user_bubble_color for right and centred ones, resolved through PulseColors.
     */
    protected int getBubbleColor() {
        String bubbleColor = field.color;
        if( bubbleColor == null || bubbleColor.isEmpty() ) {
            Object color;
            if( alignment == Alignment.ChatBubbleLeft ) {
                color = AppUtils.getScreenDataValue(host.getScreen(), "remote_user_bubble_color");
            } else {
                color = AppUtils.getScreenDataValue(host.getScreen(), "user_bubble_color");
            }
            if( color instanceof String )
                bubbleColor = (String)color;
        }
        return PulseColors.resolveColor( activity, bubbleColor );
    }

    /**
     * Uses the field data's colour under getTimestampColorKey when it is a non-empty String, else
     * the label's text colour.
     */
    protected int getTimestampTextColor() {
        Object val = AppUtils.getFieldDataValue(field, getTimestampColorKey());
        if (val instanceof String && !TextUtils.isEmpty((String) val))
            return PulseColors.resolveColor(activity, (String)val);

        return textColor;
    }


    /**
     * animationDone is set before the callback runs, so any later onMeasure snaps to the target.
     */
    private void finishAnimation(Runnable callback) {
        animationDone = true;
        if( callback != null )
            callback.run();
    }

    // rounded rectangle; the corner next to the avatar stays square
    private void setBubblePath(float progress) {
        // Traced clockwise from the top right: top-right corner, right side, bottom edge, left
        // side, top-left corner. Each rounded corner is a cubic whose handles sit
        // cornerRadius/1.75 from the corner ends, about 10.3 pixels for a radius of 18.
        bubblePath.reset();
        bubblePath.moveTo(frameRightCurrent - cornerRadius, frameTopCurrent);
        float a = cornerRadius / 1.75f;
        bubblePath.cubicTo(frameRightCurrent - cornerRadius + a, frameTopCurrent,
                frameRightCurrent, frameTopCurrent + cornerRadius - a,
                frameRightCurrent, frameTopCurrent + cornerRadius);

        // Only left bubbles round the bottom-right corner.
        if( alignment == Alignment.ChatBubbleLeft ) {
            bubblePath.lineTo(frameRightCurrent, frameBottomCurrent - cornerRadius);
            bubblePath.cubicTo(frameRightCurrent, frameBottomCurrent - cornerRadius + a,
                    frameRightCurrent - cornerRadius + a, frameBottomCurrent,
                    frameRightCurrent - cornerRadius, frameBottomCurrent);
        } else {
            bubblePath.lineTo(frameRightCurrent, frameBottomCurrent);
        }

            // Right bubbles round the bottom-left corner; left bubbles run straight to it, leaving
            // it square.
            if( alignment == Alignment.ChatBubbleRight) {
                bubblePath.lineTo(frameLeftCurrent + cornerRadius, frameBottomCurrent);
            } else if( alignment == Alignment.ChatBubbleCenter) {
                bubblePath.lineTo(frameLeftCurrent + cornerRadius, frameBottomCurrent);
            } else if( alignment == Alignment.ChatBubbleLeft ) {
                bubblePath.lineTo(frameLeftCurrent, frameBottomCurrent);
            }

            if( alignment == Alignment.ChatBubbleRight) {
                bubblePath.cubicTo(frameLeftCurrent + cornerRadius - a, frameBottomCurrent,
                        frameLeftCurrent, frameBottomCurrent - cornerRadius + a,
                        frameLeftCurrent, frameBottomCurrent - cornerRadius);
            }


        // The top-left corner is rounded for every alignment.
        bubblePath.lineTo(frameLeftCurrent, frameTopCurrent + cornerRadius);
        bubblePath.cubicTo(frameLeftCurrent, frameTopCurrent + cornerRadius - a,
                frameLeftCurrent + cornerRadius - a, frameTopCurrent,
                frameLeftCurrent + cornerRadius, frameTopCurrent);
        bubblePath.close();
    }

    /**
     * An icon with iconResId 0 is removed on the first alpha change rather than faded, leaving
     * iconView null; setIconResource recreates it.
     */
    private void setIconAlpha(float alpha) {
        if(iconView == null)
            return;

        if(iconResId != 0) {
            iconView.setAlpha(alpha);
        } else {
            removeView(iconView);
            iconView = null;
        }
    }

    private void setIconResource(FormField field) {
        setIconResource(field.image);
    }

    /**
     * Left bubbles: the timestamp's left margin is the bubble's left edge plus the inset, so it
     * sits inside the bubble. Others: right margin of the inset plus marginH, inside the right
     * edge.
     */
    private void setTimestampLabelPosition(float offset) {
        if(alignment == Alignment.ChatBubbleLeft) {
            timestampLayoutParams.leftMargin = Math.round(offset) + getTimestampLabelMargin();
        } else {
            timestampLayoutParams.rightMargin = getTimestampLabelMargin() + marginH;
        }
        timestampView.requestLayout();
    }

    protected int getTimestampLabelMargin() {
        return labelMargin;
    }

    /**
     * The line that names the sender and the time of the message, for example "Dr Lee, 3:07pm";
     * only the part that is set when the other is null or empty.
     */
    protected CharSequence headerText(String name, String timestamp) {
        if (TextUtils.isEmpty(name)) {
            return timestamp == null ? "" : timestamp;
        }
        if (TextUtils.isEmpty(timestamp)) {
            return name;
        }
        return name + ", " + timestamp;
    }

    protected int getTimestampLabelMarginBottom() {
        return Math.round(SdkTracker.baseFontSize * 8.0f);
    }

    protected int getTimestampLabelMarginTop() {
        return Math.round(SdkTracker.baseFontSize * 8.0f);
    }

    /**
     * Joda-Time pattern used by updateTimestamp; the result is lowercased, so 15:07 shows as
     * 3:07pm.
     */
    protected String getTimestampPattern() {
        return "h:mma";
    }

    /**
     * animationValue runs 0 to 100 and drives the frame; the fraction 0..1 drives the tint blend.
     * At value 50 each edge is halfway between its start and target.
     */
    private void applyAnimationFrame(float animationValue, float animationProgress) {

        frameLeftCurrent = ScreenStackController.interpolate(frameLeftStart, frameLeftTarget, animationValue);
        frameRightCurrent = ScreenStackController.interpolate(frameRightStart, frameRightTarget, animationValue);
        frameBottomCurrent = ScreenStackController.interpolate(frameBottomStart, frameBottomTarget, animationValue);
        setBubblePath(animationProgress * 100.0f);

        // content fades in during the last fifth of the animation
        if( animationValue < 80.0f ) {
            labelView.setAlpha(0.0f);
            timestampView.setAlpha(0.0f);
            setIconAlpha(0.0f);

        } else {
            // Maps 80..100 to 0..1: at 90, (90 − 80) × 5 / 100 = 0.5.
            float x = (animationValue - 80.0f) * 5.0f / 100.0f;
            labelView.setAlpha(x);
            timestampView.setAlpha(x);
            setIconAlpha(x);
        }

        if( tintColor != null ) {
            // Clamped so the blend never passes the tint colour.
            float adj = animationProgress > 1.0f ? 1.0f : animationProgress;
            bubblePaint.setColor(PulseColors.blendColors(bubbleColor, tintColor, adj));
        }

        invalidate();
    }

    /**
     * Snaps straight to the target frame with content fully shown and the bubble fully tinted if a
     * tint is set.
     */
    private void resetFrame() {
        frameLeftCurrent = frameLeftTarget;
        frameRightCurrent = frameRightTarget;
        frameBottomCurrent = frameBottomTarget;
        setBubblePath(100.0f);

        labelView.setAlpha(1.0f);
        timestampView.setAlpha(1.0f);
        setIconAlpha(1.0f);

        if( tintColor != null )
            bubblePaint.setColor(tintColor);

        invalidate();
    }

    /**
     * Ends the placeholder first so computeFrames uses the non-placeholder start frame. With
     * animations off it waits for a label layout with a non-zero measured width, then snaps, runs
     * the callback and removes its listener.
     */
    public void animateIn(Runnable callback) {
        stopDotAnimation();
        if( MainActivity.animationsEnabled) {
            computeFrames();
            // 400 ms, decelerating; the 0 to 100 value goes to applyAnimationFrame.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 100.0f);
            anim.setDuration(400);
            anim.setInterpolator(new DecelerateInterpolator());
            ChatBubbleView chatBubble = this;
            anim.addUpdateListener((valueAnimator) -> chatBubble.onAnimationFrame(valueAnimator) );
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    finishAnimation(callback);
                }
            });
        } else {
            labelView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(labelView.getMeasuredWidth() != 0) {
                        computeFrames();
                        resetFrame();
                        finishAnimation(callback);
                        labelView.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    /**
     * Grows the bubble to its frame without a callback.
     */
    public void animateIn() {
        animateIn(null);
    }

    /**
     * The action that a tap on the bubble runs (the chat screen opens the keyboard from its first
     * bubble); null makes the bubble plain again.
     */
    public void setFocusAction(final Runnable action) {
        // Clearing also drops the clickability that setOnClickListener turned on.
        if (action == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            setOnClickListener(v -> action.run());
        }
    }

    private void onAnimationFrame(ValueAnimator animator) {
        applyAnimationFrame((Float) animator.getAnimatedValue(), animator.getAnimatedFraction());
    }

    /**
     * Creates the circular avatar, hidden until fade-in, pinned to the bottom left with a 27.5 ×
     * baseFontSize bottom gap; it also sets iconSize and iconMargin for later margins.
     * setIconResource calls it again if the icon was removed.
     */
    private void addIcon() {
        iconView = new WebImageView(activity, field);
        iconView.setAlpha(0.0f);
        iconSize = getIconSize();
        iconMargin = getIconMargin();
        iconView.setSize(iconSize, iconSize);
        iconView.setCircleShape(true);
        setIconResource(field);
        iconLayoutParams = new LayoutParams(iconSize, iconSize);
        iconLayoutParams.gravity = Gravity.BOTTOM;
        iconLayoutParams.leftMargin = iconMargin;
        iconLayoutParams.bottomMargin = Math.round(SdkTracker.baseFontSize * 27.5f);

        iconView.setLayoutParams(iconLayoutParams);
        addView(iconView);
    }


    /**
     * Empty hook; runs inside the constructor before any child view exists.
     */
    protected void setupOnSetup() {
    }

    /**
     * Hidden until the animation fades it in. Creates textLayoutParams, which layoutText fills and
     * the attachment starts from.
     */
    private void addText() {
        labelView = new TextView(activity);
        FontStyle.setFont(labelView, FontFactory.fontRegular());
        labelView.setAlpha(0.0f);
        textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        refreshText();
        addView(labelView);
    }

    /**
     * The link list takes priority, then text, then the title when text is empty. Ends with
     * layoutText so that after setField re-resolves alignment the margins follow the new one.
     */
    private void refreshText() {
        textColor = getTextColor();
        labelView.setTextColor(this.textColor);

        if(field.links.size() > 0) {
            AppUtils.buildLinkedText(field, labelView, textColor, host, activity);
        } else if(!field.text.isEmpty()) {
            labelView.setText(field.text);
        } else {
            labelView.setText(field.title);
        }
        layoutText();

    }

    /**
     * field.textColor wins when set; otherwise remote_user_label_color for left bubbles or
     * user_label_color for the others, from the screen data.
     */
    protected int getTextColor() {
        String color = field.textColor;
        if( color == null || color.isEmpty() ) {
            Object textColor;
            if( alignment == Alignment.ChatBubbleLeft ) {
                textColor = AppUtils.getScreenDataValue(host.getScreen(), "remote_user_label_color");
            } else {
                textColor = AppUtils.getScreenDataValue(host.getScreen(), "user_label_color");
            }
            if( textColor instanceof String ) {
                color = (String) textColor;
            }
        }

        return PulseColors.resolveColor(activity, color);
    }

    /**
     * Nothing to clear; the bubble holds no input.
     */
    @Override
    public void reset() {

    }

    /**
     * Returns early until every child exists. Reapplies fonts and layouts, then on the label's
     * next layout recomputes the target and snaps to it, removing the listener after that one run.
     */
    @Override
    public void validate() {
        if(labelView == null
                || timestampView == null
                || textLayoutParams == null
                || timestampLayoutParams == null)
            return;

        FontStyle.setFont(labelView, FontFactory.fontRegular());
        FontStyle.setFont(timestampView, FontFactory.fontForKey("regular_font_medium_size"));

        updateTimestampLayout();
        layoutText();

        labelView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5,
                                       int i6, int i7) {
                computeFrames();
                resetFrame();
                labelView.removeOnLayoutChangeListener(this);

            }
        });
    }

    /**
     * FrameLayout draws its children after onDraw, so the path lies behind them; the dots are
     * drawn over the bubble only in placeholder mode.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(bubblePath, bubblePaint);
        if(placeholderMode)
            drawDots(canvas);

    }

    /**
     * Restarts the dots after a detach cancelled them, if still in placeholder mode.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(placeholderMode && dotAnimator != null && !dotAnimator.isStarted())
            dotAnimator.start();
    }

    /**
     * Stops the looping dot animator when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(dotAnimator != null)
            dotAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Only a change of measured size does anything. Before the animation is done, the top goes to
     * 0 and the sides to the start frame; placeholder or locked bubbles also start the dots.
     * Outside chat screens a non-placeholder bubble then snaps to its target at once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if( viewWidth == getMeasuredWidth() && viewHeight == getMeasuredHeight() )
            return;

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if( animationDone) {
            computeFrames();
            resetFrame();

        } else {
            frameTopCurrent = 0;

            if( placeholderMode || sizeLocked ) {
                frameLeftCurrent = getPlaceholderBubbleFrameLeft();
                frameRightCurrent = getPlaceholderBubbleFrameRight();
                startDotAnimation();

            } else {
                frameLeftCurrent = getInitFrame().first;
                frameRightCurrent = getInitFrame().second;
                if(!usesRemoteAdapter()) {
                    computeFrames();
                    resetFrame();
                }
            }

            // Chat screens draw the start frame at initialBubbleHeight until animateIn grows it.
            if(usesRemoteAdapter()) {
                frameBottomCurrent = initialBubbleHeight;
                setBubblePath(0.0f);
            }
        }
    }

    // chat screens animate the bubble in themselves
    private boolean usesRemoteAdapter() {
        return (host instanceof ChatScreen || host instanceof MessageRoomScreen);
    }

    /**
     * iconResId 1 marks the icon as loaded so setIconAlpha fades it instead of removing it.
     */
    public void loadImage(String url, ClickCallback callback, boolean externalUrl) {
        iconView.loadImage(url, callback, externalUrl);
        iconResId = 1;
    }

    /**
     * Rebinds to a new field: sets the tint from its colour, re-resolves alignment, rebuilds the
     * text and refreshes timestamp and icon. bubbleColor stays as computed in the constructor, so
     * the change shows as the blend toward the tint.
     */
    public void setField(FormField field) {
        this.field = field;
        tintColor = PulseColors.resolveColor(activity, field.color);

        resolveAlignment();
        refreshText();
        updateTimestampText();
        setIconResource(field);
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ViewIds.fieldBottomMargin);
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    public void setImageUrl(String url, ClickCallback callback) {
        loadImage(url, callback, true);
    }

    /**
     * Must be set before a measure that changes size for onMeasure to use the placeholder frame
     * and start the dots.
     */
    public void setPlaceholder(String color) {
        placeholderMode = true;
        dotPaint.setColor(PulseColors.resolveColor(activity, color));
    }

    /**
     * Stamps the current time and also hands it to the accessibility delegate.
     */
    public void updateTimestamp() {
        String t = new DateTime().toString(DateTimeFormat.forPattern(getTimestampPattern()));
        t = t.toLowerCase();

        timestampView.setText(t);
        accessibilityHelper.updateSentAt(t);
    }

    /**
     * Recreates the icon if it was removed, copying the label's alpha so it matches the current
     * fade. iconUrl must not be null. A string containing http is loaded as an external URL;
     * anything else is looked up as a drawable name, and a result of 0 leaves iconResId at 0, so
     * the icon is removed on the next alpha change.
     */
    protected void setIconResource(String iconUrl) {
        if(iconView == null) {
            addIcon();
            iconView.setAlpha(labelView.getAlpha());
        }
        if(iconUrl.contains("http"))
            setImageUrl(iconUrl, null);

        else {
            int resId = AppUtils.getDrawableResourceId(activity, iconUrl);
            iconResId = resId;
            if(resId != 0)
                iconView.setImageResourceId(resId);
        }
    }

    public String getFieldTitle() {
        return field.title;
    }

    public boolean isPlaceholder() {
        return placeholderMode;
    }
}
