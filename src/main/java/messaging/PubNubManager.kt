/*
 * Keeps one process-wide PubNub client and the settings it was built from, and swaps the client
 * whenever different settings arrive. configure builds the configuration, creates the client and
 * subscribes it to the settings' channel. If another client already exists, configure first
 * unsubscribes it and destroys it. Listeners attach only to whichever client exists at the time of
 * the call. Until configure succeeds, adding or removing a listener does nothing. After a settings
 * change, listeners must be added again. Separate helpers read the decrypt action and credentials
 * from screen data, passing each JSON object through the registered deserializer first when one
 * exists.
 */
package messaging

import app.pubnub.PubNubSettings
import app.ui.ScreenParser
import app.ui.getScreenDataValue
import app.ui.logError
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNReconnectionPolicy
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import org.json.JSONObject

object PubNubManager {
    /**
     * Assigned together with pubNub in configure; null means configure has never completed.
     */
    private var settings: PubNubSettings? = null
    private var pubNub: PubNub? = null

    private fun createConfiguration(
        pubnubSettings: PubNubSettings
    ): PNConfiguration {
        val config = PNConfiguration(pubnubSettings.channel)
        config.authKey = pubnubSettings.authKey
        config.subscribeKey = pubnubSettings.subscriberKey
        config.reconnectionPolicy = PNReconnectionPolicy.LINEAR
        // Only a custom origin changes the host. It also sets isSecure to false, so without an
        // origin the SDK's default host and security setting stay in place.
        pubnubSettings.origin?.let {
            config.origin = it
            config.isSecure = false
        }

        return config
    }

    private fun createClient(
        pubnubSettings: PubNubSettings
    ): PubNub {
        val config = createConfiguration(pubnubSettings)
        val client = PubNub(config)
        // The client subscribes immediately, before any listener can be attached, so a listener
        // added later only sees messages delivered after it is registered.
        client.subscribeIfNeeded(pubnubSettings.channel)
        return client
    }

    /**
     * Whether the PubNub library is on the classpath.
     */
    private fun isAccessible(): Boolean =
        runCatching { Class.forName("com.pubnub.api.PubNub") }.isSuccess

    @JvmStatic
    fun configure(pubnubSettings: PubNubSettings) {
        // An early return here leaves pubNub null, so addListener and removeListener quietly do
        // nothing.
        if (!isAccessible()) {
            logError(this, "PubNub library is NOT in the classpath")
            return
        }

        // Settings equal by == keep the existing client and subscription, so repeated calls with
        // equal settings cost nothing.
        if (settings == pubnubSettings) {
            // already configured
            return
        }

        // The old client is unsubscribed and destroyed before it is replaced. Listeners registered
        // on it do not move to the new client.
        if (settings != null) {
            // unsubscribe from the old pubnub channel
            pubNub?.unsubscribeIfNeeded(settings!!.channel)
            pubNub?.destroy()
        }

        settings = pubnubSettings
        pubNub = createClient(pubnubSettings)
    }

    /**
     * Reads the action JSON from screen data and parses it into an [Action].
     * Tries "websocket_data" first (with nested "fetch_data_action"), then falls back to
     * the legacy action key.
     */
    @JvmStatic
    fun getDecryptAction(screen: Screen, legacyActionKey: String): Action? {
        // Example: if websocket_data exists but lacks fetch_data_action, optJSONObject yields null
        // and the legacy key is tried. If neither key holds a JSONObject, the result is null.
        val websocketData = getScreenDataValue(screen, "websocket_data") as? JSONObject
        // Each candidate object is passed through tryDeserialize, and the raw object is used
        // whenever that returns null.
        val actionJson = websocketData?.let { it.tryDeserialize() ?: it }
            ?.optJSONObject("fetch_data_action")
            ?: (getScreenDataValue(screen, legacyActionKey) as? JSONObject)
                ?.let { it.tryDeserialize() ?: it }

        return actionJson?.let { ScreenParser.parseStandaloneAction(it) }
    }

    /**
     * Reads the websocket credentials from screen data and converts them into
     * [PubNubSettings], or returns null if no credentials are present.
     */
    @JvmStatic
    fun getPubNubSettings(screen: Screen): PubNubSettings? {
        // A missing websocket_auth entry, or one that is not a JSONObject, makes the method return
        // null.
        val websocketAuth = getScreenDataValue(screen, "websocket_auth") as? JSONObject
        val authJson = websocketAuth?.let { it.tryDeserialize() ?: it }
        return authJson?.let { PubNubSettings.Factory.fromJson(it) }
    }

    /**
     * Tries to deserialize the JSONObject using the [JsonDeserializerRegistry].
     * Returns null if no deserializer is found or deserialization fails.
     */
    @Suppress("UNCHECKED_CAST")
    private fun JSONObject.tryDeserialize(): JSONObject? {
        // runCatching turns a missing registry entry into a logged error and a null deserializer
        // instead of an exception escaping to the caller.
        val deserializer = runCatching {
            JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class]
                ?: throw IllegalStateException(
                    "No [${JsonDeserializer::class.simpleName}] found for class " +
                        "${JSONObject::class}. It should be added manually to " +
                        "${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { exception ->
            logError(JsonDeserializerRegistry, exception.message)
        }.getOrNull()

        // With no deserializer, or when fromJsonOrNull gives null, this returns null and callers
        // fall back to the original object.
        return deserializer?.fromJsonOrNull(this) as JSONObject?
    }

    @JvmStatic
    fun addListener(basePubNubListener: BasePubNubListener) {
        // Has no effect before configure succeeds, because pubNub is still null.
        pubNub?.addListener(basePubNubListener)
    }

    @JvmStatic
    fun removeListener(basePubNubListener: BasePubNubListener) {
        pubNub?.removeListener(basePubNubListener)
    }

    private fun PubNub.subscribeIfNeeded(channel: String) {
        // Checking subscribedChannels first makes repeated subscribe requests for the same channel
        // no-ops.
        if (subscribedChannels.contains(channel)) return

        subscribe()
            .channels(listOf(channel))
            .execute()
    }

    private fun PubNub.unsubscribeIfNeeded(channel: String) {
        // An unsubscribe request is sent only for a channel the client currently lists as
        // subscribed.
        if (!subscribedChannels.contains(channel)) return

        unsubscribe()
            .channels(listOf(channel))
            .execute()
    }
}
