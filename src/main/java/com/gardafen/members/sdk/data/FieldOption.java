package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a field: a bare string in the field's "options" gives only the text, an object
 * gives the rest.
 */
@Table(name = "field_options")
public final class FieldOption extends Model {
    /**
     * The field that offers the choice; a copy points at the new field.
     */
    @Column(name = "field")
    public FormField field;

    /** What the choice shows. */
    @Column(name = "text")
    public String text;

    /** What is sent when the choice is picked. */
    @Column(name = "value")
    public String value;

    @Column(name = "description")
    public String description;

    @Column(name = "name")
    public String name;

    /** Picked when the field is shown. */
    @Column(name = "selected")
    public boolean selected;

    /** Points the choice adds to a scored questionnaire (see FormRule). */
    @Column(name = "score")
    public int score;

    @Column(name = "accessibilityLabel")
    public String accessibilityLabel;

    /** What picking the choice does; null when it does nothing of its own. */
    @Column(name = "action")
    public Action action;

    /**
     * Not a column, so it lives only in memory.
     */
    public List<FieldLink> links = new ArrayList<>();

    /** The view that shows the choice (a checkbox or radio button), once it is built. */
    public View view;

    /**
     * The ORM builds rows through this; the view is never stored.
     */
    public FieldOption() {
        // required empty constructor for ORM
    }

    /**
     * Copies the option onto the given field; its action and links are copied too.
     */
    public FieldOption deepCopy(FormField parentField) {
        // The view is not copied, so the copy has none until it is built again.
        FieldOption copy = new FieldOption();
        copy.field = parentField;
        copy.text = text;
        copy.value = value;
        copy.description = description;
        copy.name = name;
        // selected and score carry over, so a copied form starts with the same picks and scoring.
        copy.selected = selected;
        copy.score = score;
        copy.accessibilityLabel = accessibilityLabel;
        // The action of the copy is given the parent field as its owner, not the option.
        copy.action = action == null ? null : action.deepCopy(null, parentField);
        for (FieldLink link : links) {
            // Each link copy is owned by the new option, with no field owner.
            copy.links.add(link.deepCopy(copy, null));
        }
        return copy;
    }
}
