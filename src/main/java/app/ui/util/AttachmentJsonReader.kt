package app.ui.util

import android.widget.ImageView
import app.res.DrawableIds
import app.ui.SdkUtils
import chat.AttachmentData
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Reads the attachments that come with a message field, and formats what the message views show
 * of them.
 */
object AttachmentJsonReader {

    /** The key, in a field's data, of its attachments. */
    private const val ATTACHMENTS_KEY = "attachments"

    /** The key, in a field's data, of a single attachment. */
    private const val SINGLE_ATTACHMENT_KEY = "attachment"

    /** The file types shown with the audio icon. */
    private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "wav", "aac")

    /** The units of a file size, each 1024 times the one before. */
    private val SIZE_UNITS = arrayOf("B", "KB", "MB", "GB")

    /**
     * The attachments of the field: its "attachments" array, or its single "attachment" object as
     * an array of one; null when it has neither.
     */
    @JvmStatic
    fun readArray(field: FormField): JSONArray? {
        (SdkUtils.getFieldDataValue(field, ATTACHMENTS_KEY) as? JSONArray)?.let { return it }
        return (SdkUtils.getFieldDataValue(field, SINGLE_ATTACHMENT_KEY) as? JSONObject)?.let { JSONArray().put(it) }
    }

    /**
     * A file size for people: bytes below 1 KB as they are ("512 B"), larger sizes in the largest
     * unit that keeps the number at 1 or more, with one decimal ("1.5 MB").
     */
    @JvmStatic
    fun formatFileSize(bytes: Int): String {
        if (bytes < 1024) return "$bytes ${SIZE_UNITS[0]}"
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < SIZE_UNITS.size - 1) {
            size /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit])
    }

    /**
     * The colour to draw, or null when it is fully transparent: a colour that shows nothing counts
     * as no colour, so the caller's own fallback is used.
     */
    @JvmStatic
    fun resolveColor(color: Int): Int? = color.takeIf { (it ushr 24) != 0 }

    /**
     * Shows on [view] the icon of the attachment's file type: PDF, Word (doc, docx), Excel (xls,
     * xlsx, csv), audio, or a plain file for any other type.
     */
    @JvmStatic
    fun setAttachmentIcon(view: ImageView, attachment: AttachmentData) {
        val icon = when (attachment.attachmentExtension?.lowercase(Locale.US)) {
            "pdf" -> DrawableIds.ic_pdf
            "doc", "docx" -> DrawableIds.ic_word
            "xls", "xlsx", "csv" -> DrawableIds.ic_excel
            in AUDIO_EXTENSIONS -> DrawableIds.ic_audio
            else -> DrawableIds.ic_file
        }
        view.setImageResource(icon)
    }
}
