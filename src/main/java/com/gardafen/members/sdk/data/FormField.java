package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One field of a screen, a dialog, a conditional or a field layout, as the server's screen JSON
 * describes it (ScreenParser.parseField fills it). Fields without a column annotation are not
 * stored; the stored ones without a plain type have a db* twin that holds the stored form.
 */
@Table(name = "fields")
public final class FormField extends Model {
    /**
     * Fields are found by this name through getFieldByName, FormRule questions and Section field
     * lists; when names repeat, the first match wins.
     */
    @Column(name = "name")
    public String name;

    /** The kind of view that shows the field ("formTextField", "callToActionButton" …). */
    @Column(name = "type")
    public String type = "";

    /** The class that shows the field, from osController.iOS; empty for most fields. */
    @Column(name = "osController")
    public String osController = "";

    /** The key under which the field's value is sent; the name is used when it is empty. */
    @Column(name = "requestKey")
    public String requestKey = "";

    @Column(name = "title")
    public String title = "";

    @Column(name = "color")
    public String color = "";

    @Column(name = "textColor")
    public String textColor = "";

    @Column(name = "image")
    public String image = "";

    @Column(name = "text")
    public String text = "";

    @Column(name = "placeholder")
    public String placeholder = "";

    @Column(name = "accessibilityLabel")
    public String accessibilityLabel = "";

    @Column(name = "accessibilityHint")
    public String accessibilityHint = "";

    /** The "|"-separated JalriRaOption* flags of the field. */
    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "params")
    public String dbParams = "";

    /** Space around the field in points, {top,left,bottom,right}; all 0 when the JSON gives none. */
    public Padding padding = new Padding();

    @Column(name = "padding")
    public String dbPadding = "";

    /** What a tap on the field does; null when it does nothing of its own. */
    @Column(name = "action")
    public Action action;

    public List<FieldOption> options = new ArrayList<>();

    public List<FieldLink> links = new ArrayList<>();

    public List<FormRule> rules = new ArrayList<>();

    /** The layouts that show this field as a container of other fields. */
    public List<FieldLayout> fieldLayouts = new ArrayList<>();

    /**
     * Copied in deepCopy with the copy as owner; null when the field has none.
     */
    public Layout2 layout;

    /** The raw "data" of the field JSON, under "field_data". */
    public HashMap<String, Object> data = new HashMap<>();

    @Column(name = "data")
    public byte[] dbData;

    /** The screen of a body field. */
    @Column(name = "screen")
    public Screen screen;

    /** The screen of a footer field. */
    @Column(name = "screenFooter")
    public Screen screenFooter;

    /** The screen of a hidden field. */
    @Column(name = "screenHiddenFields")
    public Screen screenHiddenFields;

    @Column(name = "conditional")
    public Conditional conditional;

    @Column(name = "dialog")
    public DialogModel dialog;

    /** The field layout this field is a container field of. */
    @Column(name = "fieldLayout")
    public FieldLayout fieldLayout;

    /** The list that holds this field, so a field can reach its siblings. */
    public List<FormField> fields;

    /** The view that shows the field, once it is built. */
    public View view;

    /** Handles a tap instead of the action, when set. */
    public ClickActionListener clickActionListener;

    /** Extra space above the field, in px. */
    public int topMargin;

    /** Whether the field's view was added to the screen's root layout rather than to a row. */
    public boolean addedToRoot;

    /**
     * The ORM builds rows through this; the fields that are not stored keep their defaults.
     */
    public FormField() {
        // required empty constructor for ORM
    }

    /**
     * The first field of the list with that name; null when there is none.
     */
    public static FormField getFieldByName(List<FormField> fields, String name) {
        // A null list or a null name gives null rather than throwing.
        if (fields == null || name == null) {
            return null;
        }
        for (FormField field : fields) {
            // Null entries are skipped; name.equals is called on the argument, so a field with a
            // null name never matches and never throws.
            if (field != null && name.equals(field.name)) {
                return field;
            }
        }
        return null;
    }

    /** A footer field belongs to its screen's footer. */
    public boolean isFooter() {
        // Only the footer owner counts; a field with just screen or screenHiddenFields set is not
        // a footer field.
        return screenFooter != null;
    }

    /**
     * Replaces any listener set before; null clears it.
     */
    public void setOnActionListener(ClickActionListener listener) {
        this.clickActionListener = listener;
    }

    /**
     * Copies the field into another owner: the list it goes in and its screen, footer screen,
     * hidden-fields screen or conditional. Action, options, links, rules, layouts and params are
     * copied too, so the copy can change without touching this field; the data map is new, but
     * its values are shared. The view and the listener are not copied.
     */
    public FormField deepCopy(List<FormField> fields, Screen screen, Screen screenFooter,
                              Screen screenHiddenFields, Conditional conditional) {
        // A new model with no row id until it is saved; its view and listener stay null.
        FormField copy = new FormField();
        // The list is the caller's; the copy is not added to it here, so the caller adds it.
        copy.fields = fields;
        copy.screen = screen;
        copy.screenFooter = screenFooter;
        copy.screenHiddenFields = screenHiddenFields;
        copy.conditional = conditional;
        // The dialog and the field layout are shared with this field, not copied.
        copy.dialog = this.dialog;
        copy.fieldLayout = this.fieldLayout;
        copy.name = this.name;
        copy.type = this.type;
        copy.osController = this.osController;
        copy.requestKey = this.requestKey;
        copy.title = this.title;
        copy.color = this.color;
        copy.textColor = this.textColor;
        copy.image = this.image;
        copy.text = this.text;
        copy.placeholder = this.placeholder;
        copy.accessibilityLabel = this.accessibilityLabel;
        copy.accessibilityHint = this.accessibilityHint;
        // A new list, so the copy's params can change without changing this field's.
        copy.params = new ArrayList<>(this.params);
        copy.dbPadding = this.dbPadding;
        // A new Padding object, so the copy does not share it with this field.
        copy.padding = new Padding(padding.left, padding.top, padding.right, padding.bottom);
        copy.topMargin = this.topMargin;
        copy.data = new HashMap<>(this.data);
        // The action copy gets the new field as its owner.
        copy.action = this.action == null ? null : this.action.deepCopy(null, copy);
        // Options, links, rules and layouts are rebuilt in order, each owned by the copy.
        for (FieldOption option : this.options) {
            copy.options.add(option.deepCopy(copy));
        }
        for (FieldLink link : this.links) {
            copy.links.add(link.deepCopy(null, copy));
        }
        for (FormRule rule : this.rules) {
            copy.rules.add(rule.deepCopy(copy));
        }
        for (FieldLayout fieldLayout : this.fieldLayouts) {
            copy.fieldLayouts.add(fieldLayout.deepCopy(copy));
        }
        // The layout copy is owned by the new field.
        copy.layout = this.layout == null ? null : this.layout.deepCopy(copy, null);
        return copy;
    }

    /**
     * Options, links, rules and owners are left out of the printed form.
     */
    @Override
    public String toString() {
        return "FormField{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", action=" + action +
                '}';
    }
}
