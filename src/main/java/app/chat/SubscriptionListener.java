/*
 * Reports a subscription together with a boolean value.
 */
package app.chat;

import app.network.Subscription;

public interface SubscriptionListener {
    void onSubscriptionChanged(Subscription subscription, boolean value);
}
