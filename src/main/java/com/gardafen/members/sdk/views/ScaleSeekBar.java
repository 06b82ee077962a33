/*
 * Implements a step slider form element: SeekBar progress from 0 to getMax() is split into equal
 * steps, one per option. The view paints its own track, option dots, thumb and labels instead of
 * the platform progress drawable. Touch release, set values, accessibility scrolling and
 * preselected options all go through snapToProgress, which rounds to a step and animates there.
 * hasSelection turns on at the first interaction and gates the value, the score and the thumb;
 * hasError switches the track to the error paint. validate reapplies font-scaled sizes and shrinks
 * label text until the labels fit.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.res.DrawableIds;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.FormFieldUtils;
import app.ui.PulseColors;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import java.lang.reflect.Array;
import java.util.List;

public final class ScaleSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener, FormElement {

    public int getFieldScore() {
        // The score is 0 with no selection, the current option's score when options exist, and the
        // raw progress otherwise.
        if (!this.hasSelection) {
            return 0;
        }
        if (this.field.options.size() > 0) {
            return getCurrentFieldOption().score;
        }
        return getProgress();
    }

    // Maps the current progress onto an index of the field's options
    private FieldOption getCurrentFieldOption() {
        List<FieldOption> options = this.field.options;
        // With four options, max 100 and step 33: progress 0 gives 4*(-1)/100, which truncates to
        // index 0; 33 gives 128/100 = 1; 66 gives 2; 100 gives 396/100 = 3.
        return options.get(options.size() * (getProgress() - 1) / getMax());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb animates it to the nearest step.
        snapToProgress(getProgress());
    }

    public void setValue(int value) {
        snapToProgress(value);
    }

    public ScaleSeekBar(Context context, FormField formField) {
        super(context);
        boolean z = false;
        this.context = context;
        this.field = formField;
        this.layoutParams = new LinearLayout.LayoutParams(-1, -2);
        applyLayoutParams();
        applyPadding();
        applyThumbOffset();
        // A field carrying JalriRaOptionDefaultEmpty starts with no selection. In that state
        // getFieldValue returns null, the score is 0, and the thumb is not drawn.
        if (formField.params.contains("JalriRaOptionDefaultEmpty")) {
            z = false;
        } else {
            z = true;
        }
        this.hasSelection = z;
        // The step is the max divided by the number of gaps between options, using integer
        // division. Four options with max 100 give 100/3 = 33, so steps fall at 0, 33, 66 and 99,
        // and animateToProgress lifts 99 to 100.
        this.stepSize = Math.round(getMax() / (formField.options.size() - 1));
        setKeyProgressIncrement(this.stepSize);
        setOnSeekBarChangeListener(this);
        // The platform progress drawable is made fully transparent because onDraw paints the track
        // itself.
        getProgressDrawable().setAlpha(0);
        initPaints();
        setBackgroundResource(DrawableIds.seekBarBackground);
    }

    private boolean labelsFit() {
        // For each option this records the label's centre x (the same formula as drawLabels) and
        // half its measured width. It then checks that the first label clears the left edge by
        // 5px, the last clears getWidth() plus twice the track inset by 5px, and neighbouring
        // labels are 10px apart.
        float width = ((float) getWidth()) - ((float) (this.sidePadding * 2));
        float[][] fArr = (float[][]) Array.newInstance(float.class, new int[]{this.field.options.size(), 2});
        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption fieldOption = this.field.options.get(i);
            float center = (float) this.thumbOffset + (float) ((double) roundToStep(this.stepSize * i) / getMax() * width) + getTrackInset();
            fArr[i][0] = center;
            float measureText = this.labelPaint.measureText(fieldOption.text);
            fArr[i][1] = measureText / 2.0f;
        }
        // The loop runs one past the last option so its final pass checks the right edge.
        for (int i2 = 0; i2 < this.field.options.size() + 1; i2++) {
            if (i2 == 0) {
                if (fArr[i2][0] - fArr[i2][1] - 5.0f < 0.0f) {
                    return false;
                }
            } else if (i2 == this.field.options.size()) {
                int last = this.field.options.size() - 1;
                if (getWidth() + getTrackInset() * 2 - (fArr[last][0] + fArr[last][1]) - 5.0f < 0.0f) {
                    return false;
                }
            } else if ((fArr[i2][0] - fArr[i2][1]) - (fArr[i2 - 1][0] + fArr[i2 - 1][1]) - 10.0f < 0.0f) {
                return false;
            }
        }
        return true;
    }

    public int getTrackInset() {
        return Math.round(SdkTracker.baseFontSize * 15.0f);
    }

    private void applyLayoutParams() {
        this.layoutParams.height = Math.round(SdkTracker.baseFontSize * 32.0f);
        this.topMargin = Math.round(SdkTracker.currentFontSize * 20.0f);
        this.layoutParams.setMargins(getTrackInset(), this.topMargin, getTrackInset(), 0);
        setLayoutParams(this.layoutParams);
    }

    private void applyPadding() {
        this.sidePadding = Math.round(SdkTracker.baseFontSize * 16.0f);
        int i = this.sidePadding;
        setPadding(i, 0, i, 0);
    }

    private void fitLabelText() {
        FontStyle.setFont(this.labelPaint, FontFactory.sliderOptionFont());
        // Without a parent the font is set but no fitting is done, since the label positions
        // depend on the laid-out width.
        if (getParent() == null) {
            return;
        }
        float size = FontFactory.sliderOptionFont().getSize();
        // Shrinks the label text 1px at a time until the labels fit or the size reaches 15, then
        // redraws the parent with the new size.
        while (!labelsFit() && size > 15.0f) {
            size -= 1.0f;
            this.labelPaint.setTextSize(size);
        }
        if (getParent() != null) {
            ((View) getParent()).invalidate();
        }
    }

    @Override
    public Object getFieldValue() {
        // Returns null with no selection, the option's value when options exist, and the boxed
        // progress otherwise.
        if (!this.hasSelection) {
            return null;
        }
        if (this.field.options.size() > 0) {
            return getCurrentFieldOption().value;
        }
        return Integer.valueOf(getProgress());
    }

    @Override
    public void setFieldValue(Object value) {
    }

    public void setOnSeekBarProgressChangeListener(SeekListener seekListener) {
        this.progressListener = seekListener;
    }

    public void animateToProgress(int i) {
        // Any animated move counts as a selection, so set values and preselections also show the
        // thumb and enable the value.
        this.hasSelection = true;
        int progress = getProgress();
        // 99 is the last step for three gaps of 33; lifting it to 100 lets the final option reach
        // the end of the track.
        if (i == 99) {
            i = 100;
        }
        // Duration scales with distance at animationDuration per half step, using integer
        // stepSize/2: moving 33 with step 33 takes 33/16 * 400 = 825ms.
        long abs = (long) ((((double) Math.abs(progress - i)) / ((double) (this.stepSize / 2))) * ((double) this.animationDuration));
        // Cancels a running snap so an older animation stops setting progress.
        if (this.snapAnimator != null) {
            this.snapAnimator.cancel();
        }
        ValueAnimator ofInt = ValueAnimator.ofInt(new int[]{progress, i});
        ofInt.setDuration(abs);
        ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ScaleSeekBar.this.setProgress(((Integer) valueAnimator.getAnimatedValue()).intValue());
            }
        });
        this.snapAnimator = ofInt;
        ofInt.start();
    }

    // Rounds to the nearest multiple of stepSize
    private int roundToStep(int i) {
        // For example, 50 with step 33 gives round(1.515) = 2, so 66.
        return Math.round((float) i / this.stepSize) * this.stepSize;
    }

    public void snapToProgress(int i) {
        animateToProgress(roundToStep(i));
    }

    public void drawLabels(FormField formField, Canvas canvas, int i) {
        // Draws each option's text centred (labelPaint aligns to centre) at its step position,
        // with its baseline at y = i. An option flagged selected is snapped to and its flag
        // cleared, so a preselection is applied on the first draw only.
        float width = ((float) getWidth()) - ((float) (this.sidePadding * 2));
        for (int i2 = 0; i2 < formField.options.size(); i2++) {
            FieldOption fieldOption = formField.options.get(i2);
            float labelX = (float) this.thumbOffset + (float) ((double) roundToStep(this.stepSize * i2) / getMax() * width) + getTrackInset();
            canvas.drawText(fieldOption.text, labelX, (float) i, this.labelPaint);
            if (fieldOption.selected) {
                this.hasSelection = true;
                snapToProgress(this.stepSize * i2);
                fieldOption.selected = false;
            }
        }
    }

    @Override
    public void validate() {
        // Rereads SdkTracker's font-based sizes into the layout, padding, thumb offset and stroke
        // width, then refits the label text.
        applyLayoutParams();
        applyPadding();
        applyThumbOffset();
        applyStrokeWidth();
        fitLabelText();
    }

    private void applyThumbOffset() {
        this.thumbOffset = Math.round(SdkTracker.baseFontSize * 16.0f);
        setThumbOffset(this.thumbOffset);
    }

    private void applyStrokeWidth() {
        this.strokePaint.setStrokeWidth(SdkTracker.baseFontSize * 2.0f);
    }

    private void initPaints() {
        String color = this.field.color;
        // Falls back to lightBlue when the field has no colour; that colour drives the stroke,
        // active, track and label paints, while the gray, error and white paints are fixed.
        String str = color != null && !color.isEmpty() ? this.field.color : "lightBlue";
        int resolveColor = PulseColors.resolveColor(this.context, str);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        applyStrokeWidth();
        this.strokePaint.setColor(resolveColor);
        this.strokePaint.setAntiAlias(true);
        this.activePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.activePaint.setColor(resolveColor);
        this.activePaint.setAntiAlias(true);
        this.grayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.grayPaint.setColor(PulseColors.resolveColor(this.context, "gray"));
        this.grayPaint.setAntiAlias(true);
        this.errorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.errorPaint.setColor(PulseColors.getErrorColor(this.context));
        this.errorPaint.setAntiAlias(true);
        this.thumbInnerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.thumbInnerPaint.setColor(PulseColors.resolveColor(this.context, "white"));
        this.thumbInnerPaint.setAntiAlias(true);
        this.trackPaint.setColor(resolveColor);
        this.trackPaint.setAntiAlias(true);
        this.labelPaint.setColor(resolveColor);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setAntiAlias(true);
        fitLabelText();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change is forwarded to the optional listener, including each update from
        // the snap animation, whether or not the user caused it.
        SeekListener listener = this.progressListener;
        if (listener != null) {
            listener.onSeekProgressChanged(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The first touch turns the selection on, and every touch clears the error state.
        if (!this.hasSelection) {
            this.hasSelection = true;
        }
        this.hasError = false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The thumb's x is the progress fraction of the padded width plus thumbOffset. The radii
        // are fractions of the view height: thumb 1/3, large dot 1/5, small dot 1/6.
        float width = ((float) getWidth()) - ((float) (this.sidePadding * 2));
        int height = getHeight();
        double ratio = (double) getProgress() / getMax();
        double trackWidth = width;
        float thumbX = this.thumbOffset + (int) (ratio * trackWidth);
        float fullHeight = height;
        float centerY = fullHeight / 2.0f;
        float smallRadius = fullHeight / 6.0f;
        float thumbRadius = fullHeight / 3.0f;
        float largeRadius = fullHeight / 5.0f;
        // The filled track length divides progress by 100 when converting it to pixels.
        float progress = (((float) getProgress()) / 100.0f) * width;
        // In the error state only the remaining track is drawn, in the error paint. Otherwise the
        // passed part is drawn thick in the field colour and the rest thinner in gray.
        if (this.hasError) {
            canvas.drawRect(((float) getLeft()) + progress, centerY - (SdkTracker.baseFontSize * 3.0f), (float) (getRight() - (getThumbOffset() * 2)), centerY + (SdkTracker.baseFontSize * 1.5f), this.errorPaint);
        } else {
            canvas.drawRect((float) getLeft(), centerY - (SdkTracker.baseFontSize * 3.0f), ((float) getLeft()) + progress, centerY + (SdkTracker.baseFontSize * 3.0f), this.trackPaint);
            canvas.drawRect(((float) getLeft()) + progress, centerY - (SdkTracker.baseFontSize * 1.5f), (float) (getRight() - (getThumbOffset() * 2)), centerY + (SdkTracker.baseFontSize * 1.5f), this.grayPaint);
        }
        // For each option's dot: the step equal to the current progress gets a ring plus a small
        // filled dot. Steps ahead of progress, or every step when nothing is selected, get a small
        // gray dot. Passed steps get a large filled dot, and an error overlays every dot.
        for (int i = 0; i < this.field.options.size(); i++) {
            float optionX = this.thumbOffset + (int) ((double) (this.stepSize * i) / getMax() * trackWidth);
            if (getProgress() == this.stepSize * i && this.hasSelection) {
                canvas.drawCircle(optionX, centerY, largeRadius, this.strokePaint);
                canvas.drawCircle(optionX, centerY, smallRadius, this.activePaint);
            } else if (getProgress() < this.stepSize * i || !this.hasSelection) {
                canvas.drawCircle(optionX, centerY, smallRadius, this.grayPaint);
            } else {
                canvas.drawCircle(optionX, centerY, largeRadius, this.activePaint);
            }
            if (this.hasError) {
                canvas.drawCircle(optionX, centerY, largeRadius, this.errorPaint);
            }
        }
        // The thumb is drawn only after a selection: an outer ring, a white fill, then a small
        // coloured centre.
        if (this.hasSelection) {
            canvas.drawCircle(thumbX, centerY, thumbRadius, this.strokePaint);
            canvas.drawCircle(thumbX, centerY, thumbRadius, this.thumbInnerPaint);
            canvas.drawCircle(thumbX, centerY, smallRadius, this.activePaint);
        }
    }

        public boolean isCommitted() {
            // A value counts as committed only once something is selected and no error is set.
            return isValueSelected() && !this.hasError;
        }

        @Override
        public void reset() {
        }

        @Override
        public int getBottomMargin() {
            return 0;
        }

        @Override
        public FormField getField() {
            return this.field;
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle args) {
            // The superclass action runs first, the step move is applied on top, and the
            // superclass result is returned.
            boolean result = super.performAccessibilityAction(action, args);
            if (action == 4096) { // scroll forward
                // With no selection, the first forward scroll selects the first option (progress
                // 0) instead of moving a step.
                if (!isValueSelected()) {
                    snapToProgress(0);
                } else {
                    snapToProgress(getProgress() + this.stepSize);
                }
            } else if (action == 8192) { // scroll backward
                snapToProgress(getProgress() - this.stepSize);
            }
            return result;
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Selection and accessibility-focus events are replaced by a spoken summary built from
            // the title, the value with underscores read as spaces, and the option's position;
            // other events pass through.
            if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                StringBuilder builder = new StringBuilder();
                builder.append(FormFieldUtils.getAccessibilityOrTitle(this.field));
                builder.append("\n");
                builder.append(SdkTracker.appTheme.localize("Seekbar."));
                builder.append(" ");
                if (isValueSelected()) {
                    Object value = getFieldValue();
                    builder.append(SdkTracker.appTheme.localize("Value"));
                    builder.append(":");
                    builder.append(value.toString().replaceAll("_", " "));
                    builder.append(". ");
                    // The position reads progress/step + 1 of round(100/step) + 1, so with step 33
                    // and progress 66 it reads option 3 of 4.
                    builder.append(SdkTracker.appTheme.localize("Option %s of %s.", Integer.valueOf((getProgress()/stepSize)+1), Integer.valueOf(Math.round(100/stepSize)+1)));
                    builder.append(" ");
                    builder.append(SdkTracker.appTheme.localize("Use volume keys to change selection."));
                } else {
                    builder.append(SdkTracker.appTheme.localize("No selection."));
                    builder.append(" ");
                    builder.append(SdkTracker.appTheme.localize("Press volume up to make a selection."));
                }
                announceForAccessibility(builder);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }

        private boolean isValueSelected() {
            return hasSelection;
        }

        public void setErrorStatus(boolean booleanValue) {
            // onDraw reads this flag, and the next touch start clears it.
            hasError = booleanValue;
        }
    Paint grayPaint = new Paint();
    Paint errorPaint = new Paint();
    Paint thumbInnerPaint = new Paint();
    Paint activePaint = new Paint();
    Paint strokePaint = new Paint();
    Paint trackPaint = new Paint();
    Paint labelPaint = new Paint();
    /**
     * Default only; the constructor replaces it with the value computed from the option count.
     */
    int stepSize = 33;
    private int sidePadding;
    int thumbOffset;
    /**
     * Milliseconds of snap animation per half step of movement.
     */
    int animationDuration = 400;
    private ValueAnimator snapAnimator;
    private int topMargin;
    Context context;
    FormField field;
    private LinearLayout.LayoutParams layoutParams;
    boolean hasError = false;
    /**
     * Set by the constructor from JalriRaOptionDefaultEmpty and turned on by any touch or snap; no
     * code in this class turns it back off.
     */
    boolean hasSelection;
    private SeekListener progressListener;
}
