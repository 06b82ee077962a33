package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A named part of a screen layout ("main" …) and the names of its fields, in order.
 */
@Table(name = "sections")
public final class Section extends Model {
    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    @Column(name = "name")
    public String name;

    /**
     * Field names in display order; dbFields holds their stored form.
     */
    public List<String> fields = new ArrayList<>();

    @Column(name = "fields")
    public String dbFields = "";

    public Section() {
        // required empty constructor for ORM
    }

    /** Copies the section onto another layout. */
    public Section deepCopy(ScreenLayout parentLayout) {
        Section copy = new Section();
        copy.screenLayout = parentLayout;
        copy.name = name;
        // A new list, so the copy's order can change without changing this section's.
        copy.fields = new ArrayList<>(fields);
        // The stored form is copied as it is, so it matches the list copied above.
        copy.dbFields = dbFields;
        return copy;
    }
}
