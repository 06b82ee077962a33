package app.res;

/**
 * Each value is a compile-time constant that Java inlines into callers. After changing one,
 * recompile everything that reads it, or old values will stay in use.
 */
public final class ItemIds {
  /**
   * Names come in groups: a plain name plus 0 and 1 suffixes. Each is its own id, and none can be
   * derived from another by adding an offset.
   */
  public static final int itemA = 0x7f0a00a7;
  public static final int itemA0 = 0x7f0a01ca;
  public static final int itemA1 = 0x7f0a0373;
  public static final int itemB = 0x7f0a00a8;
  public static final int itemB0 = 0x7f0a01de;
  public static final int itemB1 = 0x7f0a0378;
  public static final int itemC = 0x7f0a00a9;
  public static final int itemC0 = 0x7f0a01df;
  public static final int itemC1 = 0x7f0a0379;
  public static final int itemD = 0x7f0a00ab;
  public static final int itemD0 = 0x7f0a01e0;
  public static final int itemD1 = 0x7f0a037a;
  public static final int itemE = 0x7f0a00ac;
  public static final int itemE0 = 0x7f0a01e1;
  public static final int itemE1 = 0x7f0a037b;
  public static final int itemF = 0x7f0a00ae;
  public static final int itemF0 = 0x7f0a01e6;
  public static final int itemF1 = 0x7f0a037c;
  public static final int itemG = 0x7f0a00af;
  public static final int itemG0 = 0x7f0a01e7;
  public static final int itemG1 = 0x7f0a037d;
  public static final int itemH = 0x7f0a00b0;
  public static final int itemH0 = 0x7f0a01e8;
  public static final int itemH1 = 0x7f0a037e;
  public static final int itemI = 0x7f0a00b1;
  public static final int itemI0 = 0x7f0a01f3;
  public static final int itemI1 = 0x7f0a037f;
  public static final int itemJ = 0x7f0a00b2;
  public static final int itemJ0 = 0x7f0a01f9;
  public static final int itemJ1 = 0x7f0a0380;
  public static final int itemK = 0x7f0a00b3;
  public static final int itemK0 = 0x7f0a01fa;
  public static final int itemK1 = 0x7f0a0381;
  public static final int itemL = 0x7f0a00b4;
  public static final int itemL0 = 0x7f0a01fb;
  public static final int itemL1 = 0x7f0a0382;
  public static final int itemM = 0x7f0a00d1;
  public static final int itemM0 = 0x7f0a01fc;
  public static final int itemM1 = 0x7f0a0383;
  public static final int itemN = 0x7f0a00d5;
  public static final int itemN0 = 0x7f0a01fd;
  public static final int itemN1 = 0x7f0a0384;
  public static final int itemO = 0x7f0a00d6;
  public static final int itemO0 = 0x7f0a01ff;
  public static final int itemO1 = 0x7f0a0385;
  public static final int itemP = 0x7f0a00d7;
  public static final int itemP0 = 0x7f0a0200;
  public static final int itemP1 = 0x7f0a0386;
  public static final int itemQ = 0x7f0a00d8;
  public static final int itemQ0 = 0x7f0a0204;
  public static final int itemQ1 = 0x7f0a0387;
  public static final int itemR = 0x7f0a00d9;
  public static final int itemR0 = 0x7f0a0205;
  public static final int itemR1 = 0x7f0a0388;
  public static final int itemS = 0x7f0a00da;
  public static final int itemS0 = 0x7f0a021f;
  public static final int itemS1 = 0x7f0a0389;
  public static final int itemT = 0x7f0a00db;
  public static final int itemT0 = 0x7f0a0220;
  public static final int itemT1 = 0x7f0a038a;
  public static final int itemU = 0x7f0a00dc;
  public static final int itemU0 = 0x7f0a0222;
  public static final int itemU1 = 0x7f0a038b;
  public static final int itemV = 0x7f0a00dd;
  public static final int itemV0 = 0x7f0a0223;
  public static final int itemV1 = 0x7f0a038c;
  public static final int itemW = 0x7f0a00de;
  public static final int itemW0 = 0x7f0a0224;
  public static final int itemW1 = 0x7f0a038d;
  public static final int itemX = 0x7f0a00df;
  public static final int itemX0 = 0x7f0a0227;
  public static final int itemX1 = 0x7f0a038e;
  public static final int itemY = 0x7f0a00e0;
  public static final int itemY0 = 0x7f0a0228;
  public static final int itemY1 = 0x7f0a038f;
  public static final int itemZ = 0x7f0a00e1;
  public static final int itemZ0 = 0x7f0a0229;
  public static final int itemZ1 = 0x7f0a0391;
  /**
   * From here, groups also have a 2 suffix. The values are not evenly spaced, so look up each id
   * by its name, never by arithmetic.
   */
  public static final int itemLa = 0x7f0a004c;
  public static final int itemLa0 = 0x7f0a00e2;
  public static final int itemLa1 = 0x7f0a022a;
  public static final int itemLa2 = 0x7f0a0392;
  public static final int itemLb = 0x7f0a004e;
  public static final int itemLb0 = 0x7f0a00ec;
  public static final int itemLb1 = 0x7f0a022b;
  public static final int itemLb2 = 0x7f0a0394;
  public static final int itemLc = 0x7f0a004f;
  public static final int itemLc0 = 0x7f0a00ed;
  public static final int itemLc1 = 0x7f0a022d;
  public static final int itemLc2 = 0x7f0a0395;
  public static final int itemLd = 0x7f0a0050;
  public static final int itemLd0 = 0x7f0a00f1;
  public static final int itemLd1 = 0x7f0a022e;
  public static final int itemLd2 = 0x7f0a0396;
  public static final int itemLe = 0x7f0a0051;
  public static final int itemLe0 = 0x7f0a00fe;
  public static final int itemLe1 = 0x7f0a0235;
  public static final int itemLe2 = 0x7f0a0397;
  public static final int itemLf = 0x7f0a0052;
  public static final int itemLf0 = 0x7f0a0102;
  public static final int itemLf1 = 0x7f0a02bc;
  public static final int itemLf2 = 0x7f0a0398;
  public static final int itemLg = 0x7f0a0053;
  public static final int itemLg0 = 0x7f0a0103;
  public static final int itemLg1 = 0x7f0a02bd;
  public static final int itemLg2 = 0x7f0a0399;
  public static final int itemLh = 0x7f0a0054;
  public static final int itemLh0 = 0x7f0a0104;
  public static final int itemLh1 = 0x7f0a02be;
  public static final int itemLh2 = 0x7f0a03b5;
  public static final int itemLi = 0x7f0a0055;
  public static final int itemLi0 = 0x7f0a0105;
  public static final int itemLi1 = 0x7f0a02bf;
  public static final int itemLi2 = 0x7f0a03b7;
  public static final int itemLj = 0x7f0a0056;
  public static final int itemLj0 = 0x7f0a0106;
  public static final int itemLj1 = 0x7f0a02c0;
  public static final int itemLj2 = 0x7f0a03b9;
  public static final int itemLk = 0x7f0a0057;
  public static final int itemLk0 = 0x7f0a0114;
  public static final int itemLk1 = 0x7f0a02c1;
  public static final int itemLk2 = 0x7f0a03bd;
  public static final int itemLl = 0x7f0a006a;
  public static final int itemLl0 = 0x7f0a0116;
  public static final int itemLl1 = 0x7f0a02c2;
  public static final int itemLl2 = 0x7f0a03cc;
  public static final int itemLm = 0x7f0a006b;
  public static final int itemLm0 = 0x7f0a0117;
  public static final int itemLm1 = 0x7f0a02c3;
  public static final int itemLm2 = 0x7f0a03cd;
  public static final int itemLn = 0x7f0a006c;
  public static final int itemLn0 = 0x7f0a0118;
  public static final int itemLn1 = 0x7f0a02c4;
  public static final int itemLn2 = 0x7f0a03ce;
  public static final int itemLo = 0x7f0a0073;
  public static final int itemLo0 = 0x7f0a0119;
  public static final int itemLo1 = 0x7f0a02e4;
  public static final int itemLo2 = 0x7f0a03cf;
  public static final int itemLp = 0x7f0a0074;
  public static final int itemLp0 = 0x7f0a011a;
  public static final int itemLp1 = 0x7f0a02e6;
  public static final int itemLp2 = 0x7f0a03d0;
  public static final int itemLq = 0x7f0a0075;
  public static final int itemLq0 = 0x7f0a011b;
  public static final int itemLq1 = 0x7f0a02e7;
  public static final int itemLq2 = 0x7f0a03d1;
  public static final int itemLr = 0x7f0a0076;
  public static final int itemLr0 = 0x7f0a011c;
  public static final int itemLr1 = 0x7f0a02ee;
  public static final int itemLr2 = 0x7f0a03d2;
  public static final int itemLs = 0x7f0a0077;
  public static final int itemLs0 = 0x7f0a011d;
  public static final int itemLs1 = 0x7f0a0304;
  public static final int itemLs2 = 0x7f0a03fe;
  /**
   * From here on, the 2-suffixed entry no longer exists. Any code that expects four ids per group
   * must stop here.
   */
  public static final int itemLt = 0x7f0a0078;
  public static final int itemLt0 = 0x7f0a011e;
  public static final int itemLt1 = 0x7f0a033b;
  public static final int itemLu = 0x7f0a0079;
  public static final int itemLu0 = 0x7f0a011f;
  public static final int itemLu1 = 0x7f0a0340;
  public static final int itemLv = 0x7f0a007a;
  public static final int itemLv0 = 0x7f0a0120;
  public static final int itemLv1 = 0x7f0a034f;
  public static final int itemLw = 0x7f0a009b;
  public static final int itemLw0 = 0x7f0a018f;
  public static final int itemLw1 = 0x7f0a036f;
  public static final int itemLx = 0x7f0a009c;
  public static final int itemLx0 = 0x7f0a019e;
  public static final int itemLx1 = 0x7f0a0370;
  public static final int itemLy = 0x7f0a009d;
  public static final int itemLy0 = 0x7f0a01ae;
  public static final int itemLy1 = 0x7f0a0371;
  public static final int itemLz = 0x7f0a009e;
  public static final int itemLz0 = 0x7f0a01b5;
  public static final int itemLz1 = 0x7f0a0372;
  /** The key of a view's tag that holds its list of state tags. */
  public static final int TAGS = R.id.TAGS;
  /** The key of a view's tag that says whether it is flagged with an error. */
  public static final int FLAGGED = R.id.FLAGGED;
  /** The view group whose layout changes animate when a field is shown or hidden. */
  public static final int transitionContainer = R.id.transitionContainer;

  // Ids and tag keys of the form field views (views_ids.xml).
  /** The tag key under which a row of a result list keeps its cell data (one key for all three names). */
  public static final int row_model = R.id.views_row_model;
  public static final int rowDataTag = R.id.views_row_model;
  public static final int tableRowModel = R.id.views_row_model;
  /** Tag keys of the detail rows: a divider, a full-width line, and the bounds of a laid-out view. */
  public static final int dividerTag = R.id.views_row_divider_tag;
  public static final int fullLineTag = R.id.views_row_full_line_tag;
  public static final int layoutBoundsTag = R.id.views_row_layout_bounds_tag;
  /** A message row with actions: its content box and its body collapsed, expanded, and the hint. */
  public static final int row_content = R.id.views_row_content;
  public static final int collapsed_text = R.id.views_row_collapsed_text;
  public static final int expanded_text = R.id.views_row_expanded_text;
  public static final int hint_text = R.id.views_row_hint_text;
  /** A provider card (ProfileRow). */
  public static final int profileImage = R.id.views_profile_image;
  public static final int vpcpLabel = R.id.views_profile_vpcp_label;
  public static final int availableNowLabel = R.id.views_profile_available_now;
  public static final int nameLabel = R.id.views_profile_name;
  public static final int languagesLabel = R.id.views_profile_languages;
  public static final int locationLabel = R.id.views_profile_location;
  public static final int symptomLabel = R.id.views_profile_symptom;
  public static final int profileLink = R.id.views_profile_link;
  public static final int videoIcon = R.id.views_profile_video_icon;
  public static final int chatIcon = R.id.views_profile_chat_icon;
  public static final int prescribeIcon = R.id.views_profile_prescribe_icon;
  /** The header of a filter group, and the title of a message's details header. */
  public static final int filterHeaderLabel = R.id.views_filter_header_label;
  public static final int headerTitle = R.id.views_message_header_title;
  /** The messages button of the navigation bar, which TDImageButton announces differently. */
  public static final int messagesButton = R.id.views_messages_button;
  /** A list entry of a field's data (ListItemView): its icon, title, subtitle, details and forward arrow. */
  public static final int iconImageView = R.id.views_list_item_icon;
  public static final int titleTdTextView = R.id.views_list_item_title;
  public static final int subtitleTdTextView = R.id.views_list_item_subtitle;
  public static final int detailsTdTextView = R.id.views_list_item_details;
  public static final int carrotIconImageView = R.id.views_list_item_carrot;
  public static final int DATA = R.id.views_data;
  public static final int addButton = R.id.views_add_button;
  public static final int bottomDivider = R.id.views_bottom_divider;
  public static final int checkbox = R.id.views_checkbox;
  public static final int datepicker_amPm = R.id.views_datepicker_am_pm;
  public static final int datepicker_day = R.id.views_datepicker_day;
  public static final int datepicker_done = R.id.views_datepicker_done;
  public static final int datepicker_hour = R.id.views_datepicker_hour;
  public static final int datepicker_minute = R.id.views_datepicker_minute;
  public static final int datepicker_title = R.id.views_datepicker_title;
  public static final int dialogCancelButton = R.id.dialogCancel;
  public static final int dialogCloseButton = R.id.dialogCancel;
  public static final int dialogConfirmButton = R.id.dialogConfirmButton;
  public static final int dialogMessage = R.id.dialogMessage;
  public static final int dialogOptionsGroup = R.id.dialogOptions;
  public static final int dialogPrompt = R.id.dialogMessage;
  public static final int dialogRadioGroup = R.id.dialogOptions;
  public static final int dialogUpdateButton = R.id.views_dialog_update_button;
  public static final int dropDownProxy = R.id.views_drop_down_proxy;
  public static final int fieldContainer = R.id.views_field_container;
  public static final int fieldTitle = R.id.views_field_title;
  public static final int phone_field_container = R.id.views_phone_field_container;
  public static final int position_tag_key = R.id.views_position_tag_key;
  public static final int relationshipFieldTag = R.id.views_relationship_field_tag;
  public static final int removeButtonRow = R.id.views_remove_button_row;
  public static final int removeButtonTag = R.id.views_remove_button_tag;
  public static final int sceneRoot = R.id.views_scene_root;
  public static final int selectionHeader = R.id.views_selection_header;
  public static final int singleLineFirstItem = R.id.views_single_line_first_item;
  /** One key for the row of single-line fields and the field layout wrapper (see fieldLayoutTag). */
  public static final int singleLineRowTag = R.id.fieldLayoutTag;
  public static final int subtitleEndAnchor = R.id.views_subtitle_end_anchor;
  public static final int subtitleStartAnchor = R.id.views_subtitle_start_anchor;
  public static final int switchId = R.id.views_switch_id;
  public static final int templatedFieldTypeTag = R.id.views_templated_field_type_tag;
  public static final int touchOverlayTag = R.id.views_touch_overlay_tag;
  public static final int transitionRoot = R.id.views_transition_root;
  /** The key of the tag that marks a row of partial-width fields. */
  public static final int fieldLayoutTag = R.id.fieldLayoutTag;
  /**
   * The key of the tag that marks a wrapper holding a group (a row) of fields, which focus moves
   * into and margins are read through: the same key as fieldLayoutTag and singleLineRowTag.
   */
  public static final int GROUP_DISPLAY_TYPE = R.id.fieldLayoutTag;
  public static final int TAG_KEY = R.id.fieldLayoutTag;
  /** Chat message bubbles (ChatFieldView): the avatar, the content box and the message text in it. */
  public static final int messagingBubbleAvatarRoot = R.id.messagingBubbleAvatarRoot;
  public static final int messageContent = R.id.messageContent;
  public static final int messageText = R.id.messageText;
  /** A document attached to a chat message: its description. */
  public static final int documentDescription = R.id.documentDescription;
  /** Pictures attached to a chat message: their box, card and row, the main and small pictures, and the description. */
  public static final int imagesContainer = R.id.imagesContainer;
  public static final int cardView = R.id.cardView;
  public static final int llImagesGroup = R.id.llImagesGroup;
  public static final int ivAttachmentImage = R.id.ivAttachmentImage;
  public static final int smallImagesGroup = R.id.smallImagesGroup;
  public static final int ivTopSmall = R.id.ivTopSmall;
  public static final int ivBottomSmall = R.id.ivBottomSmall;
  public static final int imageDescription = R.id.imageDescription;
  /** The dialog layer of the main layout (DialogPresenter): the dialog, its shade and close button. */
  public static final int dialog_view = R.id.dialog_view;
  public static final int dialog_view_shade = R.id.dialog_view_shade;
  public static final int dialog_scroll_view = R.id.dialog_scroll_view;
  public static final int dialog_view_inner_container = R.id.dialog_view_inner_container;
  public static final int close_button = R.id.close_button;
  /** The parts of the options dialog (options_dialog) that the attachment picker fills. */
  public static final int pickerTitle = R.id.dialogMessage;
  public static final int pickerSubTitle = R.id.pickerSubTitle;
  public static final int pickerOptions = R.id.dialogOptions;
  public static final int pickerNext = R.id.dialogConfirmButton;
  public static final int pickerCancel = R.id.dialogCancel;
  /** The options dialog (options_dialog) under the names that the screens give its parts. */
  public static final int dialogCancel = R.id.dialogCancel;
  public static final int dialogOptions = R.id.dialogOptions;
  /** The allergy type dialog, an options dialog: its title, cancel, type choices and confirm button. */
  public static final int addAllergyTitle = R.id.dialogMessage;
  public static final int addAllergyCancel = R.id.dialogCancel;
  public static final int addAllergyTypeGroup = R.id.dialogOptions;
  public static final int addAllergyConfirm = R.id.dialogConfirmButton;
  /** The tag key under which a row keeps its cell data: the same key as row_model. */
  public static final int cellTag = R.id.views_row_model;
  public static final int cellModel = R.id.views_row_model;
  /** The tag key under which a row says (as a Boolean) whether it is printed with the message. */
  public static final int printable = R.id.printable;
  /** The agreement screen: its scroll view, accept button, agreement web view and title. */
  public static final int scrollContainer = R.id.agreement_scroll_container;
  public static final int acceptButton = R.id.agreement_accept_button;
  public static final int agreementWebView = R.id.agreement_web_view;
  public static final int titleView = R.id.agreement_title_view;
  /** The full-screen layer of the main layout that the video room draws into. */
  public static final int video_container = R.id.video_container;
  /** Result lists: the tag key of the "show more" row, and a row's content and spinner. */
  public static final int loadingTag = R.id.screens_loading_tag;
  public static final int contentView = R.id.screens_row_content;
  public static final int loadingSpinner = R.id.screens_row_loading_spinner;
  /** The divider of a pharmacy's panel. */
  public static final int divider = R.id.screens_item_divider;
  /** The box of a child screen (card) that its fields go into. */
  public static final int childScreen_container = R.id.screen_content;
}
