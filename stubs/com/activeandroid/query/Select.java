// Stand-in for ActiveAndroid (com.activeandroid.query.Select), which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query of whole rows: {@code new Select().from(Type.class).where(...).execute()}.
 */
public final class Select {
    /**
     * Only whole rows; ActiveAndroid's Select also takes column names.
     */
    public Select() {
    }

    /** Selects from the table of the given model class. */
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
