/*
 * Roster callbacks: collections of integer ids added, deleted or updated at once, plus single
 * presence changes.
 */
package app.chat;

import com.quickblox.chat.model.QBPresence;

import java.util.Collection;

public interface RosterListener {
    void entriesAdded(Collection<Integer> collection);

    void entriesDeleted(Collection<Integer> collection);

    void entriesUpdated(Collection<Integer> collection);

    void onPresenceChanged(QBPresence qBPresence);
}
