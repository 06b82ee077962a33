/*
 * Renders one list cell of a result screen from a CellModel. Each bind method looks up a child
 * view by id, fills it from the model and, for the labels, stores the view in a field that
 * applyFonts later reads, so fonts reach only labels already bound. applyLinksV1 and applyLinksV2
 * read a "links" JSON array from the model's raw data and put click and color spans on the model's
 * spannable labels. bindSubLabel and bindBodyText then look for those spans, so a span added after
 * them gets no movement method from them. HTML bodies go through parseHtmlLinks, which records
 * link text against its URL in linkUrls, and buildCollapsibleViews then splits the body into
 * stacked text views that findLinkUrl wires to those URLs. addToLayout and addRowView insert the
 * row and its divider into the screen.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.HighlightableSpan;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import imageloader.ImageCallback;
import imageloader.ImageLoader;

import app.ui.rows.FilterCellRow;

import java.util.ArrayList;
import java.util.HashMap;

import app.message.CellModel;
import app.message.CardRowData;
import app.message.FilterModel;
import app.message.SectionRowData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.ViewIds;
import app.res.DrawableIds;
import app.res.DimenRes;
import app.res.ColorRes;

import app.ui.FontFactory;
import app.util.DebugLog;
import app.ui.PulseColors;

import accessibility.TextViewAccessibility;

import a11y.TextViewAccessibilityDelegate;

import app.ui.util.ViewAccessibilityKt;

import app.screens2.ResultListScreen;
import app.screens2.MessageCenterScreen;

public class TableRow extends RelativeLayout {
    /**
     * Read only by sendAccessibilityEvent. The bind methods take the model as a parameter and none
     * of them assigns this field, so it stays null unless it is set from outside these methods.
     */
    protected CellModel rowData;
    /**
     * The label fields stay null until their bind methods (bindNameLabel, bindSubLabel,
     * bindBodyText or bindBodyLabel, bindUnreadCount, bindMessageSender, bindRightLabel) look them
     * up; applyFonts skips any that are still null.
     */
    TextView nameLabelView;
    TextView subLabelView;
    TextView subLabelLowerView;
    TextView unreadCountView;
    TextView messageSenderView;
    TextView rightLabelView;
    /**
     * bindTagLabel is static and returns its label instead of storing it here, so applyFonts
     * styles this label only if it is set elsewhere.
     */
    TagLabel tagLabel;

    /**
     * Starts true. enableHighlight and disableHighlight change it, and getHighlighted reads it.
     */
    public boolean highlighted = true;
    /**
     * Maps the text parseHtmlLinks saw for each link to that link's URL, and findLinkUrl searches
     * it. Nothing here clears it, so entries from earlier bodies stay for the life of the row.
     */
    private HashMap<String, String> linkUrls = new HashMap<>();
    /**
     * Must be set before bindBackground or bindHeaderBackground runs, because both call
     * setBackground on it without a null check.
     */
    public View backgroundView;

    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getHighlighted() {return highlighted;}

    /*
     * Returns the CellModel bound to this row
     */
    public CellModel getRowData() {
        return rowData;
    }

    /**
     * Works on any row view v and picks one label text: show247 wins over showMailOrderTag, so
     * with both true the label reads "24/7". With neither flag set, the label's visibility is left
     * as it was. The looked-up label is returned whether or not it was shown, and it may be null.
     */
    public static TagLabel bindTagLabel(View v, boolean show247, String mailOrderTag, boolean showMailOrderTag) {
        final TagLabel tagLabel = (TagLabel)v.findViewById(ViewIds.specialty_category_label);
        String labelText = null;

        if (show247) {
            labelText = "24/7";
        } else if (showMailOrderTag) {
            labelText = SdkTracker.appTheme.localize("Mail Order");
        }

        if (tagLabel != null && labelText != null) {
            // mailOrderTag is used as a color name for PulseColors. For example, null or "" gives
            // "green", and "blue" is used as it is.
            String color = (mailOrderTag == null || mailOrderTag.isEmpty()) ? "green" : mailOrderTag;
            tagLabel.setColor(PulseColors.resolveColor(v.getContext(), color));
            tagLabel.setText(labelText);
            // Stores the shown label text as the row view's tag.
            v.setTag(labelText);
            tagLabel.setVisibility(VISIBLE);

            // let the name label wrap its content next to the tag label
            TDTextView nameLabel = (TDTextView)v.findViewById(ViewIds.nameLabelText);
            // Assumes the layout has a nameLabelText view wherever it has the tag label, because
            // the cast and its layout params are used without a null check.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nameLabel.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.removeRule(RelativeLayout.LEFT_OF);
        }

        return tagLabel;
    }

    /**
     * A FilterCellRow always hides the sub label. For other rows the text is skipped for card rows
     * and for the "YOU HAVE NO MESSAGES" row, but the span check below still runs for them.
     * rowData.nameLabel must be non-null whenever subLabel is, because equals is called on it.
     */
    protected void bindSubLabel(CellModel rowData) {
        subLabelView = (TextView)findViewById(ViewIds.subLabelText);
        if (subLabelView != null) {
            if (this instanceof FilterCellRow) {
                subLabelView.setVisibility(View.GONE);
            }
            else {
                if (rowData.subLabel != null) {

                    if (!(rowData instanceof CardRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                        subLabelView.setText(rowData.subLabel);
                    }

                    Spannable subLabel = rowData.subLabel;
                    // LinkMovementMethod makes the TextView pass touches on its spans to their
                    // onClick. It is set only when HighlightableSpans exist, so rows without links
                    // keep their normal touch handling.
                    HighlightableSpan[] spans = subLabel.getSpans(0, subLabel.toString().length() - 1, HighlightableSpan.class);
                    if (spans.length > 0) {
                        subLabelView.setMovementMethod (LinkMovementMethod.getInstance ());
                    }
                }
            }
        }
    }

    /**
     * Binds the sub label as {@link #bindSubLabel(CellModel)} does, and lets the links in it open
     * through the screen.
     */
    protected void bindSubLabel(ResultListScreen screen, CellModel rowData, TableRow row) {
        // Runs on row, which need not be this view, so the fields are filled on row.
        // TDTextView.bind is called only when the label has at least one HighlightableSpan across
        // its full length.
        row.bindSubLabel(rowData);
        if (row.subLabelView instanceof TDTextView && rowData.subLabel != null
                && rowData.subLabel.getSpans(0, rowData.subLabel.length(), HighlightableSpan.class).length > 0) {
            ((TDTextView) row.subLabelView).bind(screen, rowData);
        }
    }

    /**
     * Needs both memberID and attachmentID to differ from -1. The image loads only when the
     * context is a MainActivity; otherwise the container is shown but nothing is loaded, and the
     * spinner stays up.
     */
    protected void bindImage(final ResultListScreen screen, CellModel rowData) {
        if (rowData.memberID != -1 && rowData.attachmentID != -1) {
            if (findViewById(ViewIds.imageContainer) != null) {
                findViewById(ViewIds.imageContainer).setVisibility(View.VISIBLE);

                String downloadURL;
                if (rowData.iconPath != null && !rowData.iconPath.isEmpty()) {
                    downloadURL = rowData.iconPath;
                } else {

                    // For example, with memberID 12 and attachmentID 34 this yields baseUrl +
                    // "//get_image/large?member_id=12&member_attachment_id=34".
                    downloadURL = ApiClient.baseUrl + "//get_image/large?" + "member_id=" + rowData.memberID + "&member_attachment_id=" + rowData.attachmentID;
                }

                if (getContext() instanceof MainActivity) {
                    MainActivity activity = (MainActivity)getContext();

                    ImageView imageView = (ImageView)findViewById(ViewIds.attachmentView);
                    // The image lands in attachmentView, and both callbacks hide the spinner, so
                    // it goes away whether the load succeeds or fails.
                    ImageLoader.loadImage(activity, downloadURL, imageView, new ImageCallback() {
                        @Override
                        public void onError() {
                            hideSpinner();
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            hideSpinner();
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * The stored ids are drawable resource ids, and -1 means no image. The second image is shown
     * only when the first is present and the layout has imageContainer2.
     */
    protected void bindStoredImages(final ResultListScreen screen, CellModel rowData) {
        if (rowData.storedImageID != -1) {
            if (findViewById(ViewIds.imageContainer) != null) {
                findViewById(ViewIds.imageContainer).setVisibility(View.VISIBLE);

                ImageView imageView = (ImageView)findViewById(ViewIds.attachmentView);
                imageView.setImageDrawable(screen.activity.getResources().getDrawable(rowData.storedImageID));

                if (rowData.storedImageID2 != -1) {
                    if (findViewById(ViewIds.imageContainer2) != null) {
                        findViewById(ViewIds.imageContainer2).setVisibility(View.VISIBLE);
                        ImageView iv2 = (ImageView)findViewById(ViewIds.attachmentView2);
                        iv2.setImageDrawable(screen.activity.getResources().getDrawable(rowData.storedImageID2));
                    }
                }
            }
        }
    }

    /**
     * Passed as the supplier to TextViewAccessibility for link views in buildCollapsibleViews.
     */
    private static Boolean alwaysTrue() {
        return Boolean.TRUE;
    }

    private void hideSpinner() {
        // Null-checked because not every row layout has a spinner.
        ProgressSpinner spinner = (ProgressSpinner)this.findViewById(ViewIds.progressSpinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    protected void addToLayout(ResultListScreen screen, CellModel rowData, int rowIndex, LinearLayout parentLayout) {
        // Without a parentLayout, the row goes in before the container's current last child. For
        // example, with 5 children the position is 4, the row lands at 4 and its divider at 5,
        // both ahead of the child that was last.
        addRowView(screen, rowData, rowIndex, parentLayout, screen.container.getChildCount() - 1, screen instanceof MessageCenterScreen);
    }

    protected void addRowView(ResultListScreen screen, CellModel rowData, int rowIndex, LinearLayout parentLayout, int position, boolean isMessageCenter) {
        // With the voice assistant on, neither branch sets a description, and
        // sendAccessibilityEvent fills it in later from the model.
        if (rowData != null && rowData.hideFromPrinting && !SdkTracker.isVoiceAssistantEnabled()) {
            setContentDescription("noprint" + rowIndex);
        }

        else if (SdkTracker.debugMode && !SdkTracker.isVoiceAssistantEnabled()) {
            // For example, row 3 named "Claims" gets "_ListRow_3|Claims", and a row with no name
            // gets "_ListRow_3".
            String mDescription = "_ListRow_" + rowIndex;
            if (rowData != null) {
                String nameLabel = rowData.nameLabel;
                if (nameLabel != null && !nameLabel.isEmpty()) {
                    mDescription += "|" + rowData.nameLabel;
                }
            }
            setContentDescription(mDescription);
        }

        // A null model still adds the row, but addBottomDivider returns early for null, so no
        // divider follows it.
        if (rowData == null || !rowData.doNotAddView) {
            if (parentLayout != null) {
                // When parentLayout is given, the row is appended to it and position is ignored.
                parentLayout.addView(this);
            } else {
                screen.container.addView(this, position);
            }
        }

        if (rowData == null || !rowData.doNotAddView) {
            // position + 1 puts the divider directly after the row that was just inserted at
            // position.
            addBottomDivider(screen, rowData, parentLayout, position + 1, isMessageCenter);
        }
    }

    // applies the fonts to the labels of this row
    public void applyFonts() {
        // Must run after the image binders, because the name label turns bold only when
        // attachmentView is already visible.
        if (rightLabelView != null) {
            FontStyle.setFont(rightLabelView, FontFactory.messageThreadDateFont());
        }

        ImageView attachment = (ImageView)findViewById(ViewIds.attachmentView);
        boolean imageVisible = false;
        if (attachment != null && attachment.getVisibility() == View.VISIBLE) {
            imageVisible = true;
        }

        if (nameLabelView != null) {
            if (imageVisible) {
                FontStyle.setFont(nameLabelView, FontFactory.listCellTitleFont().inBold());
            }
            else {
                FontStyle.setFont(nameLabelView, FontFactory.listCellTitleFont());
            }
        }

        if (subLabelView != null) {
            FontStyle.setFont(subLabelView, FontFactory.listCellSubtitleFont());
        }

        if (tagLabel != null) {
            tagLabel.applyFont();
        }
    }

    protected void setupClick(final ResultListScreen screen, final CellModel rowData, final TableRow row) {
        // Disabled, filter and section rows get no click listener and are not marked as buttons.
        // setSelectableStatus can set enabled to false, so it has to run before this.
        if (!rowData.enabled || rowData instanceof FilterModel || rowData instanceof SectionRowData) {
            return;
        }

        // defines what happens when a row is clicked
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on this view but reports row, which callers pass in and which
                // may be a different row.
                screen.onRowClicked(row);
            }
        });

        ViewAccessibilityKt.setButtonClassName(this);
    }

    /**
     * Shows the document placeholder for a row whose model has an attachment, until bindImage or
     * bindStoredImages puts the picture in; a row without one keeps its picture box hidden.
     */
    protected void bindPlaceholderImage(CellModel rowData) {
        // Returns when neither an attachment nor a stored image is set. Unlike bindImage, memberID
        // is not checked here.
        if (rowData == null || (rowData.attachmentID == -1 && rowData.storedImageID == -1)) {
            return;
        }
        ImageView imageView = (ImageView)findViewById(ViewIds.attachmentView);
        View box = findViewById(ViewIds.imageContainer);
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(getResources().getDrawable(DrawableIds.placeholder_document));
        imageView.setVisibility(View.VISIBLE);
        if (box != null) {
            box.setVisibility(View.VISIBLE);
        }
    }

    protected void bindPlaceholderImage(ResultListScreen screen) {
        // Unlike the CellModel overload, this one shows the placeholder with no check of the
        // model. It also bolds the name label, which must exist because it is cast and styled
        // without a null check.
        ImageView imageView = (ImageView)findViewById(ViewIds.attachmentView);
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(screen.activity.getResources().getDrawable(DrawableIds.placeholder_document));
        imageView.setVisibility(View.VISIBLE);
        // The picture box of the row layouts starts hidden.
        View box = findViewById(ViewIds.imageContainer);
        if (box != null) {
            box.setVisibility(View.VISIBLE);
        }

        FontStyle.setFont((TDTextView)findViewById(ViewIds.nameLabelText), FontFactory.listCellTitleFont().inBold());
        TDTextView messageSenderView = (TDTextView)findViewById(ViewIds.messageSenderLabel);
        if (messageSenderView != null) {
            FontStyle.setFont(messageSenderView, FontFactory.messageThreadNameFont().inBold());
        }
    }

    public void enableHighlight() {
        // The flag is switched off around the assignment and always ends up true, even if it was
        // false before the call.
        SdkTracker.trackingEnabled = false;
        highlighted = true;
        SdkTracker.trackingEnabled = true;
    }

    public void disableHighlight() {
        SdkTracker.trackingEnabled = false;
        highlighted = false;
        SdkTracker.trackingEnabled = true;
    }

    /**
     * A hook that subclasses can override to change the focused shade. The base version returns
     * PulseColors.normalizeColor of the color.
     */
    protected int getFocusedColor(int originalColor) {
        return PulseColors.normalizeColor(originalColor);
    }

    protected Drawable createStateDrawable(int originalColor) {
        StateListDrawable states = new StateListDrawable();
        ColorDrawable focusedDrawable = new ColorDrawable(getFocusedColor(originalColor));
        final ColorDrawable normalDrawable = new ColorDrawable(originalColor);

        // A StateListDrawable uses the first entry whose states match, so the focused entry must
        // come before the empty catch-all. In the other order, a focused row would show the normal
        // color.
        states.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);
        states.addState(new int[] {}, normalDrawable);
        return states;
    }

    protected void bindBackground(ResultListScreen screen, CellModel rowData, int rowIndex) {
        // Disable the default focus highlight on API 26 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The call is guarded because setDefaultFocusHighlightEnabled does not exist below API
            // 26.
            this.setDefaultFocusHighlightEnabled(false);
        }

        // rawData must be non-null here because has is called on it directly. Rows without both
        // keys, or with that subject, get the stock selector instead.
        if (rowData.rawData.has("background_color") && rowData.rawData.has("updated_at") && !rowData.rawData.optString("subject","").equals("Your consult summary:")) {

            String backgroundColor = rowData.rawData.optString("background_color", "white");
            // Because && binds tighter than ||, a "gray" row, or row 0 on a screen whose name
            // contains "detail", is recolored. For example, "gray" at row 0 becomes
            // messageCellGray, "gray" at row 2 becomes white, and "blue" at row 0 of a detail
            // screen becomes messageCellGray.
            if (backgroundColor.equals("gray") || rowIndex == 0 && screen.screenData.name.toLowerCase().contains("detail")) {
                backgroundColor = rowIndex == 0 ? "messageCellGray" : "white";
            }
            int color = PulseColors.resolveColor(screen.activity, backgroundColor);

            backgroundView.setBackground(createStateDrawable(color));
        } else {
            backgroundView.setBackgroundResource(DrawableIds.table_cell_bg_selector);
        }
        // Runs last so that a message header row's gray replaces whatever was chosen above.
        bindHeaderBackground(screen, rowData);
    }

    protected void bindHeaderBackground(ResultListScreen screen, CellModel rowData) {
        // The header color always wins over bindBackground's choice, because bindBackground calls
        // this at its end.
        if (rowData.useMessageHeaderExtraCell) {
            int color = PulseColors.resolveColor(screen.activity, "messageCellGray");

            backgroundView.setBackground(createStateDrawable(color));
        }
    }

    /**
     * Each link object needs "url" and "string"; "range" is optional. A missing required key
     * throws JSONException, which stops the remaining links, but spans already set stay. subLabel
     * must be non-null, and so must subLabelLower whenever the text is not in subLabel.
     */
    protected void applyLinksV2(ResultListScreen screen, CellModel rowData) {
        JSONObject rawData = rowData.rawData;
        if (rawData == null || !rawData.has("links")) {
            return;
        }
        try {
            JSONArray linksArray = rowData.rawData.getJSONArray("links");
            if (linksArray.length() > 0) {
                //loop through links
                int lastIndex = 0;
                for (int i = 0; i < linksArray.length(); i++) {
                    String url = linksArray.getJSONObject(i).getString("url");
                    String link = linksArray.getJSONObject(i).getString("string");
                    String range = linksArray.getJSONObject(i).optString("range", "");
                    if (!range.isEmpty()) {
                        // Drops the first and last characters and reads the integer before the
                        // first comma as the search start. For example, "[12,5]" gives 12. If
                        // parsing fails, the start stays 0.
                        range = range.substring(1, range.length() - 1);
                        lastIndex = 0;
                        try {
                            lastIndex = Integer.parseInt(range.substring(0, range.indexOf(",")));
                        } catch (Exception ignored) { }
                    }

                    // subLabel is checked first, so text present in both labels is linked only in
                    // subLabel. With no range, lastIndex carries over from the previous link, so
                    // repeated text is matched at later occurrences.
                    if (!url.isEmpty() && rowData.subLabel.toString().contains(link)) {
                        lastIndex = applyLinkSpan(url, screen, rowData.subLabel, link, lastIndex);
                    } else if (!url.isEmpty() && rowData.subLabelLower.toString().contains(link)) {
                        lastIndex = applyLinkSpan(url, screen, rowData.subLabelLower, link, lastIndex);
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(this, "Error parsing link V2.");
        }
    }

    /**
     * Here "url" is an array, and each URL is applied to the next occurrence of the same text,
     * with lastIndex reset for each link object. For example, text "here" appearing twice with
     * urls [a, b] links the first "here" to a and the second to b. Empty entries are skipped.
     */
    protected void applyLinksV1(ResultListScreen screen, CellModel rowData) {
        JSONObject rawData = rowData.rawData;
        if (rawData == null || !rawData.has("links")) {
            return;
        }
        try {
            JSONArray linksArray = rowData.rawData.getJSONArray("links");
            if (linksArray.length() > 0) {
                //loop through links
                for (int i = 0; i < linksArray.length(); i++) {
                    String link = linksArray.getJSONObject(i).getString("string");

                    JSONArray urls = linksArray.getJSONObject(i).getJSONArray("url");
                    int lastIndex = 0;
                    for (int j = 0; j < urls.length(); j++) {
                        String url = urls.optString(j, "");
                        if (!url.isEmpty() && rowData.subLabel.toString().contains(link)) {
                            lastIndex = applyLinkSpan(url, screen, rowData.subLabel, link, lastIndex);
                        } else if (!url.isEmpty() && rowData.subLabelLower.toString().contains(link)) {
                            lastIndex = applyLinkSpan(url, screen, rowData.subLabelLower, link, lastIndex);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(this, "Error parsing link V1.");
        }
    }

    private int applyLinkSpan(String url, ResultListScreen screen, Spannable subLabel, String link, int lastIndex) {
        // The search starts at lastIndex, so earlier occurrences are never relinked. For example,
        // in "Call us or call us" with link "us" and lastIndex 0, the span covers 5 to 7; the next
        // call starts at 7 and finds 16.
        int startIndex = subLabel.toString().indexOf(link, lastIndex);
        int endIndex = startIndex + link.length();

        // startIndex is -1 when the link text does not occur again at or after lastIndex.
        if (!url.isEmpty() && startIndex >= 0) {
            subLabel.setSpan(new HighlightableSpan() {
                public void onClick(View widget) {
                    // URLs with the in-app action prefix go to the screen. Any other URL first
                    // shows a confirmation dialog, and only its button opens the browser with
                    // ACTION_VIEW.
                    if (url.startsWith("http://gardafen/action/")) {
                        screen.handleActionUrl(url);
                    } else {
                        ArrayList<FormField> list = new ArrayList<>();
                        String buttonColor = screen.screenData.barColor;
                        FormField field = new FormField();
                        field.title = SdkTracker.appTheme.localize("Okay");
                        field.color = buttonColor;
                        // The button takes the bar color. When that is empty or white, it falls
                        // back to lightBlue on a white or clear background, or else to the
                        // background color.
                        if (buttonColor.isEmpty() || buttonColor.equalsIgnoreCase("white")) {
                            if (screen.screenData.backgroundColor.equalsIgnoreCase("white") || screen.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                buttonColor = "lightBlue";
                            } else {
                                buttonColor = screen.screenData.backgroundColor;
                            }
                        }
                        field.color = buttonColor;
                        field.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onClick(FormField formField) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(url));
                                screen.activity.startActivity(browserIntent);
                            }
                        };
                        list.add(field);
                        screen.activity.showDialog(SdkTracker.appTheme.localize("Go to Browser"), null, SdkTracker.appTheme.localize("You will be redirected to an external webpage"), screen.activity.getString(android.R.string.cancel), list, false, null);
                    }
                }
            }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The link text color follows the same fallback as the button, except that the white
            // or clear case uses purple instead of lightBlue.
            String color = screen.screenData.barColor;
            if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                if (screen.screenData.backgroundColor.equalsIgnoreCase("white") || screen.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                    color = "purple";
                }
                else {
                    color = screen.screenData.backgroundColor;
                }
            }
            subLabel.setSpan(new ForegroundColorSpan(PulseColors.resolveColor(screen.activity, color)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Returns the end of the linked text so the next search starts after it; when nothing was
        // found, lastIndex is returned unchanged.
        return startIndex >= 0 ? endIndex : lastIndex;
    }

    @Override
    public void sendAccessibilityEvent(int type) {
        // This is where rows get a label while the voice assistant is on, since addRowView skips
        // descriptions then. Once a description is set, later focus events leave it alone.
        if (type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkTracker.isVoiceAssistantEnabled() &&
                !SdkTracker.debugMode && (this.getContentDescription() == null || this.getContentDescription().toString().isEmpty())) {
            if (rowData != null && rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
                this.setContentDescription(rowData.accessibilityLabel);
            }
        }
        super.sendAccessibilityEvent(type);
    }

    // Reads from the raw data whether the cell should be selectable
    public void setSelectableStatus(final CellModel rowData) {
        if (rowData.rawData == null) return;
        JSONObject cellData = rowData.rawData.optJSONObject("cell_data");
        if (cellData == null || !cellData.has("selectable")) return;
        rowData.enabled = rowData.showCarrot = cellData.optBoolean("selectable");
    }

    protected void bindBodyLabel(CellModel rowData) {
        // Only plain bodies are capped at 12 lines; HTML bodies get their limit from bindBodyText.
        if (rowData.disableEllipsize) {
            subLabelLowerView = (TextView)findViewById(ViewIds.subLabelLowerText);
            if (subLabelLowerView != null) {
                subLabelLowerView.setEllipsize(null);
                if (!rowData.useHTMLBody) {
                    subLabelLowerView.setMaxLines(12);
                }
            }
        }
    }

    protected void bindBodyText(CellModel rowData, final ResultListScreen screen) {
        // An empty or null body leaves the view as the layout set it.
        if (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty()) {
            subLabelLowerView = (TextView)findViewById(ViewIds.subLabelLowerText);
            if (subLabelLowerView != null) {
                subLabelLowerView.setVisibility(View.VISIBLE);
                if (rowData.useHTMLBody){
                    // If it ends in a <br/>, trim it off
                    String temp = rowData.subLabelLower.toString().trim();
                    // Keeps stripping trailing break tags until the text no longer ends in '>'.
                    // For example, "Hi<br/><br />  " trims to "Hi<br/><br />", then to "Hi<br/>",
                    // then to "Hi". The done flag stops the loop when the text ends in another
                    // tag, such as "</p>", or is empty.
                    while (temp.lastIndexOf(">") == temp.length() - 1) {
                        boolean done = true;
                        if (temp.endsWith("<br>")) {
                            temp = temp.substring(0, temp.length()-4);
                            done = false;
                        }
                        if (temp.endsWith("<br/>")) {
                            temp = temp.substring(0, temp.length()-5);
                            done = false;
                        }
                        if (temp.endsWith("<br />")) {
                            temp = temp.substring(0, temp.length()-6);
                            done = false;
                        }
                        temp = temp.trim();
                        if (done) {
                            break;
                        }
                    }
                    // Html.fromHtml collapses runs of whitespace, so this run of spaces becomes an
                    // &emsp; entity to keep the indent visible.
                    temp = temp.replaceAll("        ", "&emsp;").trim();
                    subLabelLowerView.setMaxLines(99);

                    buildCollapsibleViews(parseHtmlLinks(temp, screen), screen);
                } else {
                    subLabelLowerView.setText(rowData.subLabelLower);
                }

                Spannable subLabel = rowData.subLabelLower;
                // The span check uses the model's subLabelLower, not the parsed HTML. When spans
                // are found, the view is cast to TDTextView, so the layout's view must be one.
                HighlightableSpan[] spans = subLabel.getSpans(0, subLabel.toString().length() - 1, HighlightableSpan.class);
                if (spans.length > 0) {
                    subLabelLowerView.setMovementMethod(LinkMovementMethod.getInstance());
                    ((TDTextView)subLabelLowerView).bind(screen, rowData);
                }
            }
        }
    }

    private void buildCollapsibleViews(Spanned body, final ResultListScreen screen) {
        // Build a list so you can reference the body string using indexes where collapsible and link text segments alternate
        ArrayList<CharSequence> collapsible = new ArrayList<>();
        int start = 0;
        while (true) {
            // Splits the body wherever a HighlightableSpan starts or ends. For example, "Read more
            // here today" with a span on "here" gives "Read more ", "here" and " today". An empty
            // body yields one empty segment.
            int end = body.nextSpanTransition(start, body.length(), HighlightableSpan.class);
            collapsible.add(body.subSequence(start, end));
            if (end >= body.length()) {
                break;
            }
            start = end;
        }

        // When the body starts with a link, even-indexed segments are links; otherwise odd-indexed
        // ones are. In the example above, index 1 ("here") is the link.
        boolean startsWithLink = body.length() > 0 && body.getSpans(0, 1, HighlightableSpan.class).length > 0;
        ViewGroup parent = (ViewGroup)subLabelLowerView.getParent();
        TextView prevView = null;
        for (int i = 0; i < collapsible.size(); i++) {
            TextView view;
            if (i == 0) {
                // The first segment reuses the existing body view, and later segments get new
                // views stacked below it.
                view = subLabelLowerView;
            } else {
                view = new TDTextView(subLabelLowerView.getContext(), null);
                // Each new view needs an id so the next view's BELOW rule can point to it. Those
                // RelativeLayout params work only if the body view's parent is a RelativeLayout.
                view.setId(generateViewId());
                view.setTextColor(Color.BLACK);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.addRule(BELOW, prevView.getId());
                view.setLayoutParams(params);
                parent.addView(view);
            }
            if ((i % 2 == 0) != startsWithLink) {
                if (i > 0) {
                    view.setTag("collapsible");
                }
            } else {
                if (i > 0) {
                    view.setTag("collapsible_link");
                }
                // The URL is found by the segment's text through linkUrls. The first segment gets
                // a listener here too, but no tag.
                String link = findLinkUrl(collapsible.get(i).toString());
                boolean hasLink = link != null && !link.isEmpty();
                if (hasLink) {
                    view.setOnClickListener(v -> onLinkClicked(link, screen, v));
                }
                if (this instanceof ActionMessageRow) {
                    // Link views and plain views get different accessibility delegates
                    ViewCompat.setAccessibilityDelegate(view, hasLink ? new TextViewAccessibility(view, () -> alwaysTrue()) : new TextViewAccessibilityDelegate(subLabelLowerView,(ActionMessageRow) this));
                }
            }
            // Setting the subsequence keeps its spans, so link segments keep their color.
            view.setText(collapsible.get(i));
            prevView = view;
        }
    }

    private void onLinkClicked(String url, final ResultListScreen screen, View view) {
        // Works like the span click in applyLinkSpan, but the button reads "Continue" and the
        // dialog and browser launch go through MainActivity.instance.
        if (url.startsWith("http://gardafen/action/")) {
            screen.handleActionUrl(url);
        } else {
            ArrayList<FormField> list = new ArrayList<>();
            String buttonColor = screen.screenData.barColor;
            FormField field = new FormField();
            field.title = SdkTracker.appTheme.localize("Continue");
            field.color = buttonColor;
            if (buttonColor.isEmpty() || buttonColor.equalsIgnoreCase("white")) {
                if (screen.screenData.backgroundColor.equalsIgnoreCase("white") || screen.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                    buttonColor = "lightBlue";
                } else {
                    buttonColor = screen.screenData.backgroundColor;
                }
            }
            field.color = buttonColor;
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    MainActivity.instance.startActivity(browserIntent);
                }
            };
            list.add(field);
            MainActivity.instance.showDialog(SdkTracker.appTheme.localize("Opening link..."), null, SdkTracker.appTheme.localize("You will be redirected to an external webpage"), screen.activity.getString(android.R.string.cancel), list, false, null);
        }
    }

    private Spanned parseHtmlLinks(String text, final ResultListScreen screen) {
        if (text == null || text.isEmpty()) {
            return new SpannableStringBuilder();
        }

        // Replace the link tags so they're not parsed by Html.fromHtml
        text = text.replaceAll("<a href=", "{td link}").replaceAll("</a>", "{link}");

        if (text.contains("{td link}")) {
            SpannableStringBuilder title = new SpannableStringBuilder(Html.fromHtml(text));
            // Works from the last placeholder backwards, so deleting text never shifts the offsets
            // of links not yet handled. For example, "See <a href='U'>site</a>." has start 4, URL
            // "U", endIndex 15 and urlEnd 21, and it ends as "See site." with the spans on "site".
            while (title.toString().contains("{td link}")) {
                int start = title.toString().lastIndexOf("{td link}");
                int endIndex = title.toString().indexOf("'>", start);
                if (endIndex <= 1) {
                    // indexOf returns -1 when there is no single-quoted "'>", which sends
                    // double-quoted hrefs here.
                    endIndex = title.toString().indexOf("\">", start);
                }
                int urlEnd = title.toString().lastIndexOf("{link}");
                int urlStart = title.toString().indexOf(">", start);
                // The +1 and -1 drop the quotes around the URL. In the example, substring(14, 15)
                // gives "U".
                final String url = title.toString().substring(start + "{td link}".length() + 1, urlStart - 1);

                String linkText = title.subSequence(start, urlEnd).toString();
                // Remember the url of this link text for the collapsible link views
                linkUrls.put(linkText, url);

                HighlightableSpan clickableSpan = new HighlightableSpan() {
                    public void onClick(View view) {
                        // Clicks are handled by the collapsible link views
                    }
                };

                title.setSpan(clickableSpan, start, urlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(new ForegroundColorSpan(PulseColors.resolveColor(MainActivity.instance, "purple")), start, urlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The closing marker is removed first because it lies after start; removing the
                // opening part first would shift urlEnd.
                title.replace(urlEnd, urlEnd + "{link}".length(), "");
                title.replace(start, endIndex + 2, "");
            }
            return title;
        } else {
            // Without links, the text is parsed as plain HTML.
            return Html.fromHtml(text);
        }
    }

    private String findLinkUrl(String string) {
        // HashMap order is not defined, so if a segment occurs in more than one key, which URL
        // comes back is not fixed. Returns null when nothing matches, which the caller treats as
        // no link.
        for (String key : linkUrls.keySet()) {
            if (key.contains(string)) {
                return linkUrls.get(key);
            }
        }

        return null;
    }

    protected void bindBrandColor(CellModel rowData) {
        ImageView carrot = (ImageView)findViewById(ViewIds.chevron);
        if (carrot != null) {
            if (rowData.brandColor != null && !rowData.brandColor.isEmpty()) {
                // Brand colors are names resolved by PulseColors.
                carrot.setColorFilter(PulseColors.resolveColor(getContext(), rowData.brandColor));
            }

            // INVISIBLE keeps the chevron's space in the layout. Nothing here sets it back to
            // VISIBLE.
            if (rowData.showCarrot == false) {
                carrot.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void bindBrandedBadge(CellModel rowData) {
        View brandedBadge = findViewById(ViewIds.brandedBadge);
        // The badge is only ever shown here, never hidden.
        if (rowData.isBranded && brandedBadge != null) {
            brandedBadge.setVisibility(VISIBLE);
        }
    }

    protected void bindThumbnail(ResultListScreen screen, CellModel rowData) {
        WebImageView thumbnailView = (WebImageView)findViewById(ViewIds.df_avatar);
        if (thumbnailView != null) {
            thumbnailView.setBorder("gray");
            thumbnailView.setVisibility(VISIBLE);

            // The checks run in order: a value starting with "/" loads as a URL path, "Gardafen"
            // shows the brand icon, any other non-empty text becomes placeholder text in the
            // primary color, and null or empty falls back to the brand icon.
            if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.startsWith("/")) {
                thumbnailView.loadImageUrl(rowData.thumbnail, false);
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.equals("Gardafen")) {
                thumbnailView.setImageResourceId(DrawableIds.brand_icon);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty()){
                thumbnailView.setPlaceholderText(rowData.thumbnail, PulseColors.getPrimaryColor(getContext()));
            } else {
                thumbnailView.setImageResourceId(DrawableIds.brand_icon);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    protected void bindUnreadCount(CellModel rowData) {
        unreadCountView = (TDTextView)findViewById(ViewIds.unreadCount);
        // Card rows and the "YOU HAVE NO MESSAGES" row leave the count as it was. For example,
        // numThreads 3 shows "3", while 0 or no tdMessage hides the view.
        if (unreadCountView != null && !(rowData instanceof CardRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
            if (rowData.tdMessage != null && rowData.tdMessage.numThreads > 0) {
                unreadCountView.setVisibility(View.VISIBLE);
                unreadCountView.setText(String.format("%d", rowData.tdMessage.numThreads));
            } else {
                unreadCountView.setVisibility(View.GONE);
            }

        }
    }

    protected TextView bindNameLabel(CellModel rowData) {
        nameLabelView = (TextView)findViewById(ViewIds.nameLabelText);
        if (nameLabelView != null) {
            nameLabelView.setText(rowData.nameLabel);

            // An empty name is replaced with the app name followed by the localized "Auto
            // Response".
            if (nameLabelView.getText().toString().isEmpty()) {
                nameLabelView.setText(SdkTracker.appTheme.getAppName() + " " + SdkTracker.appTheme.localize("Auto Response"));
            }

            // Filter rows are centered vertically instead of being pinned to the top.
            if (this instanceof FilterCellRow) {
                ((RelativeLayout.LayoutParams)nameLabelView.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams)nameLabelView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

            }

            // Cards flagged as not accepting new patients get a red name.
            if (rowData instanceof CardRowData && ((CardRowData)rowData).bhNotAcceptingNewPatients) {
                nameLabelView.setTextColor(MainActivity.instance.getResources().getColor(ColorRes.red));
            }
        }

        return nameLabelView;
    }

    protected void bindMessageSender(CellModel rowData) {
        messageSenderView = (TextView)findViewById(ViewIds.messageSenderLabel);
        if (messageSenderView != null) {
            // Sets the text as given, with no check for null or empty.
            messageSenderView.setText(rowData.messageSenderLabel);
        }
    }

    protected void bindRightLabel(CellModel rowData) {
        rightLabelView = (TextView)findViewById(ViewIds.right_label);
        if (rightLabelView != null) {
            // An empty or null right label hides the view, so it takes no space.
            if (rowData.rightLabel != null && !rowData.rightLabel.isEmpty()) {
                rightLabelView.setText(rowData.rightLabel);
                rightLabelView.setVisibility(View.VISIBLE);
            } else {
                rightLabelView.setVisibility(GONE);
            }
        }
    }

    protected void addBottomDivider(ResultListScreen screen, CellModel rowData, LinearLayout parentLayout, int childIndex, boolean isMessageCenter) {
        // No divider goes in for a null model or when the model asks for none.
        if (rowData == null || rowData.hideBottomDivider) {
            return;
        }

        View bottomRowBorder = screen.createDivider(false, isMessageCenter);

        // On the MessageCenter screen the divider is inset on the left by tableCellPadding and
        // runs to the right edge. The cast assumes createDivider already gave it LinearLayout
        // params.
        if (screen.screenData.name.equalsIgnoreCase("MessageCenter")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomRowBorder.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = Math.round(screen.activity.getResources().getDimension(DimenRes.tableCellPadding));
            bottomRowBorder.setLayoutParams(params);
        }

        if (parentLayout != null) {
            parentLayout.addView(bottomRowBorder);
        } else {
            // childIndex is used only with the container; a parentLayout gets the divider appended
            // at its end.
            screen.container.addView(bottomRowBorder, childIndex);
        }
    }
}
