// Stand-in for ActiveAndroid (com.activeandroid.ActiveAndroid), which no registry here serves.
package com.activeandroid;

import android.content.Context;

/**
 * Entry point of the ORM: opens the database and runs transactions on it.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Opens the app's database; must run once (at the app's start) before any model is used.
     * A second call opens it afresh and forgets the models loaded before.
     */
    public static void initialize(Context context) {
        // A repeat call reopens the database here; ActiveAndroid ignores it.
        Cache.initialize(context);
    }

    /** Starts a transaction on the calling thread; end it with {@link #endTransaction()}. */
    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    /** Marks the current transaction as successful, so that endTransaction commits it. */
    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    /** Ends the current transaction: commits it if it was marked successful, rolls it back if not. */
    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
