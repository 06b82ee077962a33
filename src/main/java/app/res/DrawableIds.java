/*
 * Maps the drawable names used by views and screens onto drawable resource ids. Many names are
 * aliases of one drawable. Changing an image in the resource files changes it under every alias at
 * once, while pointing one constant at another resource leaves its aliases on the old image.
 */
package app.res;

/**
 * Drawables that the code sets (drawable resources). Several names may show the same drawable.
 */
public final class DrawableIds {
    // Nav bar and screen buttons (layouts of the screen stack).
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_close_secondary = R.drawable.ic_close_secondary;
    public static final int ic_menu = R.drawable.ic_menu;
    /**
     * Same id as ic_close above.
     */
    public static final int icClose = R.drawable.ic_close;

    // Form fields.
    public static final int fieldBackground = R.drawable.field_background;
    public static final int form_label_background = R.drawable.form_label_background;
    public static final int labelBackground = R.drawable.label_background;
    public static final int defaultFocusBackground = R.drawable.focus_background;
    /**
     * Same id as defaultFocusBackground; both show focus_background.
     */
    public static final int focusBackground = R.drawable.focus_background;
    public static final int touchOverlayBackground = R.drawable.touch_overlay_background;
    public static final int ctaBackground = R.drawable.cta_background;
    public static final int buttonBackground = R.drawable.button_background;
    public static final int cellBackground = R.drawable.cell_background;
    /**
     * Points at cell_background, the same id as cellBackground; no resource carries this
     * constant's own name.
     */
    public static final int table_cell_bg_selector = R.drawable.cell_background;
    public static final int checkboxBackground = R.drawable.checkbox_background;
    public static final int seekBarBackground = R.drawable.seek_bar_background;
    public static final int avatarBackground = R.drawable.avatar_background;
    public static final int newMessageIndicatorBackground = R.drawable.new_message_indicator;
    public static final int spinnerBackground = R.drawable.spinner_background;
    public static final int checkmark = R.drawable.ic_check;
    /**
     * Same id as checkmark. checkedIcon below is a different drawable, ic_checked.
     */
    public static final int checkMark = R.drawable.ic_check;
    public static final int checkedIcon = R.drawable.ic_checked;
    public static final int starFilled = R.drawable.ic_star_filled;
    public static final int starOutline = R.drawable.ic_star_outline;
    public static final int expandArrow = R.drawable.ic_expand_arrow;
    public static final int caret = R.drawable.ic_caret;
    /**
     * Same id as caret.
     */
    public static final int clickableIcon = R.drawable.ic_caret;
    public static final int leadingIcon = R.drawable.ic_search;
    /**
     * Same id as leadingIcon.
     */
    public static final int leftIcon = R.drawable.ic_search;
    public static final int decorativeIcon = R.drawable.ic_info;
    public static final int actionIcon = R.drawable.ic_add_circle;
    public static final int secondaryIcon = R.drawable.ic_more;
    public static final int clearFieldIcon = R.drawable.ic_clear;
    /**
     * Same id as clearFieldIcon.
     */
    public static final int dismissIcon = R.drawable.ic_clear;
    public static final int passwordToggleIcon = R.drawable.ic_password_visible;
    /**
     * Same id as passwordToggleIcon. passwordHiddenIcon is a separate drawable.
     */
    public static final int passwordVisibleIcon = R.drawable.ic_password_visible;
    public static final int passwordHiddenIcon = R.drawable.ic_password_hidden;
    public static final int errorIcon = R.drawable.ic_error;
    public static final int fabDefaultImage = R.drawable.ic_add;
    /**
     * All four card constants show the single ic_card drawable.
     */
    public static final int cardNumber = R.drawable.ic_card;
    public static final int cardExpiry = R.drawable.ic_card;
    public static final int cardCvv = R.drawable.ic_card;
    public static final int cardPin = R.drawable.ic_card;
    public static final int trackerBackground = R.drawable.tracker_background;
    public static final int trackerItemChecked = R.drawable.tracker_item_checked;
    public static final int trackerItemUnchecked = R.drawable.tracker_item_unchecked;

    // Dialogs and sheets.
    public static final int dialogBackground = R.drawable.dialog_background;
    public static final int sheetBackground = R.drawable.sheet_background;

    // Photos, attachments and documents.
    public static final int cameraIcon = R.drawable.ic_camera;
    /**
     * photoTakerPlaceholder and ic_attach_icon_take_photo share cameraIcon's drawable, as does
     * camera_on further down.
     */
    public static final int photoTakerPlaceholder = R.drawable.ic_camera;
    public static final int ic_attach_icon_take_photo = R.drawable.ic_camera;
    public static final int ic_pick_photo = R.drawable.ic_pick_photo;
    /**
     * ic_select_file, ic_file, documentIcon and placeholder_document all give the id of ic_file.
     */
    public static final int ic_select_file = R.drawable.ic_file;
    public static final int ic_file = R.drawable.ic_file;
    public static final int documentIcon = R.drawable.ic_file;
    public static final int placeholder_document = R.drawable.ic_file;
    public static final int documentIconBackground = R.drawable.document_icon_background;
    public static final int ic_pdf = R.drawable.ic_pdf;
    public static final int ic_word = R.drawable.ic_word;
    public static final int ic_excel = R.drawable.ic_excel;
    public static final int ic_audio = R.drawable.ic_audio;

    // Chat.
    public static final int sendIcon = R.drawable.ic_send;
    public static final int icTtsOn = R.drawable.ic_tts_on;
    public static final int icTtsOff = R.drawable.ic_tts_off;
    /**
     * These two microphone drawables are separate from microphone_on and microphone_off in the
     * video group.
     */
    public static final int idleIcon = R.drawable.mic_idle;
    public static final int micIcon = R.drawable.mic_active;

    // Video visit controls and participants.
    public static final int camera_on = R.drawable.ic_camera;
    public static final int camera_off = R.drawable.ic_camera_off;
    public static final int switch_camera = R.drawable.ic_switch_camera;
    public static final int microphone_on = R.drawable.ic_mic;
    public static final int microphone_off = R.drawable.ic_mic_off;
    public static final int hangup = R.drawable.ic_hangup;
    /**
     * Same id as ic_menu in the nav bar group.
     */
    public static final int menu = R.drawable.ic_menu;
    public static final int speaking = R.drawable.ic_speaking;
    public static final int no_audio = R.drawable.ic_no_audio;
    /**
     * Same id as no_audio.
     */
    public static final int ic_no_audio = R.drawable.ic_no_audio;
    public static final int screen_sharing = R.drawable.ic_screen_sharing;
    /**
     * Same id as screen_sharing.
     */
    public static final int ic_screen_sharing = R.drawable.ic_screen_sharing;

    // The app.
    public static final int brand_icon = R.drawable.brand_icon;
    public static final int notificationIcon = R.drawable.ic_notification;
}
