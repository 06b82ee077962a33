// Stand-in for QuickBlox's push-notification model (com.quickblox.messages.model.QBPlatform): the device platform of a push subscription.
package com.quickblox.messages.model;

/**
 * The platform of a subscribed device. Each value carries the caption the push service writes in JSON.
 */
public enum QBPlatform {
    ANDROID("android"),
    IOS("ios");

    private final String caption;

    QBPlatform(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
