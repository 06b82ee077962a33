package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields of a screen that are shown only while the field fieldName holds value: they go in after
 * the field insertAfter.
 */
@Table(name = "conditionals")
public final class Conditional extends Model {
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "fieldName")
    public String fieldName;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    @Column(name = "insertAfter")
    public String insertAfter;

    /**
     * Not a column, so it lives only in memory; dbFields reads the stored rows.
     */
    public List<FormField> fields = new ArrayList<>();

    public Conditional() {
        // required empty constructor for ORM
    }

    /** Copies the conditional, with copies of its fields, onto another screen. */
    public Conditional deepCopy(Screen parentScreen) {
        Conditional copy = new Conditional();
        // The copy is a new model with no row id until it is saved.
        copy.screen = parentScreen;
        copy.fieldName = fieldName;
        copy.type = type;
        copy.value = value;
        copy.insertAfter = insertAfter;
        for (FormField field : fields) {
            // Each field copy is owned by the new conditional and holds the copy's list as its
            // siblings; it gets no screen owner.
            copy.fields.add(field.deepCopy(copy.fields, parentScreen, null, null, copy));
        }
        return copy;
    }

    /** The stored fields of this conditional. */
    public List<FormField> dbFields() {
        // Looks up rows by their "conditional" column; it does not fill the in-memory fields list.
        return getMany(FormField.class, "conditional");
    }
}
