package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of a screen's fields on screens at least minWidth wide, by section.
 */
@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "layoutId")
    public String layoutId;

    /**
     * The layout applies only on screens at least this wide; 0 when unset.
     */
    @Column(name = "minWidth")
    public int minWidth;

    /**
     * Not a column, so it lives only in memory; dbSections reads the stored rows.
     */
    public List<Section> sections = new ArrayList<>();

    public ScreenLayout() {
        // required empty constructor for ORM
    }

    /** Copies the layout, with copies of its sections, onto another screen. */
    public ScreenLayout deepCopy(Screen parentScreen) {
        ScreenLayout copy = new ScreenLayout();
        copy.screen = parentScreen;
        copy.layoutId = layoutId;
        copy.minWidth = minWidth;
        for (Section section : sections) {
            // Each section copy is owned by the new layout.
            copy.sections.add(section.deepCopy(copy));
        }
        return copy;
    }

    /** The stored sections of this layout. */
    public List<Section> dbSections() {
        // Looks up rows by their "screenLayout" column; it does not fill sections.
        return getMany(Section.class, "screenLayout");
    }
}
