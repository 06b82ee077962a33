package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * One layout of a container field: the fields it shows, for screens at least minWidth wide.
 */
@Table(name = "field_layouts")
public final class FieldLayout extends Model {
    @Column(name = "field")
    public FormField field;

    @Column(name = "layoutId")
    public String layoutId;

    /**
     * The layout applies only on screens at least this wide; an int column, so it is 0 when unset.
     */
    @Column(name = "minWidth")
    public int minWidth;

    public List<FormField> containerFields = new ArrayList<>();

    public FieldLayout() {
        // required empty constructor for ORM
    }

    /** Copies the layout, with copies of its container fields, onto another field. */
    public FieldLayout deepCopy(FormField parentField) {
        FieldLayout copy = new FieldLayout();
        // The copy belongs to the new field; it has no row id until saved.
        copy.field = parentField;
        copy.layoutId = layoutId;
        copy.minWidth = minWidth;
        for (FormField containerField : containerFields) {
            // Container fields get no screen, footer or conditional owner; the next line ties them
            // to the new layout.
            FormField fieldCopy = containerField.deepCopy(copy.containerFields, null, null, null, null);
            fieldCopy.fieldLayout = copy;
            copy.containerFields.add(fieldCopy);
        }
        return copy;
    }

    /** The stored container fields of this layout. */
    public List<FormField> dbContainerFields() {
        // Looks up rows by their "fieldLayout" column; containerFields is only the in-memory list.
        return getMany(FormField.class, "fieldLayout");
    }
}
