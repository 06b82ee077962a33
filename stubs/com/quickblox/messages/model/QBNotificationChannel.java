// Stand-in for QuickBlox's push-notification model (com.quickblox.messages.model.QBNotificationChannel): the channel a push notification travels on.
package com.quickblox.messages.model;

/**
 * The channel a notification is delivered on. Each value carries the caption the push service writes in JSON.
 */
public enum QBNotificationChannel {
    EMAIL("email"),
    PULL("pull"),
    GCM("gcm"),
    APNS("apns");

    private final String caption;

    QBNotificationChannel(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
