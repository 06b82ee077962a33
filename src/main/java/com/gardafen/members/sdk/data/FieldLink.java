package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A link inside the text of a field or of an option: the part of the text that is the link and
 * where it goes.
 */
@Table(name = "field_links")
public final class FieldLink extends Model {
    /** The option whose text holds the link; null for a field's link. */
    @Column(name = "fieldOption")
    public FieldOption fieldOption;

    /** The field whose text holds the link; null for an option's link. */
    @Column(name = "field")
    public FormField field;

    /** Where the link sits in the text, as the server gives it. */
    @Column(name = "range")
    public String range;

    /** The linked words. */
    @Column(name = "string")
    public String string;

    /** A web address, or an action the app runs itself. */
    @Column(name = "url")
    public String url;

    /**
     * The ORM builds rows through this; the owners stay null until a row is loaded.
     */
    public FieldLink() {
        // required empty constructor for ORM
    }

    /** Copies the link onto another option or field. */
    public FieldLink deepCopy(FieldOption parentOption, FormField parentField) {
        // A new model with no row id until it is saved.
        FieldLink copy = new FieldLink();
        // Callers pass one owner: an option copy passes itself as parentOption, and a field copy
        // passes itself as parentField.
        copy.fieldOption = parentOption;
        copy.field = parentField;
        copy.range = range;
        copy.string = string;
        copy.url = url;
        return copy;
    }

    @Override
    public String toString() {
        // Only the range, the words and the url are printed; the owners are left out.
        return "FieldLink{" +
                "range='" + range + '\'' +
                ", string='" + string + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
