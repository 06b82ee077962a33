/*
 * Keeps a signed-in member's name fields and secure screens either in the database or only in
 * process memory, and moves them between the two. migrateToMemory copies the current user's name
 * fields here, blanks them in the user row and saves it, then pulls each top-level secure screen
 * out of the screen manager into two maps, all inside one ActiveAndroid transaction.
 * migrateToDbAsync reverses that on a new thread. dataInMemory records which side holds the data,
 * and User's getters read from here while it applies.
 */
package com.gardafen.members.sdk.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.SdkTracker;
import app.thread.ThreadFactory;
import app.ui.SdkUtils;
import app.ui.util.ElementFactory;

public final class DataManager {
    public static DataManager instance;
    public interface CompletionListener {
        void complete();
    }

    /**
     * Creates the shared instance on first call; the method lock stops two threads from each
     * building one.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public String firstName;
    public String lastName;
    public String memberID;
    public String username;

    /**
     * Both maps hold the same screen objects, one keyed by identifier and one by name; a later
     * screen with the same key replaces the earlier entry.
     */
    public final HashMap<String, Screen> secureScreenByIdentifiers;
    public final HashMap<String, Screen> secureScreenByNames;
    public boolean dataInMemory;

    public DataManager() {
        secureScreenByIdentifiers = new HashMap<>();
        secureScreenByNames = new HashMap<>();
        dataInMemory = false;
    }

    /**
     * Runs on a background thread from migrateToDbAsync. The in-memory copies are written to the
     * current user and then nulled, so each value lives in only one place. It holds the manager's
     * lock, so a migrateToMemory meanwhile waits for it to finish.
     */
    private synchronized void migrateToDb() {
        SdkTracker.screenManager.ensureLoaded();

        // With no current user the name fields stay here untouched, while the screens below are
        // still moved back.
        if (SdkTracker.currentUser != null) {
            SdkTracker.currentUser.setFirstName(firstName);
            firstName = null;

            SdkTracker.currentUser.setLastName(this.lastName);
            this.lastName = null;

            SdkTracker.currentUser.setMemberID(memberID);
            memberID = null;

            SdkTracker.currentUser.setUsername(username);
            username = null;

            SdkTracker.currentUser.save();
        }

        final ArrayList<Screen> secureScreens = new ArrayList<>();

        final Iterator<Map.Entry<String, Screen>> secureScreenByIdentifierIterator = secureScreenByIdentifiers.entrySet().iterator();

        while (secureScreenByIdentifierIterator.hasNext()) {
            final Map.Entry<String, Screen> identifierEntry = secureScreenByIdentifierIterator.next();

            final Screen screen = identifierEntry.getValue();

            secureScreenByIdentifierIterator.remove();
            secureScreenByNames.remove(screen.name);
            // Removing through the iterator lets the map shrink while it is walked; the matching
            // name entry is dropped too, and a copy with no parent is queued so all screens are
            // registered in one call.
            secureScreens.add(screen.deepCopy(null));
        }
        SdkTracker.screenManager.registerScreens(secureScreens);
    }

    public void migrateToDbAsync(final CompletionListener listener) {
        if (!dataInMemory || SdkUtils.isStubBuild()) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }

        // The flag is cleared before the thread starts, so a second call made while migration runs
        // takes the early branch and calls its listener at once.
        dataInMemory = false;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                migrateToDb();

                if (listener != null) {
                    listener.complete();
                }
            }
        };
        ThreadFactory.Companion.newThread(runnable, "DataManager migrateToDbAsync").start();
    }

    public synchronized void migrateToMemory() {
        if (dataInMemory) {
            return;
        }

        if (SdkUtils.isStubBuild()) {
            return;
        }

        dataInMemory = true;

        SdkTracker.screenManager.ensureLoaded();

        // The user save and the screen removals share one transaction; endTransaction in finally
        // rolls the database work back if anything throws before setTransactionSuccessful.
        ActiveAndroid.beginTransaction();

        try {
            saveUserToMemory(SdkTracker.currentUser);

            for (Screen screen : SdkTracker.screenManager.getSecureScreens()) {
                saveScreenToMemory(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    public void saveScreenToMemory(Screen screenToHold) {
        if (screenToHold == null) {
            return;
        }

        // Child screens are skipped; only screens without a parentScreen are held.
        if (screenToHold.parentScreen != null) {
            return;
        }
        SdkTracker.screenManager.removeScreen(screenToHold);

        Screen screenCopy = screenToHold;
        // Volatile screens are stored as a parentless deep copy; others are stored as the same
        // object just removed from the screen manager.
        boolean isVolatile = ElementFactory.isVolatile(screenToHold);
        if (isVolatile) {
            screenCopy = screenToHold.deepCopy(null);
        }

        secureScreenByIdentifiers.put(screenToHold.identifier, screenCopy);
        secureScreenByNames.put(screenToHold.name, screenCopy);
    }

    public void saveUserToMemory(User userToHold) {
        if (userToHold == null) {
            return;
        }
        // The Direct getters read the column values, not whatever this manager already holds.
        firstName = userToHold.getFirstNameDirect();
        userToHold.setFirstName(null);

        lastName = userToHold.getLastNameDirect();
        userToHold.setLastName(null);

        memberID = userToHold.getMemberIDDirect();
        userToHold.setMemberID(null);

        username = userToHold.getUsernameDirect();
        userToHold.setUsername(null);

        userToHold.save();
    }
}
