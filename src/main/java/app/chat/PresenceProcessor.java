/*
 * Handles a presence update for a given roster entry.
 */
package app.chat;

import com.quickblox.chat.model.QBPresence;

import app.network.RosterEntry;

public interface PresenceProcessor {
    void processPresence(RosterEntry rosterEntry, QBPresence presence);
}
