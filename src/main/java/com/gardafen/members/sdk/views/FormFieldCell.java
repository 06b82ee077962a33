/*
 * Builds a tappable form row from a FormField rather than an input control. The row is a
 * RelativeLayout holding a hidden highlight bar, an optional tinted icon, a title, an optional
 * new-message indicator and dividers. The constructor adds these in a fixed order: the icon comes
 * before the title because addTitle reads iconId to decide where the title sits. A tap is handed
 * to the field's clickActionListener. validate reapplies the font and margins, and setActive shows
 * or hides the highlight bar. The cell holds no value of its own.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ViewIds;

import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.form.FormScreenBuilder;

import accessibility.SelectedLabelAccessibility;

/**
 * A form field that shows as a cell, rather than an input field
 */
public final class FormFieldCell extends RelativeLayout implements FormElement {

	/**
	 * View type
	 */
	public static String MENU_BUTTON = "menuButton";

	private Context context;
	private FormField field;
	private TextView titleView;
	private ImageView icon;
	private View highlightBar;
	private FormTextLabelTextView newMessageIndicator;

	/**
	 * Resolved once from field.color and used both to tint the icon and to fill the highlight bar.
	 */
	private int iconColor;
	/**
	 * Stays -1 when addIcon finds no drawable, and addTitle checks it to choose between placing
	 * the title beside the icon or at the plain cell margin.
	 */
	private int iconId = -1;

	/**
	 * Kept as a field so that updateLayoutParams can change and reapply the same object each time
	 * validate runs.
	 */
	protected LinearLayout.LayoutParams layoutParams;

	/**
	 * Constructor
	 * 
	 *
	 * @param context Context instance
	 * @param field   Field detauls
	 */
	public FormFieldCell(Context context, final FormField field) {
		super(context);

		this.context = context;
		this.field = field;
		// Gives the field a back-reference to this cell.
		this.field.view = this;

		// This must run before addHighlightBar and addIcon, because both of them read iconColor.
		iconColor = PulseColors.resolveColor(context, field.color);

		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Each margin is the padding times SdkTracker.baseFontSize, rounded. For example, a left
		// padding of 1.5 with a base size of 16 gives 24 px. The top margin also adds
		// field.topMargin, which is not scaled.
		updateLayoutParams();

		// Use standard cell background
		setBackgroundResource(DrawableIds.cellBackground);

		// Add highlight bar
		addHighlightBar();

		// Add icon, if there is one
		addIcon();

		// Add the title
		addTitle();

		// Adds nothing unless the field params contain "JalriRaOptionNewMessageIndicator", so
		// newMessageIndicator may stay null.
		addNewMessageIndicator();

		// Add dividers
		addView(createDivider(RelativeLayout.ALIGN_PARENT_TOP));

		// The top divider is always added, but a bottom divider is added only when the params
		// contain "JalriRaOptionIsLast".
		if (field.params.contains("JalriRaOptionIsLast")) {
			addView(createDivider(RelativeLayout.ALIGN_PARENT_BOTTOM));
		}

		// Set click listener
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap does nothing when the field has no listener.
				if (field.clickActionListener != null) {
					field.clickActionListener.onClick(field);
				}
			}
		});

		// newMessageIndicator is passed as it is, so it may be null here.
		ViewCompat.setAccessibilityDelegate(this, new SelectedLabelAccessibility(this, field, newMessageIndicator, highlightBar));
	}

	private void updateLayoutParams() {
		layoutParams.height = getResources().getDimensionPixelSize(ViewIds.cellHeight);
		layoutParams.setMargins(
				Math.round(field.padding.left * SdkTracker.baseFontSize),
				Math.round(field.padding.top * SdkTracker.baseFontSize) + field.topMargin,
				Math.round(field.padding.right * SdkTracker.baseFontSize),
				Math.round(field.padding.bottom * SdkTracker.baseFontSize));
		setLayoutParams(layoutParams);
	}


	/**
	 * Create method
	 *
	 * @param context MainActivity instance
	 * @param parent  Parent view to add cell to
	 * @param field   Field details
	 * @param index   Insertion index
	 */
	public static boolean create(final Context context, ViewGroup parent, final FormField field, int index) {

		// Create view
		FormFieldCell v = new FormFieldCell(context, field);

		// Add view
		FormScreenBuilder.helper
				.addViewToGroup(v, parent, index);

		// Field margins are applied again only when the parent is a ConstraintLayout.
		if (parent instanceof ConstraintLayout)
			FormScreenBuilder.helper
					.applyFieldMargins(context, field);

		return true;

	}

	/**
	 * Creates a divider
	 *
	 * @param rule Position rule to decide whether to use top of bottom
	 * @return View object
	 */
	private View createDivider(int rule) {
		View divider = new View(context);
		divider.setBackgroundColor(getResources().getColor(ColorRes.cellDivider));

		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(ViewIds.dividerThickness));
		// Insets the divider on both sides by the same horizontal margin that the icon and title
		// use.
		dividerParams.rightMargin = dividerParams.leftMargin = getResources().getDimensionPixelSize(ViewIds.cellHorizontalMargin);
		dividerParams.addRule(rule);
		divider.setLayoutParams(dividerParams);

		return divider;
	}

	/**
	 * Add icon, if there is one
	 */
	private void addIcon() {
		int drawableId = AppUtils.getDrawableResourceId(context, field.image);
		// A result of 0 is treated as no icon, so nothing is added and iconId stays -1.
		if (drawableId == 0) {
			return;
		}

		icon = new ImageView(context);
		icon.setImageResource(drawableId);
		icon.setColorFilter(iconColor);

		// Converts 25 dp to pixels; for example, a density of 2.0 gives 50 px.
		int iconSize = Math.round(25.0f * getResources().getDisplayMetrics().density);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconParams.leftMargin = getResources().getDimensionPixelSize(ViewIds.cellHorizontalMargin);
		iconParams.addRule(ALIGN_PARENT_LEFT);
		iconParams.addRule(CENTER_VERTICAL);

		icon.setLayoutParams(iconParams);

		// A generated id lets the title's RIGHT_OF rule point at the icon.
		iconId = View.generateViewId();

		icon.setId(iconId);
		addView(icon);
	}

	/**
	 * Add title
	 */
	private void addTitle() {
		titleView = new TextView(context);
		if (field.params.contains("JalriRaOptionCapitalizeCharacters")) {
			titleView.setText(field.title.toUpperCase());
		} else {
			titleView.setText(field.title);
		}

		applyFont();
		titleView.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_VERTICAL);

		if (iconId != -1) {
			// Leaves a 12 dp gap after the icon, converted with the screen density.
			titleParams.leftMargin = Math.round(12.0f * getResources().getDisplayMetrics().density);
			titleParams.addRule(RIGHT_OF, iconId);
		} else {
			titleParams.leftMargin = getResources().getDimensionPixelSize(ViewIds.cellHorizontalMargin);
		}

		titleView.setLayoutParams(titleParams);
		titleView.setLetterSpacing(AppUtils.getPlaceholderScale(getContext()));

		addView(titleView);
	}

	/**
	 * Adds highlight bar
	 */
	private void addHighlightBar() {
		highlightBar = new View(context);

		RelativeLayout.LayoutParams highlightBarParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(ViewIds.highlightBarWidth), LayoutParams.MATCH_PARENT);

		// The bar is inset by the divider thickness at top and bottom so that it does not cover
		// the dividers.
		highlightBarParams.topMargin = highlightBarParams.bottomMargin = getResources().getDimensionPixelSize(ViewIds.dividerThickness);
		highlightBarParams.addRule(ALIGN_PARENT_LEFT);
		highlightBar.setLayoutParams(highlightBarParams);
		highlightBar.setBackgroundColor(iconColor);
		// The bar starts hidden, and setActive toggles it between VISIBLE and INVISIBLE.
		highlightBar.setVisibility(View.INVISIBLE);
		addView(highlightBar);
	}

	private void addNewMessageIndicator() {
		if (!field.params.contains("JalriRaOptionNewMessageIndicator")) {
			return;
		}

		newMessageIndicator = new FormTextLabelTextView(context);
		int indicatorDimension = getResources()
				.getDimensionPixelSize(ViewIds.newMessageIndicatorSize);
		RelativeLayout.LayoutParams labelLayoutParams =
				new RelativeLayout.LayoutParams(indicatorDimension,
				                                indicatorDimension);
		labelLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		labelLayoutParams.addRule(CENTER_VERTICAL);
		labelLayoutParams.rightMargin =
				getResources().getDimensionPixelSize(ViewIds.newMessageIndicatorMarginRight);
		newMessageIndicator.setLayoutParams(labelLayoutParams);
		newMessageIndicator.setBackgroundResource(DrawableIds.newMessageIndicatorBackground);
		// The indicator starts GONE, so it takes no space until something makes it visible.
		newMessageIndicator.setVisibility(View.GONE);
		newMessageIndicator.setGravity(Gravity.CENTER);
		addView(newMessageIndicator);
	}


	// FormElement Implementation
	/**
	 * Prepare view for reuse
	 */
	public void reset() {
	}

	/**
	 * Gets the space to add below the element
	 */
	public int getBottomMargin() {
		// A cell adds no extra space below itself.
		return 0;
	}

	/**
	 * Gets the value for this field
	 */
	public Object getFieldValue() {
		// A cell carries no form value, so it reports null, and setFieldValue ignores any value it
		// is given.
		return null;
	}

	/**
	 * Gets the field object associated with this view
	 */
	public FormField getField() {
		return field;
	}

	/**
	 * Reapplies the title font and the layout params
	 */
	@Override
	public void validate() {
		// Refreshes both the title font and the scaled margins, which depend on
		// SdkTracker.baseFontSize.
		applyFont();
		updateLayoutParams();
	}

	/**
	 * Applies the form field title font
	 */
	private void applyFont() {
		com.gardafen.members.sdk.data.FontStyle.setFont(titleView, FontFactory.cellToActionButtonFont());
	}

	/**
	 * Sets the field value
	 *
	 *
	 * @param fieldValue The field's value
	 */
	public void setFieldValue(Object fieldValue) {
	}

	public FormTextLabelTextView getNewMessageIndicator() {
		// Returns null when the field's params did not ask for an indicator.
		return newMessageIndicator;
	}


	public void setActive(boolean active) {
		highlightBar.setVisibility((active ? View.VISIBLE : View.INVISIBLE));
	}

}
