/*
 * Notified with the roster entry that changed.
 */
package app.chat;

import app.network.RosterEntry;

public interface RosterChangeListener {
    void onRosterChanged(RosterEntry rosterEntry);
}
