// Stand-in for QuickBlox's push-notification model (com.quickblox.messages.model.QBEnvironment): the environment a push subscription belongs to.
package com.quickblox.messages.model;

/**
 * The environment of a push subscription: development or production builds. Each value carries the caption the push service writes in JSON.
 */
public enum QBEnvironment {
    DEVELOPMENT("development"),
    PRODUCTION("production");

    private final String caption;

    QBEnvironment(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
