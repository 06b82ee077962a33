/*
 * Gson adapter that expects an object and reads its "name" member, returning the
 * QBNotificationChannel whose caption equals that text. No match gives PULL. A missing "name"
 * gives a null element and a NullPointerException, and input that is not an object makes
 * getAsJsonObject throw.
 */
package com.quickblox.messages.deserializers;

import com.quickblox.messages.model.QBNotificationChannel;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class NotificationChannelDeserializer implements JsonDeserializer {
    @Override
    public QBNotificationChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBNotificationChannel enums[] = QBNotificationChannel.values();

        String incomingMessage = json.getAsJsonObject().get("name").getAsString();
        QBNotificationChannel eventType = QBNotificationChannel.PULL;

        for (QBNotificationChannel channel : enums) {
            if (channel.getCaption().equals(incomingMessage)) {
                eventType = channel;
                break;
            }
        }
        return eventType;
    }
}
