package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseScreen;
import app.display.DensityUtils;
import app.ui.FontFactory;

/**
 * The layer over the nav bar of screens that ask for it (TDScreenOptionNavBarOverlay): an icon at
 * the end of the bar and, when the icon is tapped, the row of the screen's nav bar actions over
 * the bar. With a global action set, the icon runs that action instead of opening the row. Picking
 * an action closes the row and runs it on the screen that gave it.
 */
public class NavBarOverlayLayout extends FrameLayout {
    private final ImageView iconView;
    private final LinearLayout itemsRow;
    private final List<FormField> items = new ArrayList<>();
    private BaseScreen screen;
    private Action globalAction;
    private boolean expanded;

    public NavBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same 48 dp is the icon's square and the row's end margin. The row ends where the
        // icon begins, so the icon is never covered.
        int size = DensityUtils.intDpToPx(48);

        itemsRow = new LinearLayout(context);
        itemsRow.setOrientation(LinearLayout.HORIZONTAL);
        itemsRow.setGravity(Gravity.CENTER_VERTICAL);
        itemsRow.setBackgroundColor(Color.WHITE);
        itemsRow.setVisibility(GONE);
        LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rowParams.setMarginEnd(size);
        addView(itemsRow, rowParams);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // The icon stays hidden until setIconResource gets a non-zero resource.
        iconView.setVisibility(GONE);
        iconView.setOnClickListener(v -> onIconClicked());
        addView(iconView, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Holds the screen's nav bar actions, each shown by its title in the row; the row stays as it
     * was (open or closed).
     */
    public void setItems(MainActivity activity, ArrayList<FormField> navBarActions, BaseScreen fragmentScreen) {
        this.screen = fragmentScreen;
        // The old actions are cleared first, so each call replaces them. A null list leaves the
        // row empty.
        items.clear();
        itemsRow.removeAllViews();
        if (navBarActions == null) {
            return;
        }
        int padding = DensityUtils.intDpToPx(12);
        for (final FormField item : navBarActions) {
            items.add(item);
            TextView label = new TextView(activity);
            label.setText(item.title);
            FontStyle.setFont(label, FontFactory.fieldBodyFont());
            label.setPadding(padding, 0, padding, 0);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setContentDescription(item.accessibilityLabel != null ? item.accessibilityLabel : item.title);
            // Each label captures its own item, so a tap runs the action of that label.
            label.setOnClickListener(v -> onItemClicked(item));
            itemsRow.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Shows the drawable as the icon; 0 hides the icon. */
    public void setIconResource(int resId) {
        if (resId == 0) {
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    /** Tints the icon. */
    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    /** The action the icon runs; null makes the icon open the row of actions. */
    public void setGlobalAction(Action action) {
        this.globalAction = action;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Closes the row of actions. */
    public void collapse() {
        expanded = false;
        itemsRow.setVisibility(GONE);
    }

    private void expand() {
        // With no actions the row never opens, and expanded stays false.
        if (items.isEmpty()) {
            return;
        }
        expanded = true;
        itemsRow.setVisibility(VISIBLE);
    }

    private void onIconClicked() {
        if (globalAction != null) {
            // The row is closed even when the global action runs. Without a screen the tap only
            // closes the row.
            collapse();
            if (screen != null) {
                screen.performAction(globalAction, null);
            }
        } else if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void onItemClicked(FormField item) {
        // The row is closed before the action runs. The item's own click listener wins over its
        // action, and the action needs a screen.
        collapse();
        if (item.clickActionListener != null) {
            item.clickActionListener.onClick(item);
        } else if (screen != null && item.action != null) {
            screen.performAction(item.action, item);
        }
    }
}
