package app.message;

import android.text.SpannableString;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PharmacyStore;

import java.util.ArrayList;

import org.json.JSONObject;

import app.base.BaseScreen;

/**
 * The model of one row of a list screen (ResultListScreen and the screens built on it): the texts
 * that the row shows, the entry of the list data behind it (rawData, sent as the selected data when
 * the row is tapped) and the flags that pick and style the row view.
 */
public class CellModel {

    /**
     * Key of a list entry's cell data, which holds the accessibility data of the row.
     */
    public static final String CELL_DATA_KEY = "cell_data";
    /**
     * Key of the accessibility data in the cell data.
     */
    public static final String ACCESSIBILITY_DATA_KEY = "accessibility";
    /**
     * Key of the spoken label in the accessibility data.
     */
    public static final String ACCESSIBILITY_LABEL_KEY = "label";

    /**
     * The thread that a message row stands for in the message center.
     */
    public static class MessageThread {
        /**
         * The message id as text; "null" when the entry has none.
         */
        public String messageID;
        /**
         * Number of messages in the thread.
         */
        public int numThreads;

        /**
         * Built for every row that has rawData, even rows that are not messages.
         */
        MessageThread(JSONObject rawData) {
            // String.valueOf turns a missing id into text, so messageID is never a null reference.
            this.messageID = String.valueOf(rawData.opt("message_id"));
            // A missing or non-numeric count reads as 0.
            this.numThreads = rawData.optInt("num_threads");
        }
    }

    // Texts of the row
    public String nameLabel = "";
    /**
     * Non-null from the start; the constructors also turn a null subtitle or body into an empty
     * string.
     */
    public SpannableString subLabel = new SpannableString("");
    public SpannableString subLabelLower = new SpannableString("");
    public String rightLabel;
    public String messageSenderLabel;
    public String accessibilityLabel;

    /**
     * The entry of the list data behind the row.
     */
    public JSONObject rawData;
    /**
     * Position of the entry in the list data.
     */
    public int rowIndex = -1;

    // Pictures: an attachment of a member, an icon URL, a thumbnail, or drawables of the app
    public int memberID = -1;
    /**
     * -1 stands for none in each of these ids.
     */
    public int attachmentID = -1;
    public String iconPath;
    public String thumbnail;
    public int storedImageID = -1;
    public int storedImageID2 = -1;

    // Kind and look of the row
    public boolean enabled = true;
    /**
     * Rows are enabled and show the arrow unless a screen turns these off.
     */
    public boolean showCarrot = true;
    public boolean expanded;
    public boolean useMessageCell;
    public boolean useMessageHeaderExtraCell;
    public boolean useHTMLBody;
    public boolean disableEllipsize;
    public boolean hideBottomDivider;
    public boolean hideFromPrinting;
    public boolean doNotAddView;
    /**
     * Whether the member has read the message; null when the list does not say.
     */
    public Boolean viewed;

    // Pharmacy rows
    public boolean is24hr;
    public boolean isMailOrder;
    public boolean isBranded;
    /**
     * Colour name of the row's tag and arrow: the bar colour of the screen that lists it.
     */
    public String brandColor;

    // Message rows
    public MessageThread tdMessage;
    public ArrayList<FormField> messageActionFields = new ArrayList<>();
    /**
     * The action that a tap on the row runs instead of the screen's own.
     */
    public Action cellAction;

    /**
     * A row with a title and a subtitle for an entry of the list data of a screen.
     */
    public CellModel(CharSequence title, CharSequence subtitle, JSONObject rawData, BaseScreen screen) {
        // A null title becomes empty, so nameLabel is never null.
        this.nameLabel = title == null ? "" : title.toString();
        this.subLabel = new SpannableString(subtitle == null ? "" : subtitle);
        this.rawData = rawData;
        // Without a screen or its screen data, brandColor stays null.
        if (screen != null && screen.screenData != null) {
            this.brandColor = screen.screenData.barColor;
        }
        if (rawData != null) {
            // Any level may be missing; the label is set only when cell_data.accessibility.label
            // exists, e.g. {"cell_data":{"accessibility":{"label":"Open"}}}.
            JSONObject cellData = rawData.optJSONObject(CELL_DATA_KEY);
            JSONObject accessibility = cellData == null ? null : cellData.optJSONObject(ACCESSIBILITY_DATA_KEY);
            if (accessibility != null && accessibility.has(ACCESSIBILITY_LABEL_KEY)) {
                this.accessibilityLabel = accessibility.optString(ACCESSIBILITY_LABEL_KEY);
            }
            // tdMessage stays null only for a row without rawData.
            this.tdMessage = new MessageThread(rawData);
        }
    }

    /**
     * A message row: the sender, the time and the body, for a message of a thread when
     * useMessageCell.
     */
    public CellModel(String title, SpannableString subtitle, SpannableString body, JSONObject rawData, boolean useMessageCell, BaseScreen screen) {
        // Runs the general constructor first, so brandColor, the accessibility label and tdMessage
        // are set for message rows too.
        this(title, subtitle, rawData, screen);
        this.subLabelLower = body == null ? new SpannableString("") : body;
        this.useMessageCell = useMessageCell;
    }

    /**
     * A row for an entry of the list data that has no texts of its own.
     */
    public CellModel(JSONObject rawData, BaseScreen screen) {
        // The texts are empty, but rawData still gives the accessibility label and tdMessage.
        this("", "", rawData, screen);
    }

    public String getAccessibilityLabel() {
        return this.accessibilityLabel;
    }

    /**
     * A pharmacy row is read out as the pharmacy's name and its address.
     */
    public void applyAccessibilityLabel(PharmacyStore store) {
        // store must not be null. Without an address the label is the name alone; with one, e.g.
        // "Central" and "1 High St" give "Central, 1 High St".
        if (store.addressForAccessibilityString == null || store.addressForAccessibilityString.isEmpty()) {
            this.accessibilityLabel = store.storeName;
        } else {
            this.accessibilityLabel = store.storeName + ", " + store.addressForAccessibilityString;
        }
    }
}
