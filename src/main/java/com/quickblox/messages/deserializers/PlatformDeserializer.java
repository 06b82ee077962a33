/*
 * Gson adapter that reads the "name" member of a JSON object and returns the QBPlatform whose
 * caption equals it exactly. Unmatched names give ANDROID, and input that lacks that member or is
 * not an object throws.
 */
package com.quickblox.messages.deserializers;

import com.quickblox.messages.model.QBPlatform;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class PlatformDeserializer implements JsonDeserializer {
    @Override
    public QBPlatform deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBPlatform enums[] = QBPlatform.values();

        String incomingMessage = json.getAsJsonObject().get("name").getAsString();
        QBPlatform eventType = QBPlatform.ANDROID;

        for (QBPlatform platform : enums) {
            if (platform.getCaption().equals(incomingMessage)) {
                eventType = platform;
                break;
            }
        }
        return eventType;
    }
}
