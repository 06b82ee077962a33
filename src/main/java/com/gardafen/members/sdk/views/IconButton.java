/*
 * Builds a tappable form row: an optional drawable on the left, the field title in the middle and,
 * unless a HUD is requested, a caret on the right that gives way to a progress spinner while
 * loading. The constructor reads sizes, colours and font options from field_data, adds the
 * children in a fixed order, then applies the background and margins. validate runs the font and
 * layout steps again. Dimensions are multiplied by SdkTracker.baseFontSize. Clicks go to the
 * field's click action listener, and onStart/onStop swap the caret and spinner.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import org.json.JSONObject;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.LifecycleListener;
import app.ui.PulseColors;

import app.ui.form.FormScreenBuilder;

public class IconButton extends RelativeLayout implements FormElement, LifecycleListener {

    private Context context;
    private FormField field;
    private ImageView imageView;
    public ImageView iconView;
    private RelativeLayout.LayoutParams imageParams;
    private RelativeLayout.LayoutParams labelParams;
    private TextView label;
    /**
     * Height and horizontal padding are unscaled units, multiplied by baseFontSize when applied.
     * field_data can override both.
     */
    private final int defaultHeight = 80;
    private int height = defaultHeight;
    private final int defaultHPadding = 10;
    private int hPadding = defaultHPadding;
    /**
     * -1 means field_data didn't set the value.
     */
    private float fontSize = -1;
    private int caretColor = -1;
    private String fontWeight = null;
    private RelativeLayout.LayoutParams iconParams;
    private RelativeLayout.LayoutParams spinnerParams;
    private int imageResId;
    private LinearLayout.LayoutParams layoutParams;
    private Integer iconColor;
    private ProgressSpinner spinner;

    public static String  iconButtonType = "iconButton";

    public IconButton(Context context, FormField field) {

        super(context);

        this.context = context;
        this.field = field;
        this.field.view = this;

        this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Order matters. readFieldData fills the values that the add methods use, and the image
        // and caret views must exist before addLabel, whose rules refer to their ids.
        readFieldData();
        addImageView();
        addSpinner();
        addIconView();
        addLabel();

        applyBackground();
        applyLayout();

        // click listener
        this.setOnClickListener(view -> dispatchClick(field, view));
    }

    private void applyLayout() {
        if (layoutParams == null) return;

        // Each margin is the field's padding scaled by baseFontSize, plus the side margin on left
        // and right and topMargin at the top. Footers and edge-to-edge fields drop the side
        // margin. For example, padding.left 1.0 with baseFontSize 16 and a 24 px side margin gives
        // 40 px.
        int margin = getResources().getDimensionPixelSize(ViewIds.fieldHorizontalMargin);

        if (this.field.isFooter() || this.field.params.contains("JalriRaOptionEdgeToEdge")){
            margin = 0;
        }

        layoutParams.setMargins((int)Math.round((this.field.padding.left * SdkTracker.baseFontSize)) + margin, (int)Math.round(this.field.padding.top * SdkTracker.baseFontSize) + this.field.topMargin, (int)Math.round(this.field.padding.right * SdkTracker.baseFontSize) + margin, (int)Math.round(this.field.padding.bottom * SdkTracker.baseFontSize));
        setLayoutParams(layoutParams);

        updateImageLayout();
        updateLabelMargins();

        // The spinner and caret layouts are redone only when the caret exists.
        if (iconView != null){
            updateSpinnerLayout();
            updateIconLayout();
        }
    }

    /**
     * Always returns true after adding the button at the position and applying the field margins.
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int position) {
        IconButton iconButton = new IconButton(context, field);
        FormScreenBuilder.helper.addViewToGroup(iconButton, parent, position);
        FormScreenBuilder.helper.applyFieldMargins(context, field);

        return true;
    }

    /**
     * The view argument is unused, and nothing happens when the field has no listener.
     */
    private static void dispatchClick(FormField field, View view) {
        if (field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
    }

    private void addIconView(){
        // showHUD given as true or as 1 skips the caret and leaves iconView null. onStart and
        // onStop then return at once, so the spinner stays hidden.
        if(this.field.action.data != null){
            if(this.field.action.data.optBoolean("showHUD") || this.field.action.data.optInt("showHUD", 0) == 1){
                return;
            }
        }

        iconView = new ImageView(context);
        iconView.setId(View.generateViewId());

        // With the no-image option the caret view is still added and keeps its margins, but it has
        // no drawable.
        if(!this.field.params.contains("JalriRaOptionNoImage")){
            iconView.setImageResource(DrawableIds.caret);
        }

        if(caretColor != -1){
            iconView.setColorFilter(caretColor);
        } else {
            iconView.setColorFilter(PulseColors.getPrimaryColor(context));
        }

        iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        updateIconLayout();

        this.addView(iconView);
    }

    private void updateIconLayout(){
        int paddingPixelValue = getHorizontalPadding();
        // The right margin is 15 units scaled, for example 30 px with baseFontSize 2. The left
        // margin is the horizontal padding.
        iconParams.setMargins(paddingPixelValue, 0, Math.round(15f * SdkTracker.baseFontSize), 0);
        iconView.setLayoutParams(iconParams);
    }

    /**
     * An empty field colour gives white, and the corner radius 0 keeps the corners square.
     */
    private void applyBackground() {
        int color = this.field.color.isEmpty()
                ? Color.WHITE
                : PulseColors.resolveColor(context, this.field.color);
        setBackground(ButtonStyles.createButtonStyle(color,
                                                     0.0F));
    }

    private void addImageView(){
        imageView = new ImageView(context);
        imageView.setId(View.generateViewId());

        if (iconColor != null) {
            imageView.setColorFilter(iconColor);
        }

        // The name is lower-cased with dashes turned into underscores, so "Arrow-Left" looks up
        // the drawable arrow_left. An unknown name leaves imageResId at 0.
        if(!this.field.image.isEmpty()){
            Resources resources = context.getResources();
            // Try to load the field.image
            String name = this.field.image.toLowerCase().replace("-","_");
            String packageName = context.getPackageName();
            int resId = resources.getIdentifier(name, "drawable", packageName);
            if(resId != 0){
                imageResId = resId;
                imageView.setImageResource(resId);
            }
        }


        imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

        updateImageLayout();

        this.addView(imageView);
    }

    private void updateImageLayout(){
        // The minimum height is height scaled, for example 80 × 1.5 = 120 px. The image resource
        // is set again so that relayouts from validate apply it as well.
        imageView.setMinimumHeight(Math.round(height * SdkTracker.baseFontSize));
        imageView.setImageResource(imageResId);

        int margin = getHorizontalPadding();

        imageParams.setMargins(margin, 0, margin, 0);

        imageView.setLayoutParams(imageParams);
    }

    private void addLabel() {
        label = new TextView(context);

        labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The label fills the space between the image and the caret. Without a caret it reaches
        // the right edge.
        labelParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

        if (iconView != null) {
            labelParams.addRule(RelativeLayout.LEFT_OF, iconView.getId());
        }

        if(this.field.textColor.isEmpty()){
            label.setTextColor(Color.BLACK);
        } else {
            int textColor = PulseColors.resolveColor(context, this.field.textColor);
            label.setTextColor(textColor);
        }

        updateLabelMargins();

        label.setText(this.field.title);
        label.setId(View.generateViewId());
        setLabelFor(label.getId());

        applyFont();
        this.addView(label);
    }

    private void updateLabelMargins() {
        int margin = getResources().getDimensionPixelSize(ViewIds.labelVerticalMargin);

        labelParams.setMargins(0, margin, 0, margin);

        label.setLayoutParams(labelParams);
    }

    private void addSpinner(){

        spinner = new ProgressSpinner(context);
        spinner.setId(View.generateViewId());

        spinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        spinner.setVisibility(GONE);

        updateSpinnerLayout();

        this.addView(spinner);
    }

    private void updateSpinnerLayout() {
        int spinnerSize = getResources().getDimensionPixelSize(ViewIds.spinnerSize);

        spinnerParams.width = spinnerSize;
        spinnerParams.height = spinnerSize;

        spinnerParams.setMargins(0, 0, getHorizontalPadding(), 0);

        spinner.setLayoutParams(spinnerParams);
    }

    private void applyFont() {
        FontStyle font = FontFactory.fontBold();

        // fontSize multiplies SdkTracker.currentFontSize, so 1.2 with a current size of 16 gives
        // 19.2.
        if(fontSize != -1){
            font.setSize(fontSize * SdkTracker.currentFontSize);
        }

        // Only "light" and "medium" change the weight; any other value keeps bold.
        if(fontWeight != null && !fontWeight.isEmpty()){
            switch (fontWeight){
                case "light":
                    font.inLight();
                    break;
                case "medium":
                    font.inMedium();
                    break;
            }
        }

        FontStyle.setFont(label, font);
    }

    /**
     * Reads only when "field_data" is a JSONObject. Missing keys keep their defaults, and colours
     * change only when their key is present.
     */
    private void readFieldData() {
        Object fieldData = this.field.data.get("field_data");
        if(fieldData != null && fieldData instanceof JSONObject){

            JSONObject obj = (JSONObject)fieldData;
            height = obj.optInt("height", defaultHeight);
            hPadding = obj.optInt("hPadding", defaultHPadding);
            fontWeight = obj.optString("fontWeight", null);

            if(obj.has("iconColor")){
                String colorString = obj.optString("iconColor");
                iconColor = PulseColors.resolveColor(context, colorString);
            }

            if(obj.has("caretColor")){
                String colorString = obj.optString("caretColor");
                caretColor = PulseColors.resolveColor(context, colorString);
            }

            if(obj.has("fontSize")){
                fontSize = (float)obj.optDouble("fontSize");
            }
        }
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
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object object) {

    }

    /**
     * Hides the caret and shows the spinner, tinted by the field colour, then announces loading.
     * onStop reverses this.
     */
    @Override
    public void onStart() {
        if (iconView == null) {
            return;
        }
        iconView.setVisibility(INVISIBLE);
        if (field != null) {
            spinner.setColorByFieldColor(field.color);
        }
        spinner.setVisibility(VISIBLE);
        announceForAccessibility("Loading.");
    }

    @Override
    public void onStop() {
        if (iconView == null) {
            return;
        }
        iconView.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    /**
     * Validation here only reapplies the font and layout, which recomputes the scaled sizes from
     * the current SdkTracker values.
     */
    @Override
    public void validate() {
        applyFont();
        applyLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // A disabled button reports touches as unhandled, so they don't reach the click listener.
        if(!isEnabled()){
            return false;
        }

        return super.onTouchEvent(event);
    }

    private int getHorizontalPadding(){
        return Math.round(hPadding * SdkTracker.baseFontSize);
    }

    /** Button backgrounds. */
    private static final class ButtonStyles {
        /** Filled with the colour, darker while pressed, with rounded corners of that radius. */
        static android.graphics.drawable.Drawable createButtonStyle(int color, float cornerRadius) {
            // The pressed colour is blended 15% toward black. The pressed state is added before
            // the empty fallback state because StateListDrawable uses the first entry that
            // matches.
            android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
            normal.setColor(color);
            normal.setCornerRadius(cornerRadius);
            android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
            pressed.setColor(PulseColors.blendColors(color, Color.BLACK, 0.15f));
            pressed.setCornerRadius(cornerRadius);
            android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            states.addState(new int[]{}, normal);
            return states;
        }
    }
}
