// Stand-in for QuickBlox's push subscription service (com.quickblox.messages.services.SubscribeService): subscribes this device to push notifications.
package com.quickblox.messages.services;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the push subscriptions of the devices in memory: each subscribed device (by its Android id)
 * holds a subscription token.
 */
public class SubscribeService {

    /**
     * Held only in memory, unlike the real service, which registers the device with the push
     * server.
     */
    private static final Map<String, String> subscriptions = new ConcurrentHashMap<>();

    /**
     * Subscribes this device. An existing subscription is kept unless renew is set, which gives the
     * device a new token.
     */
    public static void subscribe(Context context, boolean renew) {
        String device = deviceId(context);
        if (renew) {
            subscriptions.put(device, UUID.randomUUID().toString());
        } else {
            subscriptions.putIfAbsent(device, UUID.randomUUID().toString());
        }
    }

    /** Removes this device's subscription, if it has one. */
    public static void unsubscribe(Context context) {
        subscriptions.remove(deviceId(context));
    }

    /** Whether this device is subscribed. */
    public static boolean isSubscribed(Context context) {
        return subscriptions.containsKey(deviceId(context));
    }

    private static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? context.getPackageName() : id;
    }
}
