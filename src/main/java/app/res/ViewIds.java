package app.res;

/**
 * Each value is a compile-time constant, so Java inlines it into every class that reads it.
 * Changing a value here only takes effect after those callers are recompiled as well.
 */
public final class ViewIds {
  /**
   * The constants come in pairs: a plain name and the same name with a 0 suffix. Each pair is two
   * separate ids, not one id in two forms, so neither may stand in for the other.
   */
  public static final int viewA = 0x7f0703a8;
  public static final int viewA0 = 0x7f070406;
  public static final int viewB = 0x7f0703a9;
  public static final int viewB0 = 0x7f070407;
  public static final int viewC = 0x7f0703ab;
  public static final int viewC0 = 0x7f070408;
  public static final int viewD = 0x7f0703ac;
  public static final int viewD0 = 0x7f070409;
  public static final int viewE = 0x7f0703ad;
  public static final int viewE0 = 0x7f07040a;
  public static final int viewF = 0x7f0703ae;
  public static final int viewF0 = 0x7f07040b;
  public static final int viewG = 0x7f0703b4;
  public static final int viewG0 = 0x7f07040c;
  public static final int viewH = 0x7f0703b7;
  public static final int viewH0 = 0x7f070411;
  public static final int viewI = 0x7f0703b8;
  public static final int viewI0 = 0x7f070412;
  public static final int viewJ = 0x7f0703bc;
  public static final int viewJ0 = 0x7f070413;
  public static final int viewK = 0x7f0703bd;
  public static final int viewK0 = 0x7f070414;
  public static final int viewL = 0x7f0703c2;
  public static final int viewL0 = 0x7f070415;
  public static final int viewM = 0x7f0703c3;
  public static final int viewM0 = 0x7f070416;
  public static final int viewN = 0x7f0703c4;
  public static final int viewN0 = 0x7f070418;
  public static final int viewO = 0x7f0703c5;
  public static final int viewO0 = 0x7f070419;
  public static final int viewP = 0x7f0703c7;
  public static final int viewP0 = 0x7f07041a;
  public static final int viewQ = 0x7f0703c8;
  public static final int viewQ0 = 0x7f07041b;
  public static final int viewR = 0x7f0703c9;
  public static final int viewR0 = 0x7f07041c;
  public static final int viewS = 0x7f0703ca;
  public static final int viewS0 = 0x7f07041d;
  public static final int viewT = 0x7f0703cb;
  public static final int viewT0 = 0x7f07041e;
  public static final int viewU = 0x7f0703ce;
  public static final int viewU0 = 0x7f07041f;
  public static final int viewV = 0x7f0703cf;
  public static final int viewV0 = 0x7f070420;
  public static final int viewW = 0x7f0703d0;
  public static final int viewW0 = 0x7f070421;
  public static final int viewX = 0x7f0703d5;
  public static final int viewX0 = 0x7f070422;
  public static final int viewY = 0x7f0703d6;
  public static final int viewY0 = 0x7f070423;
  public static final int viewZ = 0x7f0703d7;
  public static final int viewZ0 = 0x7f070424;
  /**
   * From here on, a name may have both a 0 and a 1 suffix. The plain value is not always lower
   * than the suffixed ones in a way that follows from the name, so never work out one id from
   * another.
   */
  public static final int viewLa = 0x7f07005c;
  public static final int viewLa0 = 0x7f0703d8;
  public static final int viewLa1 = 0x7f070425;
  public static final int viewLb = 0x7f07036f;
  public static final int viewLb0 = 0x7f0703d9;
  public static final int viewLb1 = 0x7f070426;
  public static final int viewLc = 0x7f070372;
  public static final int viewLc0 = 0x7f0703da;
  public static final int viewLc1 = 0x7f070427;
  public static final int viewLd = 0x7f070373;
  public static final int viewLd0 = 0x7f0703de;
  public static final int viewLd1 = 0x7f070428;
  public static final int viewLe = 0x7f070374;
  public static final int viewLe0 = 0x7f0703e0;
  public static final int viewLe1 = 0x7f07042e;
  public static final int viewLf = 0x7f070375;
  public static final int viewLf0 = 0x7f0703e1;
  public static final int viewLf1 = 0x7f07042f;
  public static final int viewLg = 0x7f070377;
  public static final int viewLg0 = 0x7f0703e2;
  public static final int viewLg1 = 0x7f070430;
  public static final int viewLh = 0x7f07037a;
  public static final int viewLh0 = 0x7f0703e3;
  public static final int viewLh1 = 0x7f070432;
  public static final int viewLi = 0x7f07037b;
  public static final int viewLi0 = 0x7f0703e5;
  public static final int viewLi1 = 0x7f070433;
  public static final int viewLj = 0x7f070383;
  public static final int viewLj0 = 0x7f0703e7;
  public static final int viewLj1 = 0x7f070434;
  public static final int viewLk = 0x7f070384;
  public static final int viewLk0 = 0x7f0703e8;
  public static final int viewLk1 = 0x7f070436;
  public static final int viewLl = 0x7f070385;
  public static final int viewLl0 = 0x7f0703e9;
  public static final int viewLl1 = 0x7f070437;
  public static final int viewLm = 0x7f070386;
  public static final int viewLm0 = 0x7f0703ea;
  public static final int viewLm1 = 0x7f070438;
  public static final int viewLn = 0x7f070387;
  public static final int viewLn0 = 0x7f0703eb;
  public static final int viewLn1 = 0x7f070439;
  public static final int viewLo = 0x7f070388;
  public static final int viewLo0 = 0x7f0703ec;
  public static final int viewLo1 = 0x7f07043b;
  public static final int viewLp = 0x7f07038a;
  public static final int viewLp0 = 0x7f0703ee;
  public static final int viewLp1 = 0x7f07043c;
  public static final int viewLq = 0x7f07038c;
  public static final int viewLq0 = 0x7f0703f0;
  public static final int viewLq1 = 0x7f07043d;
  public static final int viewLr = 0x7f07038d;
  public static final int viewLr0 = 0x7f0703f3;
  public static final int viewLr1 = 0x7f07043e;
  public static final int viewLs = 0x7f07038e;
  public static final int viewLs0 = 0x7f0703f4;
  public static final int viewLs1 = 0x7f070440;
  public static final int viewLt = 0x7f070390;
  public static final int viewLt0 = 0x7f0703f6;
  public static final int viewLt1 = 0x7f070445;
  public static final int viewLu = 0x7f07039b;
  public static final int viewLu0 = 0x7f0703f7;
  public static final int viewLu1 = 0x7f070446;
  public static final int viewLv = 0x7f07039c;
  public static final int viewLv0 = 0x7f0703f8;
  public static final int viewLv1 = 0x7f070447;
  public static final int viewLw = 0x7f07039d;
  public static final int viewLw0 = 0x7f0703f9;
  public static final int viewLw1 = 0x7f07044a;
  public static final int viewLx = 0x7f07039e;
  public static final int viewLx0 = 0x7f0703fe;
  public static final int viewLx1 = 0x7f07044b;
  /**
   * The last two names have no 1-suffixed partner. Code that loops over every suffix must cope
   * with that gap.
   */
  public static final int viewLy = 0x7f0703a5;
  public static final int viewLy0 = 0x7f070402;
  public static final int viewLz = 0x7f0703a7;
  public static final int viewLz0 = 0x7f070403;
  /** The corner radius of a call-to-action button without its own (dimen resource). */
  public static final int baseDimension = R.dimen.base_dimension;

  // Sizes and ids of the form field views (views_dimens.xml, views_ids.xml).
  /** Rows of result lists (TableRow and its kinds): sizes, and the ids of the labels and pictures that TableRow binds. */
  public static final int availableNowTextSize = R.dimen.views_row_available_now_text_size;
  public static final int dividerSize = R.dimen.views_row_divider_size;
  public static final int rowHorizontalPadding = R.dimen.views_row_horizontal_padding;
  public static final int rowSidePadding = R.dimen.views_row_side_padding;
  public static final int action_button_margin_end = R.dimen.views_row_action_button_margin_end;
  public static final int action_button_margin_top = R.dimen.views_row_action_button_margin_top;
  public static final int imageContainer = R.id.views_row_image_container;
  public static final int attachmentView = R.id.views_row_attachment;
  public static final int progressSpinner = R.id.views_row_progress_spinner;
  public static final int imageContainer2 = R.id.views_row_image_container2;
  public static final int attachmentView2 = R.id.views_row_attachment2;
  public static final int chevron = R.id.views_row_chevron;
  public static final int brandedBadge = R.id.views_row_branded_badge;
  public static final int right_label = R.id.views_row_right_label;
  public static final int unreadCount = R.id.views_row_unread_count;
  public static final int nameLabelText = R.id.views_row_name_label;
  public static final int messageSenderLabel = R.id.views_row_sender_label;
  public static final int subLabelText = R.id.views_row_sub_label;
  public static final int subLabelLowerText = R.id.views_row_sub_label_lower;
  public static final int specialty_category_label = R.id.views_row_tag_label;
  public static final int df_avatar = R.id.views_row_avatar;
  public static final int bottomMargin = R.dimen.views_bottom_margin;
  public static final int bulletSize = R.dimen.views_bullet_size;
  public static final int cellHeight = R.dimen.views_cell_height;
  public static final int cellHorizontalMargin = R.dimen.views_cell_horizontal_margin;
  public static final int chatTextSideMargin = R.dimen.views_chat_text_side_margin;
  public static final int chatTextVerticalMargin = R.dimen.views_chat_text_vertical_margin;
  public static final int checkIconSize = R.dimen.views_check_icon_size;
  public static final int checkboxSize = R.dimen.views_checkbox_size;
  public static final int columnWidth = R.dimen.views_column_width;
  public static final int ctaBorderWidth = R.dimen.views_cta_border_width;
  public static final int ctaIconSize = R.dimen.views_cta_icon_size;
  public static final int ctaInnerMargin = R.dimen.views_cta_inner_margin;
  public static final int ctaLastItemBottomMargin = R.dimen.views_cta_last_item_bottom_margin;
  public static final int ctaMinHeight = R.dimen.views_cta_min_height;
  public static final int ctaSideMargin = R.dimen.views_cta_side_margin;
  public static final int defaultBorderWidth = R.dimen.views_default_border_width;
  public static final int defaultCornerRadius = R.dimen.views_default_corner_radius;
  public static final int defaultDividerHeight = R.dimen.views_default_divider_height;
  public static final int defaultMargin = R.dimen.views_default_margin;
  public static final int dividerHeight = R.dimen.views_divider_height;
  public static final int dividerMargin = R.dimen.views_divider_margin;
  public static final int dividerThickness = R.dimen.views_divider_thickness;
  public static final int dropDownHeight = R.dimen.views_drop_down_height;
  public static final int dropdownSpacing = R.dimen.views_dropdown_spacing;
  public static final int fabMargin = R.dimen.views_fab_margin;
  public static final int fabSize = R.dimen.views_fab_size;
  public static final int fieldBottomMargin = R.dimen.views_field_bottom_margin;
  public static final int fieldContainerHeight = R.dimen.views_field_container_height;
  public static final int fieldEdgeMargin = R.dimen.views_field_edge_margin;
  public static final int fieldHorizontalMargin = R.dimen.views_field_horizontal_margin;
  public static final int fieldIndentMargin = R.dimen.views_field_indent_margin;
  public static final int fieldMinHeight = R.dimen.views_field_min_height;
  public static final int fieldSideMargin = R.dimen.views_field_side_margin;
  public static final int fieldVerticalSpacing = R.dimen.views_field_vertical_spacing;
  public static final int form_icon_margin = R.dimen.views_form_icon_margin;
  public static final int form_icon_margin_adjusted = R.dimen.views_form_icon_margin_adjusted;
  public static final int form_icon_margin_fax = R.dimen.views_form_icon_margin_fax;
  public static final int form_label_spacing = R.dimen.views_form_label_spacing;
  public static final int highlightBarWidth = R.dimen.views_highlight_bar_width;
  public static final int horizontalMargin = R.dimen.views_horizontal_margin;
  public static final int iconSize = R.dimen.views_icon_size;
  public static final int labelVerticalMargin = R.dimen.views_label_vertical_margin;
  public static final int lastFieldBottomMargin = R.dimen.views_last_field_bottom_margin;
  public static final int newMessageIndicatorMarginRight = R.dimen.views_new_message_indicator_margin_right;
  public static final int newMessageIndicatorSize = R.dimen.views_new_message_indicator_size;
  public static final int pageIndicatorDotPadding = R.dimen.views_page_indicator_dot_padding;
  public static final int pageIndicatorDotSize = R.dimen.views_page_indicator_dot_size;
  public static final int pageIndicatorDotSpacing = R.dimen.views_page_indicator_dot_spacing;
  public static final int page_indicator_top_margin = R.dimen.views_page_indicator_top_margin;
  public static final int page_margin = R.dimen.views_page_margin;
  public static final int photoTakerSpinnerSize = R.dimen.views_photo_taker_spinner_size;
  public static final int progressSpinnerSize = R.dimen.views_progress_spinner_size;
  public static final int repeatingBitmapHeight = R.dimen.views_repeating_bitmap_height;
  public static final int segmentHeight = R.dimen.views_segment_height;
  public static final int spacingSmall = R.dimen.views_spacing_small;
  public static final int spinnerSize = R.dimen.views_spinner_size;
  public static final int textFieldPadding = R.dimen.views_text_field_padding;
  public static final int titleBarHeight = R.dimen.views_title_bar_height;
  public static final int titlePadding = R.dimen.views_title_padding;
  public static final int topMargin = R.dimen.views_top_margin;
  public static final int labelLinearContainer = R.id.views_label_linear_container;
  public static final int labelRelativeContainer = R.id.views_label_relative_container;
  /** The side margin of a field in a row of partial-width fields (dimen resource). */
  public static final int fieldWidth = R.dimen.field_width;
  /** Side margin of the chat screen's header title. */
  public static final int HORIZONTAL_MARGIN = R.dimen.chat_horizontal_margin;
  /** Attachments of a chat message: spacing, icon padding, document preview padding, small pictures' column, main picture's margin. */
  public static final int attachmentSpacing = R.dimen.chat_attachment_spacing;
  public static final int attachmentIconPadding = R.dimen.chat_attachment_icon_padding;
  public static final int documentPreviewPadding = R.dimen.chat_document_preview_padding;
  public static final int imageGroupWidth = R.dimen.chat_image_group_width;
  public static final int imageMarginEnd = R.dimen.chat_image_margin_end;
  /** Text sizes of the form fonts (FontStyle): headers on large and other screens, and bodies. */
  public static final int dimenHeaderLarge = R.dimen.header_large_text_size;
  public static final int dimenHeaderSmall = R.dimen.header_small_text_size;
  public static final int dimenBodyLarge = R.dimen.body_large_text_size;
  public static final int dimenBodyMedium = R.dimen.body_medium_text_size;
  public static final int dimenBodyRegular = R.dimen.body_regular_text_size;
  public static final int dimenBodySmall = R.dimen.body_small_text_size;
  /** Text sizes of the app's fonts (FontFactory): the body (following the font scale, and fixed), two smaller bodies, dialogs, their titles, tag labels and the PIN pad digits. */
  public static final int defaultFontSize = R.dimen.body_regular_text_size;
  public static final int fixedFontSize = R.dimen.fixed_font_size;
  public static final int alternateFontSize = R.dimen.body_small_text_size;
  public static final int secondAlternateFontSize = R.dimen.second_alternate_font_size;
  public static final int dialogFontSize = R.dimen.dialog_font_size;
  public static final int dialogTitleFontSize = R.dimen.dialog_title_font_size;
  public static final int tagLabelFontSize = R.dimen.tag_label_font_size;
  public static final int pinButtonFontSize = R.dimen.pin_button_font_size;
  /** The margins of the link icon placed beside a field's label. */
  public static final int linkIconMarginLeft = R.dimen.link_icon_margin_left;
  public static final int linkIconMarginTop = R.dimen.link_icon_margin_top;
}
