// Stand-in for QuickBlox's push-notification model (com.quickblox.messages.model.QBEventType): how often a push event is sent.
package com.quickblox.messages.model;

/**
 * When a push event is sent: once, on a fixed date, or periodically. Each value carries the caption the push service writes in JSON.
 */
public enum QBEventType {
    ONE_SHOT("one_shot"),
    FIXED_DATE("fixed_date"),
    PERIOD_DATE("period_date");

    private final String caption;

    QBEventType(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
