// Stand-in for the OpenTok Android SDK's Connection (com.opentok.android): one party's connection to a session.
package com.opentok.android;

import java.util.UUID;

/**
 * One party's connection to a session: its id and the data string it joined with.
 */
public class Connection {
    private final String connectionId;
    private final String data;

    Connection(String data) {
        // Ids here are random UUIDs, while the service assigns the real ones.
        this.connectionId = UUID.randomUUID().toString();
        this.data = data;
    }

    /** The id of this connection, unique within the session. */
    public String getConnectionId() {
        return connectionId;
    }

    /** The data that the party attached when it connected (JSON text in this project), or null. */
    public String getData() {
        return data;
    }
}
