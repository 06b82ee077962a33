package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.ViewIds;

import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.FormFieldUtils;
import app.ui.TypefaceSpan;
import app.ui.form.FormScreenBuilder;

import telehealth.accessibility.CheckboxAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Checkbox field
 */
public class CheckboxField extends BaseFieldView {

	/**
	 * View element
	 */
	public static String CELL_TYPE = "cellWithCheck";

	/**
	 * Divider beside the checkbox
	 */
	private View divider;

	/**
	 * Constructor
	 * 
	 * @param activity Activity instance
	 * @param field Field details
	 */
	public CheckboxField(final MainActivity activity, FormField field) {
		super(activity, field);

		// Flags are read before the title is built because updateTitleText() branches on them to
		// decide whether a value line is appended.
		isFamilyHistory = field.params.contains("JalriRaOptionIsFamilyHistory");

		includesOptions = field.params.contains("JalriRaOptionIncludesOptions");

		applyMargins();

		// Create and add the checkbox
		iconView = new CheckboxImageButton(activity);
		iconView.setId(ItemIds.checkbox);

		addDefaultTitle();

		// Update title to show selected value if there is one
		if (!field.title.isEmpty()) {
			updateTitleText();
		}

		Resources r = getResources();
		int checkboxSize = r.getDimensionPixelSize(ViewIds.checkboxSize);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(checkboxSize, checkboxSize);

		iconView.setBackgroundResource(DrawableIds.checkboxBackground);

		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (titleView != null) {
			iconParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
			iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());

			if (!SdkTracker.debugMode) {
				iconView.setContentDescription(titleView.getText());
			}
		}
		iconView.setLayoutParams(iconParams);
		iconView.setColorFilter(Color.BLACK);
		iconView.setScaleType(ImageView.ScaleType.CENTER);
		addView(iconView);

		// Add divider between checkbox and title
		divider = new View(activity);
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(r.getDimensionPixelOffset(ViewIds.dividerThickness), activity.getScaledSize(ViewIds.checkboxSize));
		dividerParams.addRule(RelativeLayout.ALIGN_LEFT, iconView.getId());
		if (titleView != null) {
			dividerParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
			dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
		}
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(getResources().getColor(ColorRes.checkboxDivider));
		addView(divider);

		addTopDivider();
		addBottomDivider();

		// Check if we should set the initial checked state
		for (FieldOption option : field.options) {
			// Check if the current value is selected
			if (option.text.equals(field.text) && option.name.equals("Y")) {
				iconView.setImageResource(DrawableIds.checkmark);
				iconView.setSelected(true);
				updateAccessibilityState("checked");
			} else {
				// Accessibility
				updateAccessibilityState("not_checked");
			}
		}

		// Set click listener
		if (isFamilyHistory || includesOptions) {
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOptionClick();
				}
			});
		} else {
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleChecked();
				}
			});
		}

		// Accessibility -- Prevent image and title from being accessible
		iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Child views are hidden from accessibility so the whole row is announced once through its
		// delegate.
		titleView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		// Add labelFor to iconView so the Layout text is read for this element
		iconView.setLabelFor(getId());
		iconView.setFocusable(false);
		titleView.setFocusable(false);

		// Clicking the field forwards the click to the checkbox
		setOnClickListener(this::performCheckClick);

		// Add delegate to handle Accessibility announcements
		ViewCompat.setAccessibilityDelegate(this,
					new CheckboxAccessibilityDelegate(this, field, titleView, iconView));
	}

	/**
	 * Create method
	 * 
	 * @param activity MainActivity instance
	 * @param parent Parent view to add checkbox to
	 * @param field Field details
	 * @param index Insertion index
	 */
	public static boolean create(final MainActivity activity, ViewGroup parent, final FormField field, int index) {
		// Create view
		CheckboxField v = new CheckboxField(activity, field);

		// Add view
		FormScreenBuilder.helper
				.addViewToGroup(v, parent, index);

		if (parent instanceof ConstraintLayout)
			FormScreenBuilder.helper
					.applyFieldMargins(activity, field);

		return true;
	}

	protected void updateAccessibilityState(String state) {
		// In debug mode the content description and tag carry the raw state for test lookups
		// instead of the title.
		if (SdkTracker.debugMode) {
			iconView.setContentDescription(state);
			iconView.setTag(state);
		}
	}

	/**
	 * Shows a dialog with an option to clear the value
	 */
	protected void showOptionsDialog() {
		// Inflate the layout
		final Dialog dialog = activity.createOptionsDialog();
		dialog.show();

		// Set the prompt text
		TextView prompt = (TextView) dialog.findViewById(ItemIds.dialogPrompt);
		if (isFamilyHistory) {
			String title = field.title;
			prompt.setText(SdkTracker.appTheme.localize("Who has %s history in your family?", title));
		} else if (includesOptions) {
			if (field.placeholder != null && !field.placeholder.isEmpty()) {
				String updatedPlaceHolder = field.placeholder;
				if (updatedPlaceHolder.contains("%@")) {
					// A "%@" placeholder is filled with the lower-cased title, e.g. "Who has %@?"
					// with "Asthma" gives "Who has asthma?".
					updatedPlaceHolder = updatedPlaceHolder.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
				}
				prompt.setText(updatedPlaceHolder);
			}
		}

		// Close button dismisses the dialog
		TextView clearText = (TextView) dialog.findViewById(ItemIds.dialogCloseButton);
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.dismissDialog();
			}
		});

		// Populate the options
		RadioGroup group = (RadioGroup) dialog.findViewById(ItemIds.dialogOptionsGroup);
		for (final FieldOption option : field.options) {
			// Options with empty text stand for the cleared value and are never offered as
			// choices.
			if (!option.text.equals("")) {
				// create a radio button for each option
				final RadioButton radioButton = AppUtils.createRadioButton(activity);
				radioButton.setText(SdkTracker.appTheme.localize(option.text));

				// set the click handler
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						field.text = option.text;
						updateTitleText();

						radioButton.setChecked(true);

						iconView.setImageResource(DrawableIds.checkmark);
						iconView.setSelected(true);

						// Clearing all options first keeps exactly one option selected after a
						// choice from the dialog.
						for (final FieldOption option : field.options) {
							option.selected = false;
						}

						option.selected = true;

						activity.dismissDialog();
					}
				});

				group.addView(radioButton);

				// The stored selection is restored after the button joins the group so the
				// RadioGroup tracks it as checked.
				if (option.selected) {
					radioButton.setChecked(true);
				}
			}
		}

		// Dismiss event
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Two focus events are sent back to back after the dialog closes so the voice
				// assistant moves back to the checkbox.
				if (!SdkTracker.debugMode && SdkTracker.isVoiceAssistantEnabled()) {
					iconView.setContentDescription(titleView.getText());
					iconView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					iconView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}
		});
	}

	/**
	 * Toggles the checked state
	 */
	protected void toggleChecked() {
		if (!iconView.isSelected()) {
			iconView.setImageResource(DrawableIds.checkmark);
			iconView.setSelected(true);
			// Checking selects only options named "Y"; unchecking selects every other option, so
			// getFieldValue() always finds a selection when such options exist.
			for (final FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = true;
				} else {
					option.selected = false;
				}
			}

			announceForAccessibility(SdkTracker.appTheme.localize("%s checked", FormFieldUtils.getAccessibilityOrTitle(field)));
			updateAccessibilityState("checked");


		} else {
			iconView.setImageResource(android.R.color.transparent);
			iconView.setSelected(false);
			for (final FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = false;
				} else {
					option.selected = true;
				}
			}

			announceForAccessibility(SdkTracker.appTheme.localize("%s not checked", FormFieldUtils.getAccessibilityOrTitle(field)));
			updateAccessibilityState("not_checked");
		}
	}

	/**
	 * Handler for clicking the option button
	 */
	protected void handleOptionClick() {
		if (!iconView.isSelected()) {
			showOptionsDialog();
		} else {
			// deselect the value
			field.text = "";

			iconView.setImageResource(android.R.color.transparent);
			iconView.setSelected(false);

			// Deselecting marks only the option with empty text as selected, so getFieldValue()
			// reports that option's value.
			for (final FieldOption option : field.options) {
				if (option.text.equals("")) {
					option.selected = true;
				} else {
					option.selected = false;
				}
			}

			updateTitleText();
		}
	}

	/**
	 * Updates the text shown in the title view
	 */
	protected void updateTitleText() {
		if (titleView == null) {
			return;
		}

		// Update title to show value if necessary
		SpannableStringBuilder titleBuilder = new SpannableStringBuilder(field.title.toUpperCase());
		titleBuilder.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().getTypeface()), 0, titleBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Text is appended only when a value exists; family history shows a localized
		// "Relationship:" line, other option fields show the raw text.
		if (!field.text.isEmpty() && isFamilyHistory) {
			String relationship = "Relationship";
			// The value line starts where the title ends, so the light typeface covers only the
			// appended part.
			int startIndex = titleBuilder.length();
			String relationshipString = "\n" + SdkTracker.appTheme.localize(relationship) + ": " + SdkTracker.appTheme.localize(field.text);
			titleBuilder.append(relationshipString);
			titleBuilder.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inLight().getTypeface()), startIndex, startIndex + relationshipString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (!field.text.isEmpty() && includesOptions) {
			int startIndex = titleBuilder.length();
			String relationshipString = "\n" + field.text;
			titleBuilder.append(relationshipString);
			titleBuilder.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inLight().getTypeface()), startIndex, startIndex + relationshipString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		FontStyle.setFont(titleView, FontFactory.formCellSubtitleFont());
		titleView.setText(titleBuilder);
	}

	/**
	 * Prepares the view to be re-used with new content
	 */
	@Override
	public void reset() {
	}

	/**
	 * Sets the field value
	 * 
	 * @param fieldValues HashMap containing the selected value for the field
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setFieldValue(Object fieldValues) {
		if (fieldValues instanceof HashMap<?, ?>) {
			HashMap<String, Object> fieldValueMap = (HashMap<String, Object>) fieldValues;
			Object fieldValueObject = fieldValueMap.get(field.name);
			String fieldValue;
			if (fieldValueObject == null) {
				return;
			} else if (fieldValueObject instanceof ArrayList<?>) {
				// Convert to string format with comma delimted list, delimited by "[" and "]" tokens
				// e.g. "[value1,value2,value3]"
				ArrayList<Object> arrFieldValue = (ArrayList<Object>) fieldValueObject;
				// Non-string elements are skipped, but the comma test still uses the list size, so
				// a skipped last element leaves a trailing comma, e.g. ["a", 5] gives "[a,]".
				fieldValue = "[";
				for (int i = 0; i < arrFieldValue.size(); i++) {
					Object value = arrFieldValue.get(i);
					if (value instanceof String) {
						fieldValue += (String) value;
						if (i != arrFieldValue.size() - 1) {
							fieldValue += ",";
						}
					}
				}
				fieldValue += "]";
			} else if (fieldValueObject instanceof String) {
				fieldValue = (String) fieldValueObject;
			} else {
				return;
			}

			// Set the selected option, if one is present
			for (FieldOption option : field.options) {
				// Only the first option whose value matches is applied; with no match the icon,
				// text and selections stay as they were.
				if (option.value.equals(fieldValue)) {
					// If item specifies options, set field text value so text is shown in accessibility
					if (field.params.contains("JalriRaOptionIncludesOptions") || field.params.contains("JalriRaOptionIsFamilyHistory")) {
						field.text = option.text;

						// Update text view for Family History screen
						if (field.params.contains("JalriRaOptionIsFamilyHistory")) {
							updateTitleText();

							// Update text view for screens specifying options but not identified as Family History
						} else if (field.params.contains("JalriRaOptionIncludesOptions")) {
							updateTitleText();
						}
					}

					// Select the option value: an options field is checked by its text, a plain
					// checkbox by its "Y" option, as toggleChecked selects it.
					boolean checked = (isFamilyHistory || includesOptions) ? (field.text.length() > 0) : option.name.equals("Y");
					iconView.setSelected(checked);

					if (checked) {
						iconView.setImageResource(DrawableIds.checkmark);
						iconView.setSelected(true);
					} else {
						iconView.setImageResource(android.R.color.transparent);
						iconView.setSelected(false);
					}

					// Accessibility
					updateAccessibilityState((checked ? "checked" : "not_checked"));

					// Update field option selected attributes
					for (FieldOption thisOption : field.options) {
						// Selection is rebuilt by text, so several options sharing the same text
						// all become selected.
						thisOption.selected = option.text.equals(thisOption.text);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void setHighlighted(boolean highlighted) {
		super.setHighlighted(highlighted);

		int dividerColor = dividerColor(highlighted);

		divider.setBackgroundColor(dividerColor);
	}

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> getFieldValue() {
		HashMap<String, Object> fieldValueMap = new HashMap<String, Object>();

		for (FieldOption option : field.options) {
			if (option.selected) {
				// The second key turns a trailing "_ids" into "s", e.g. "relative_ids" becomes
				// "relatives"; a name without "_ids" maps to itself, so the later put overwrites
				// the first.
				String fieldValueKey = field.name.replace("_ids", "s");
				// if the field value is a list like "[value1,value2]", split it into its values
				fieldValueMap.put(field.name, option.value);
				if (option.value.contains("[")) {
					ArrayList<String> personArray = new ArrayList<String>();
					// A list value "[a,b]" is split at its first comma into exactly two entries,
					// e.g. "[12,34]" gives "12" and "34"; a third element stays joined to the
					// second, as in "[1,2,3]" giving "1" and "2,3". A list without a comma, such
					// as "[12]", gives its one entry.
					personArray.add(option.value.substring(1, option.value.contains(",") ? option.value.indexOf(",") : option.value.length() - 1));
					if (option.value.contains(",")) {
						personArray.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
					}
					fieldValueMap.put(field.name, personArray);
				}
				if (field.params.contains("JalriRaOptionIncludesOptions")) {
					fieldValueMap.put(fieldValueKey, option.value);
					if (option.value.contains("[")) {
						ArrayList<String> personArray = new ArrayList<String>();
						personArray.add(option.value.substring(1, option.value.contains(",") ? option.value.indexOf(",") : option.value.length() - 1));
						if (option.value.contains(",")) {
							personArray.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
						}
						fieldValueMap.put(fieldValueKey, personArray);
					}
				} else {
					fieldValueMap.put(fieldValueKey, option.text);
				}
				break;
			}
		}

		return fieldValueMap;
	}

	private boolean includesOptions = false;
	private boolean isFamilyHistory;


	// Forwards a click on the field to the checkbox when the voice assistant is enabled
	private void performCheckClick(View view) {
		// Row clicks reach the checkbox only when the voice assistant is on; otherwise only the
		// icon toggles.
		if (SdkTracker.isVoiceAssistantEnabled())
			iconView.callOnClick();
	}
}
