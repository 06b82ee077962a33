// Stand-in for QuickBlox's presence model (com.quickblox.chat.model.QBPresence): who is online in a chat.
package com.quickblox.chat.model;

/**
 * The presence of one chat user: the user's id, online or offline, and an optional status text.
 */
public class QBPresence {

    /** Whether the user is reachable. */
    public enum Type {
        online, offline
    }

    private final Integer userId;
    private final Type type;
    private final String status;

    public QBPresence(Integer userId, Type type, String status) {
        this.userId = userId;
        this.type = type;
        this.status = status;
    }

    public Integer getUserId() {
        return userId;
    }

    public Type getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "QBPresence{userId=" + userId + ", type=" + type + ", status=" + status + "}";
    }
}
