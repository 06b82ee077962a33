/*
 * Gives each deserializer hand-built Gson elements directly, passing null for both the type and
 * the context, and compares the enum or query that comes back. Environment and event type are read
 * from a bare string. Channel and platform are read from an object's "name" property. The tags
 * query is built from arrays in an object and is null for any other element.
 */
package com.quickblox.messages.deserializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEventType;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBPlatform;
import com.quickblox.messages.model.QBTagsQuery;

import org.junit.Test;

/** The push model deserializers: exact caption matches, their fallbacks and the shapes they accept. */
public class DeserializersTest {

    /**
     * Builds {"name": name}, the object shape that the channel and platform deserializers read.
     */
    private static JsonObject named(String name) {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        return object;
    }

    @Test
    public void environmentMatchesItsCaptionAndFallsBackToDevelopment() {
        EnvironmentDeserializer deserializer = new EnvironmentDeserializer();
        // An unknown caption such as "staging" gives DEVELOPMENT.
        assertEquals(QBEnvironment.PRODUCTION, deserializer.deserialize(new JsonPrimitive("production"), null, null));
        assertEquals(QBEnvironment.DEVELOPMENT, deserializer.deserialize(new JsonPrimitive("staging"), null, null));
    }

    @Test
    public void eventTypeMatchIsCaseSensitive() {
        EventTypeDeserializer deserializer = new EventTypeDeserializer();
        // Only the exact lower-case "fixed_date" gives FIXED_DATE. "Fixed_Date" does not match and
        // yields ONE_SHOT.
        assertEquals(QBEventType.FIXED_DATE, deserializer.deserialize(new JsonPrimitive("fixed_date"), null, null));
        assertEquals(QBEventType.ONE_SHOT, deserializer.deserialize(new JsonPrimitive("Fixed_Date"), null, null));
    }

    @Test
    public void channelAndPlatformAreReadFromTheNameField() {
        assertEquals(QBNotificationChannel.EMAIL,
                new NotificationChannelDeserializer().deserialize(named("email"), null, null));
        // An unknown channel name, "fax", gives PULL, and an unknown platform name, "windows",
        // gives ANDROID.
        assertEquals(QBNotificationChannel.PULL,
                new NotificationChannelDeserializer().deserialize(named("fax"), null, null));
        assertEquals(QBPlatform.IOS, new PlatformDeserializer().deserialize(named("ios"), null, null));
        assertEquals(QBPlatform.ANDROID, new PlatformDeserializer().deserialize(named("windows"), null, null));
    }

    @Test(expected = IllegalStateException.class)
    public void aBarePlatformStringIsRejected() {
        // A bare string where an object with a name is expected is refused with
        // IllegalStateException.
        new PlatformDeserializer().deserialize(new JsonPrimitive("ios"), null, null);
    }

    @Test
    public void tagsQueryIsBuiltOnlyFromAnObject() {
        // any has two entries and exclude has one. all is absent from the JSON and stays null.
        QBTagsQuery query = new TagsQueryDeserializer().deserialize(
                JsonParser.parseString("{\"any\":[\"a\",\"b\"],\"exclude\":[\"c\"]}"), null, null);
        assertEquals(2, query.getAny().size());
        assertEquals("c", query.getExclude().get(0));
        assertNull(query.getAll());
        // A JSON null or a plain string gives no query at all.
        assertNull(new TagsQueryDeserializer().deserialize(JsonNull.INSTANCE, null, null));
        assertNull(new TagsQueryDeserializer().deserialize(new JsonPrimitive("any"), null, null));
    }
}
