package app.res;

/**
 * Layouts that the code inflates (layout resources).
 */
public final class LayoutRes {
    /** The main screen stack: nav bar, screens and modal container. */
    public static final int screen_stack_controller = R.layout.screen_stack_controller;
    /** A screen with a scrolling body. */
    public static final int screen_default = R.layout.screen_default;
    /** A screen whose footer fields stay at the bottom. */
    public static final int screen_sticky_footer = R.layout.screen_sticky_footer;
    /** A screen without its own body layout. */
    public static final int screen_stub = R.layout.screen_stub;
    /** A web page shown as a modal. */
    public static final int web_modal = R.layout.web_modal;
    /** A document attached to a chat message. */
    public static final int attachmentDocumentView = R.layout.chat_attachment_document_view;
    /** The pictures attached to a chat message. */
    public static final int attachmentImageView = R.layout.chat_attachment_image_view;

  // Layouts of the form field views.
    public static final int message_row = R.layout.views_message_row;
    /**
     * The row of a message that carries actions.
     */
    public static final int action_message_row = R.layout.views_action_message_row;
    /**
     * The row of one pharmacy in a pharmacy list.
     */
    public static final int pharmacy_row = R.layout.views_pharmacy_row;
    public static final int profileRow = R.layout.views_profile_row;
    /**
     * One cell of a filter list.
     */
    public static final int filterCell = R.layout.views_filter_cell;
    /**
     * The header row above the filter cells.
     */
    public static final int filterHeaderRow = R.layout.views_filter_header_row;
    /**
     * The header row above a list of messages.
     */
    public static final int messageHeaderRow = R.layout.views_message_header_row;
    public static final int calendarSlotsView = R.layout.views_calendar_slots;
    /**
     * The content of the date picker dialog.
     */
    public static final int datepicker_dialog = R.layout.views_datepicker_dialog;
    /**
     * One item of a drop-down list.
     */
    public static final int dropDownItem = R.layout.views_dropdown_item;
    public static final int formCalendarPicker = R.layout.views_form_calendar_picker;
    /** The content of a dialog that replaces the shown one (DialogPresenter). */
    public static final int dialog_content = R.layout.dialog_content;
    /**
     * One item of a plain list.
     */
    public static final int listItem = R.layout.views_list_item;
    /** The frame of one child screen (card) of a scrolling card screen. */
    public static final int childScreen_frame = R.layout.screens_child_screen_frame;
}
