/*
 * Renders a read-only status row: a coloured circle on the left that shows a short title or an
 * icon, body text to its right, and an optional date line below. The constructor reads an optional
 * field_data JSON object for a sub-status flag and a formatted date. It adds the children in the
 * order title, text, date, image, then sets the bullet paint from the field colour. The circle is
 * painted in onDraw, not as a child view. As a form element the row carries no value:
 * getFieldValue returns null, and reset, setFieldValue and validate do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.ViewIds;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.form.FormScreenBuilder;

import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;

public final class FormBulletView extends RelativeLayout implements FormElement {
    public static String bulletType = "formBullet";
    private Paint bulletPaint = new Paint();
    private int bulletSize;
    private FormField field;
    private boolean isSubStatus;
    private int labelInset = getResources().getDimensionPixelSize(ViewIds.horizontalMargin);
    private JSONObject statusJson = null;
    private TextView textView = new TextView(getContext());
    private TextView titleView = new TextView(getContext());

    public static boolean attachTo(Context context, ViewGroup viewGroup, FormField formField, int i) {
        // Creates the view and hands it to the shared FormScreenBuilder helper. The helper adds it
        // to the group at index i and then applies the field margins; the return value is whatever
        // addFieldToGroup reports.
        FormBulletView formBulletView = new FormBulletView(context, formField);
        FormScreenBuilder.FieldViewHelper fieldViewHelper = FormScreenBuilder.helper;
        boolean addFieldToGroup = fieldViewHelper.addFieldToGroup(context, viewGroup, i, formBulletView, formField);
        fieldViewHelper.applyFieldMargins(context, formField);
        return addFieldToGroup;
    }

    public FormBulletView(Context context, FormField formField) {
        super(context);
        this.field = formField;
        formField.view = this;
        this.bulletSize = getResources().getDimensionPixelSize(ViewIds.bulletSize);
        // field_data is used only when it is a JSONObject; otherwise statusJson stays null,
        // isSubStatus stays false and no date line is added.
        Object obj = formField.data.get("field_data");
        if (obj != null && (obj instanceof JSONObject)) {
            this.statusJson = (JSONObject) obj;
            this.isSubStatus = this.statusJson.optBoolean("isSubStatus");
        }
        // A ViewGroup skips onDraw by default; clearing this flag is what lets the bullet circle
        // be painted.
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Order matters: addStatusDate places its row below textView, and addImage hides
        // titleView, so both must run after those views are created.
        addTitle();
        addText();
        addStatusDate();
        addImage();
        int resolveColor = PulseColors.resolveColor(context, formField.color);
        this.bulletPaint.setAntiAlias(true);
        this.bulletPaint.setColor(resolveColor);
    }

    private void addImage() {
        if (!this.field.image.isEmpty()) {
            // Turns the image name into a drawable name by lowercasing it and replacing hyphens
            // with underscores, so Check-Mark becomes check_mark. getIdentifier returns 0 when no
            // such drawable exists; in that case the title stays visible and no icon is added.
            int identifier = getResources().getIdentifier(this.field.image.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());
            if (identifier != 0) {
                this.titleView.setVisibility(View.GONE);
                ImageView imageView = new ImageView(getContext());
                LayoutParams layoutParams = new LayoutParams(this.bulletSize, this.bulletSize);
                layoutParams.addRule(15);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageResource(identifier);
                // -1 is opaque white, so the icon is tinted the same colour as the title text.
                imageView.setColorFilter(-1);
                addView(imageView);
            }
        }
    }

    private void addTitle() {
        // The title fills a bulletSize square with centred white text (gravity 17), the same
        // square where onDraw paints the circle.
        LayoutParams layoutParams = new LayoutParams(this.bulletSize, this.bulletSize);
        this.titleView.setLayoutParams(layoutParams);
        this.titleView.setTextColor(-1);
        this.titleView.setGravity(17);
        FontStyle.setFont(this.titleView, FontFactory.fieldHeaderFont());
        if (!this.field.title.isEmpty()) {
            this.titleView.setText(this.field.title);
        }
        addView(this.titleView);
    }

    private void addText() {
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        // The text is pinned to the top (rule 10), offset 12dp past the bullet, with a 5dp top
        // margin.
        layoutParams.addRule(10);
        layoutParams.leftMargin = this.bulletSize + Math.round(getResources().getDisplayMetrics().density * 12.0f);
        layoutParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 5.0f);
        this.textView.setLayoutParams(layoutParams);
        this.textView.setTextColor(-16777216);
        FontStyle.setFont(this.textView, FontFactory.fieldBodyFont());
        if (!this.field.text.isEmpty()) {
            this.textView.setText(this.field.text);
        }
        addView(this.textView);
    }

    private void addStatusDate() {
        if (this.statusJson != null) {
            String optString = this.statusJson.optString("formattedStatusChangeDate");
            // An absent or empty formattedStatusChangeDate adds nothing.
            if (!optString.isEmpty()) {
                TextView textView = new TextView(getContext());
                textView.setText(optString);
                textView.setTextColor(-16777216);
                FontStyle.setFont(textView, FontFactory.fontLight());
                LayoutParams layoutParams = new LayoutParams(-1, -2);
                // textView gets a generated id only here, so the date row can be placed below it
                // (rule 3); the left and top margins repeat the text's margins so the two rows
                // line up.
                this.textView.setId(View.generateViewId());
                layoutParams.addRule(3, this.textView.getId());
                layoutParams.leftMargin = this.bulletSize + Math.round(getResources().getDisplayMetrics().density * 12.0f);
                layoutParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 5.0f);
                textView.setLayoutParams(layoutParams);
                addView(textView);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ViewGroup draws its children after onDraw, so the circle ends up beneath the title text
        // or icon.
        super.onDraw(canvas);
        // The circle is centred half a bullet across and at the vertical middle of the row. Its
        // radius is half the bullet size, or a fixed 18dp for sub-status rows, which also hide the
        // title.
        float f = ((float) this.bulletSize) / 2.0f;
        if (this.isSubStatus) {
            f = getResources().getDisplayMetrics().density * 18.0f;
            this.titleView.setVisibility(View.GONE);
        }
        canvas.drawCircle(((float) this.bulletSize) / 2.0f, ((float) getHeight()) / 2.0f, f, this.bulletPaint);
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
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object obj) {
    }

    @Override
    public void validate() {
    }
}
