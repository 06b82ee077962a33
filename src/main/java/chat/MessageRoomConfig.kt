/*
 * Parses a message room's JSON settings into an immutable config that says what the user may do in
 * the room. The companion serves as the deserializer, so callers use MessageRoomConfig.fromJson.
 * Missing keys never throw: each flag falls back to a default instead.
 */
package chat

import json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject

data class MessageRoomConfig(
        val isWritingAllowed: Boolean,
        val isPhotoLibraryAllowed: Boolean,
        val isCameraAllowed: Boolean,
        val isInputHidden: Boolean,
        val allowedFileTypes: List<String>?
) {
    companion object Factory : JsonDeserializer<MessageRoomConfig> {
        private const val ALLOW_WRITING_KEY = "allow_writing"
        private const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        private const val ALLOW_CAMERA_KEY = "allow_camera"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"
        private const val ALLOW_FILE_TYPES_KEY = "allow_file_types"

        const val CONFIGURATION_KEY = "configuration"

        override fun fromJson(rawData: JSONObject): MessageRoomConfig {
            // Only the exact integer 1 means true. A missing allow_writing key defaults to
            // allowed, but a value of 0 or 2 gives false.
            val isWritingAllowed: Boolean = rawData.optInt(ALLOW_WRITING_KEY, 1) == 1
            val isPhotoLibraryAllowed: Boolean = rawData.optInt(ALLOW_PHOTO_LIBRARY_KEY, 1) == 1
            val isCameraAllowed: Boolean = rawData.optInt(ALLOW_CAMERA_KEY, 1) == 1
            // Unlike the allow flags, this one defaults to visible input (0) when the key is
            // absent.
            val isInputHidden: Boolean = rawData.optInt(IS_INPUT_HIDDEN_KEY, 0) == 1
            val allowedFileTypes: JSONArray? = rawData.optJSONArray(ALLOW_FILE_TYPES_KEY)
            // The list stays null when the key is missing or not an array, which differs from an
            // empty array. Non-string elements are kept as their toString form, and only entries
            // whose opt result is null are dropped.
            val allowedFilesTypesList: MutableList<String>? = if (allowedFileTypes != null) {
                (0 until allowedFileTypes.length()).mapNotNullTo(mutableListOf()) { i ->
                    (allowedFileTypes.opt(i) as? String) ?: allowedFileTypes.opt(i)?.toString()
                }
            } else {
                null
            }
            return MessageRoomConfig(
                    isWritingAllowed,
                    isPhotoLibraryAllowed,
                    isCameraAllowed,
                    isInputHidden,
                    allowedFilesTypesList
            )
        }
    }
}
