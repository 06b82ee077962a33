/*
 * Extension helpers for FormField. Some walk the tree of nested fields through fieldLayouts and
 * containerFields, some read options from params and values from the field's data JSON, and others
 * pick a label or check its links. The tree walks visit each field before its children.
 * FormFieldUtils exposes a subset of these as static methods that take the field as an argument.
 */
package app.ui

import android.view.View
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * hasMessagingOption is true when params holds any of these values.
 */
private val messagingFieldOptions = arrayOf(
    "JalriRaOptionMessagingAutoResponse",
    "JalriRaOptionMessagingActionList",
    "JalriRaOptionMessagingSystem"
)

/**
 * Works depth first and puts each field before its children: A holding B, which holds C, gives [A,
 * B, C]. Null layouts and null container lists are skipped.
 */
fun FormField.collectFields(): List<FormField> {
    val fields = mutableListOf(this)
    fieldLayouts?.forEach { fieldLayout ->
        fieldLayout.containerFields?.forEach { formField ->
            fields.addAll(formField.collectFields())
        }
    }
    return fields
}

/**
 * Keeps the order of the top-level fields, with each one followed by its whole subtree.
 */
fun List<FormField>.flattenFields(): List<FormField> {
    return flatMap { it.collectFields() }
}

/**
 * Walks the same tree as collectFields; a field whose view is null adds nothing.
 */
fun FormField.collectViews(): List<View> {
    val views = mutableListOf<View>()
    view?.let { views.add(it) }

    fieldLayouts?.forEach { layout ->
        layout.containerFields?.forEach { field ->
            field.view?.let { views.add(it) }
            views.addAll(field.collectViews())
        }
    }
    return views
}

/**
 * Returns the first match in the same depth-first order. The return inside forEach leaves the
 * whole function at once. When topLevelOnly is true, only the collection's own items are tested.
 */
fun Collection<FormField>.findField(topLevelOnly: Boolean, predicate: (FormField) -> Boolean): FormField? {
    forEach { field ->
        if (predicate.invoke(field)) {
            return field
        }
        // The nested call passes topLevelOnly along, and it is false on this path, so the search
        // goes all the way down.
        if (!topLevelOnly && field.fieldLayouts != null) {
            field.fieldLayouts?.forEach { layout ->
                layout?.containerFields?.findField(topLevelOnly, predicate)?.let { found ->
                    return found
                }
            }
        }
    }
    return null
}

/**
 * A null or blank label falls back to name, which may itself be null.
 */
fun FormField.getAccessibilityOrName(): String? = accessibilityLabel.takeIf { !accessibilityLabel.isNullOrBlank() } ?: name

fun FormField.getAccessibilityOrTitle(): String? = accessibilityLabel.takeIf { !accessibilityLabel.isNullOrBlank() } ?: title

// True when the title contains the text of a link whose url is not "http://bold", the marker of
// bold text that is no link.
fun FormField.hasTappableLink(): Boolean = title != null && !links.isNullOrEmpty() &&
    links.any { link ->
        link.url != "http://bold" && titleContainsLink(link)
    }

/**
 * False when the link, its string or the title is null. The match is a case-sensitive substring
 * test.
 */
fun FormField.titleContainsLink(fieldLink: FieldLink?): Boolean =
    fieldLink?.string?.let { linkText -> title?.contains(linkText) } == true

fun FormField.deepCopyField(): FormField = deepCopy(fields, screen, screenFooter, screenHiddenFields, conditional)

/**
 * Null params or params without the option give the month-first pattern.
 */
fun FormField.getDateFormat(): String = params?.takeIf { it.contains("JalriRaOptionInternationalFormat") }
    ?.let { "dd/MM/yyyy" } ?: "MM/dd/yyyy"

/**
 * Null when "field_data" is missing or is not a JSONObject.
 */
fun FormField.getFieldData(): JSONObject? = data["field_data"] as? JSONObject

/**
 * The value under [key] in the "data" object that the server sent with this field; null when it
 * is missing or JSON null.
 */
fun FormField.getFieldDataValue(key: String): Any? = SdkUtils.getFieldDataValue(this, key)

/**
 * The as? Int cast makes any value that is not an Int, such as a Long or a String, come back as
 * null.
 */
fun FormField.getMaxLength(): Int? = AppUtils.getFieldDataValue(this, "max_length") as? Int

fun FormField.getMinLength(): Int? = AppUtils.getFieldDataValue(this, "min_length") as? Int

fun FormField.getNumberOfLines(): Int? {
    // optInt gives 0 when the key is missing, and takeIf turns 0 and negative values into null.
    return getFieldData()?.optInt("fieldOptionNumberOfLines")?.takeIf { it > 0 }
}

fun FormField.isAsyncValidation(): Boolean = params?.contains("JalriRaOptionAsyncValidation") ?: false

fun FormField.isHeading(): Boolean = (params?.contains("JalriRaOptionHeading")) ?: false

fun FormField.hasMessagingOption(): Boolean = messagingFieldOptions.intersect(params.toSet()).isNotEmpty()

/**
 * Does nothing when there is no action. Otherwise it creates the data object if needed, so
 * action.data is non-null afterwards. In org.json, putting a null value removes the key.
 */
fun FormField.setActionData(key: String, value: Any?) {
    this.action?.let { theAction ->
        val data = theAction.data ?: JSONObject()
        data.put(key, value)
        theAction.data = data
    }
}

/**
 * The field helpers above under one name, for callers that pass the field as an argument
 * (FormFieldUtils.getFieldData(field)) rather than calling them on it.
 */
object FormFieldUtils {
    @JvmStatic
    fun getAccessibilityOrTitle(field: FormField): String? = field.getAccessibilityOrTitle()

    @JvmStatic
    fun getAccessibilityOrName(field: FormField): String? = field.getAccessibilityOrName()

    @JvmStatic
    fun titleContainsLink(field: FormField, fieldLink: FieldLink?): Boolean = field.titleContainsLink(fieldLink)

    @JvmStatic
    fun hasTappableLink(field: FormField): Boolean = field.hasTappableLink()

    @JvmStatic
    fun getFieldData(field: FormField): JSONObject? = field.getFieldData()

    @JvmStatic
    fun getNumberOfLines(field: FormField): Int? = field.getNumberOfLines()

    @JvmStatic
    fun getMinLength(field: FormField): Int? = field.getMinLength()

    @JvmStatic
    fun getMaxLength(field: FormField): Int? = field.getMaxLength()

    @JvmStatic
    fun isAsyncValidation(field: FormField): Boolean = field.isAsyncValidation()

    @JvmStatic
    fun collectViews(field: FormField): List<View> = field.collectViews()

    @JvmStatic
    fun flattenFields(fields: List<FormField>): List<FormField> = fields.flattenFields()
}
