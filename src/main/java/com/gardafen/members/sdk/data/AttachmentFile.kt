/*
 * Holds one file attachment read from JSON: its name, its base64 body and the source object. The
 * companion's fromJson needs both the filename and base64_content keys.
 */
package com.gardafen.members.sdk.data

import json.JsonDeserializer as JsonMapper
import org.json.JSONObject

class AttachmentFile(
    val filename: String,
    val base64Content: String,
    val rawData: JSONObject
) {
    /**
     * This is the text after the last dot, so report.tar.gz gives gz and a name without a dot
     * gives an empty string.
     */
    val extension: String = filename.substringAfterLast(".", "")

    companion object JsonDeserializer : JsonMapper<AttachmentFile> {
        private const val KEY_BASE64_CONTENT = "base64_content"
        private const val KEY_FILENAME = "filename"

        @JvmStatic
        override fun fromJson(rawData: JSONObject): AttachmentFile {
            return AttachmentFile(
                filename = rawData.getString(KEY_FILENAME),
                base64Content = rawData.getString(KEY_BASE64_CONTENT),
                rawData = rawData
            )
        }
    }
}
