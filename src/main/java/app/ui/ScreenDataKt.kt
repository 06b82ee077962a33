package app.ui

import com.gardafen.members.sdk.data.Screen

/**
 * The value under [key] in the "data" object that the server sent with [screen]; null when it is
 * missing or JSON null.
 */
fun getScreenDataValue(screen: Screen?, key: String): Any? = SdkUtils.getScreenDataValue(screen, key)

/**
 * The value under [key] in the "data" object that the server sent with this screen, as a [T];
 * null when it is missing, JSON null or of another type.
 */
@JvmName("getScreenDataValueAs")
inline fun <reified T> Screen?.getScreenDataValue(key: String): T? = SdkUtils.getScreenDataValue(this, key) as? T
