/*
 * Gson adapter that accepts only JSON objects, turning each back into text and parsing it as a
 * QBTagsQuery with a new Gson, which carries no custom adapters. Arrays and primitives give null.
 */
package com.quickblox.messages.deserializers;

import com.google.gson.Gson;
import com.quickblox.messages.model.QBTagsQuery;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import parsing.JsonUtils;

public class TagsQueryDeserializer implements JsonDeserializer {
    @Override
    public QBTagsQuery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBTagsQuery result = null;

        if (json.isJsonObject()) {
            result = JsonUtils.fromJson(new Gson(), json.toString(), QBTagsQuery.class);
        }

        return result;
    }
}
