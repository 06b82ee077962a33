/*
 * Gson adapter that reads an environment from a JSON string and returns the first QBEnvironment
 * whose caption matches it exactly. Unknown or differently cased text yields DEVELOPMENT, and an
 * object or array makes getAsString throw.
 */
package com.quickblox.messages.deserializers;

import com.quickblox.messages.model.QBEnvironment;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class EnvironmentDeserializer implements JsonDeserializer {
    @Override
    public QBEnvironment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBEnvironment enums[] = QBEnvironment.values();

        String incomingMessage = json.getAsString();
        QBEnvironment eventType = QBEnvironment.DEVELOPMENT;

        for (QBEnvironment environment : enums) {
            if (environment.getCaption().equals(incomingMessage)) {
                eventType = environment;
                break;
            }
        }
        return eventType;
    }
}
