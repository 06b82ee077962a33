/*
 * Gson adapter that maps a JSON string to the QBEventType whose caption is exactly equal to it. A
 * string that matches no caption, case included, gives ONE_SHOT, and a non-primitive element makes
 * getAsString throw.
 */
package com.quickblox.messages.deserializers;

import com.quickblox.messages.model.QBEventType;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class EventTypeDeserializer implements JsonDeserializer {
    @Override
    public QBEventType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBEventType enums[] = QBEventType.values();

        String incomingMessage = json.getAsString();
        QBEventType eventType = QBEventType.ONE_SHOT;

        for (QBEventType type : enums) {
            if (type.getCaption().equals(incomingMessage)) {
                eventType = type;
                break;
            }
        }
        return eventType;
    }
}
