/*
 * Builds a list row for a message that carries call-to-action buttons, and lets a tap toggle it
 * between a collapsed and an expanded state. The constructor stores the model, inflates the
 * layout, tags the row with its model and calls bind, which runs the shared binders, stacks one
 * button per action field under the existing content and attaches accessibility delegates. A tap
 * calls enableHighlight or disableHighlight depending on getHighlighted. Both toggles switch
 * SdkTracker.trackingEnabled off, show or hide the text, buttons and views tagged "collapsible",
 * then switch tracking back on and move accessibility focus 250 ms later.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;

import app.message.CellModel;

import app.res.ItemIds;
import app.res.LayoutRes;
import app.res.ViewIds;

import app.ui.FontFactory;

import a11y.RowAccessibilityDelegate;
import a11y.TextViewAccessibilityDelegate;

import app.screens2.ResultListScreen;

public final class ActionMessageRow extends TableRow {
    private ResultListScreen host;
    private MainActivity activity;
    private LinearLayout container;
    private int position;
    /**
     * Filled by addActionButtons and read by applyFonts and both highlight toggles, so those
     * methods act only on buttons created by the latest bind.
     */
    ArrayList<CtaFieldView> actionButtons = new ArrayList<CtaFieldView>();

    /**
     * Always this row; the accessibility delegate and the delayed focus event in enableHighlight
     * go through this reference.
     */
    private View rowView;

    /**
     * rowData must be assigned before inflateLayout and bind, because the binders and the
     * row_model tag read it.
     */
    public ActionMessageRow(MainActivity activity, CellModel rowData, ResultListScreen host, LinearLayout insertInto, int position) {
        super(activity);

        this.rowData = rowData;
        this.activity = activity;
        this.host = host;
        this.container = insertInto;
        this.position = position;

        rowView = this;

        // The layout has to be inflated before bind, since addActionButtons looks up row_content
        // with findViewById.
        inflateLayout();
        this.setTag(ItemIds.row_model, this.rowData);
        bind();
    }

    /**
     * Sets a row-level accessibility delegate, plus text delegates on the name label and lower
     * sub-label when those views exist; null views are skipped.
     */
    private void attachTouchDelegates(final CellModel rowData) {
        ViewCompat.setAccessibilityDelegate(rowView, new RowAccessibilityDelegate(this, rowData));

        if (nameLabelView != null) {
            TextViewAccessibilityDelegate _delegate = new TextViewAccessibilityDelegate(nameLabelView, this);
            ViewCompat.setAccessibilityDelegate(nameLabelView, _delegate);
        }

        if (subLabelLowerView != null) {
            TextViewAccessibilityDelegate _delegate = new TextViewAccessibilityDelegate(subLabelLowerView, this);
            ViewCompat.setAccessibilityDelegate(subLabelLowerView, _delegate);
        }
    }

    private void addActionButtons(CellModel rowData) {

        // The list is reset so it holds only the buttons added by this call.
        actionButtons.clear();

        if (rowData.messageActionFields.size() > 0) {

            // row_content is a TableRow, which this code uses as a RelativeLayout so that BELOW
            // rules can position the buttons.
            RelativeLayout parentLayout = (RelativeLayout) ((TableRow) this.findViewById(ItemIds.row_content));
            // The first button is anchored below the last child already in the content, so the
            // content must have at least one child at this point.
            int previousId = parentLayout.getChildAt(parentLayout.getChildCount() - 1).getId();
            for (FormField row : rowData.messageActionFields) {
                // Each field gets a listener that forwards its own action and the field itself to
                // host.performAction.
                row.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onClick(FormField sender) {
                        ActionMessageRow.this.host.performAction(sender.action, sender);
                    }
                };
                CtaFieldView btn = new CtaFieldView(this.host.activity, row);
                parentLayout.addView(btn);
                this.actionButtons.add(btn);
                // Stack each button below the previous child
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                // Chains the buttons vertically: if the last content child has id X, button 1 sits
                // below X and button 2 below button 1.
                rlp.addRule(RelativeLayout.BELOW, previousId);
                // Only the top and end margins come from dimension resources; the start and bottom
                // margins are zero.
                rlp.setMargins(0, getResources().getDimensionPixelSize(ViewIds.action_button_margin_top), getResources().getDimensionPixelSize(ViewIds.action_button_margin_end), 0);
                previousId = btn.getId();
            }
        }
    }


    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added by hand; duplicating the parent state lets
        // pressed and selected states of the row reach the background.
        backgroundView = inflater.inflate(LayoutRes.action_message_row, null);
        backgroundView.setDuplicateParentStateEnabled(true);

        this.addView(backgroundView);

    }

    /**
     * After the base fonts, sets date, title and body fonts on whichever label views exist, and
     * also calls validate on every action button.
     */
    @Override
    public void applyFonts() {
        super.applyFonts();
        if (rightLabelView != null) FontStyle.setFont(rightLabelView, FontFactory.messageThreadDateFont());
        if (nameLabelView != null) FontStyle.setFont(nameLabelView, FontFactory.messageTitleFont());


        for (CtaFieldView button : actionButtons) {
            button.validate();
        }

        if (subLabelLowerView != null) FontStyle.setFont(subLabelLowerView, FontFactory.messageBodyFont());
    }

    /**
     * Order matters: addActionButtons runs after the other binders so the buttons land below the
     * last child they produced, and the delegates are attached last, once the label views are
     * bound.
     */
    protected void bind() {

        setupClick(host, rowData, this);
        bindBrandColor(rowData);
        bindRightLabel(rowData);
        applyLinksV2(host, rowData);
        bindNameLabel(rowData);
        bindThumbnail(host, rowData);
        bindSubLabel(rowData);
        bindBodyText(rowData, host);
        bindBackground(host, rowData, position);
        bindBodyLabel(rowData);
        addActionButtons(rowData);

        addToLayout(host, rowData, position, container);
        attachTouchDelegates(rowData);
    }

    /**
     * Collapses the row: it hides the collapsed text, action buttons and collapsible children, and
     * shows the hint text.
     */
    @Override
    public void enableHighlight() {
        super.enableHighlight();
        // Tracking stays off until the posted runnable below turns it back on.
        SdkTracker.trackingEnabled = false;
        TextView collapsedText = (TDTextView) this.findViewById(ItemIds.collapsed_text);
        if (collapsedText != null) {
            collapsedText.setVisibility(View.GONE);
            collapsedText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        }
        TextView expandedText = (TDTextView) this.findViewById(ItemIds.expanded_text);
        if (expandedText != null) {
            // strip HTML tags
            expandedText.setText(rowData.subLabelLower.toString().replaceAll("\\<.*?>", ""));
            expandedText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        TextView hintText = (TDTextView) this.findViewById(ItemIds.hint_text);
        if (hintText != null) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (actionButtons.size() > 0) {
            for (CtaFieldView button : actionButtons) {
                button.setVisibility(View.GONE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        // Any non-null tag on these children is cast to String, so they must carry String tags;
        // children whose tag contains "collapsible" are hidden.
        RelativeLayout parentLayout = (TableRow) this.findViewById(ItemIds.row_content);
        for (int i=0; i<parentLayout.getChildCount(); i++) {
            View childView = parentLayout.getChildAt(i);
            if (childView.getTag() != null) {
                String viewTag = (String) childView.getTag();
                if (viewTag.contains("collapsible")) {
                    childView.setVisibility(View.GONE);
                    childView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            }
        }

        // Runs 250 ms later on the main layout container's queue: tracking is re-enabled, and the
        // row becomes important for accessibility and receives a focus event.
        host.activity.mainLayoutContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                SdkTracker.trackingEnabled = true;
                ActionMessageRow.this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                ActionMessageRow.this.rowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);

    }

    /**
     * Expands the row, reversing enableHighlight: full collapsed text, buttons and collapsible
     * children visible, hint hidden.
     */
    @Override
    public void disableHighlight() {
        super.disableHighlight();
        SdkTracker.trackingEnabled = false;
        TextView collapsedText = (TDTextView) this.findViewById(ItemIds.collapsed_text);
        if (collapsedText != null) {
            collapsedText.setVisibility(View.VISIBLE);
            // A 999-line cap with no ellipsis lets the collapsed text show in full.
            collapsedText.setMaxLines(999);
            collapsedText.setEllipsize(null);
            collapsedText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        }
        TextView expandedText = (TDTextView) this.findViewById(ItemIds.expanded_text);
        if (expandedText != null) {
            expandedText.setText(rowData.subLabel);
            expandedText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The name label then reads name and sub-label together, e.g. "Refill ready" and "Pick
            // up today" give "Refill ready. Pick up today".
            this.nameLabelView.setContentDescription(rowData.nameLabel+". "+rowData.subLabel);
        }
        TextView hintText = (TDTextView) this.findViewById(ItemIds.hint_text);
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
            hintText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (actionButtons.size() > 0) {
            for (CtaFieldView button : actionButtons) {
                button.setVisibility(View.VISIBLE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            }
        }
        RelativeLayout parentLayout = (TableRow) this.findViewById(ItemIds.row_content);
        for (int i=0; i<parentLayout.getChildCount(); i++) {
            View childView = parentLayout.getChildAt(i);
            if (childView.getTag() != null) {
                String viewTag = (String) childView.getTag();
                if (viewTag.contains("collapsible")) {
                    childView.setVisibility(View.VISIBLE);
                    childView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            }
        }
        // The row itself is removed from accessibility, so focus goes to its children; 250 ms
        // later the name label gets the focus event.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        host.activity.mainLayoutContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                SdkTracker.trackingEnabled = true;
                ActionMessageRow.this.nameLabelView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);

    }

    /**
     * The arguments are not used; a tap only toggles the highlight state of this row.
     */
    @Override
    protected void setupClick(final ResultListScreen host, CellModel cellModel, TableRow row) {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionMessageRow.this.getHighlighted()) ActionMessageRow.this.disableHighlight();
                else ActionMessageRow.this.enableHighlight();
            }
        });

    }

}
