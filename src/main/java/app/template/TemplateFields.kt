package app.template

import app.tag.TagKind
import app.tag.TemplatedList
import app.tag.TemplatedList.Mapping
import app.util.DebugLog
import app.ui.util.containsRange
import app.ui.util.deepCopy
import app.ui.util.putIfAbsent
import app.ui.util.splitTags
import app.ui.util.toFormField
import com.gardafen.members.sdk.data.FormField
import fieldaction.FieldProperty.FieldPropertyType
import org.json.JSONObject

/**
 * Builds the output [FormField] for a single data item at [index] from this [TemplatedList].
 *
 * @param index         Position in the data list to build.
 * @param fieldKey      Key into [TemplatedList.fields] selecting the template.
 * @param dataKey       Key into [TemplatedList.data] selecting the data list.
 * @param callback      Optional post-build hook.
 *
 * @return The built [FormField], or null if [dataKey], [fieldKey] or [index] are not found.
 */
fun TemplatedList.buildFieldAt(
        index: Int,
        fieldKey: String = "default",
        dataKey: String = "default",
        callback: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
): FormField? {
    val dataArray = data[dataKey] ?: return null
    val field = fields[fieldKey] ?: return null
    // Rules from every mapping with the same dataKey and fieldKey are combined, and later rules
    // overwrite earlier ones on the same property.
    val mappingRules = collectMappingRules(mappings, dataKey, fieldKey)
    // An index out of range returns null instead of throwing.
    val dataModel = dataArray.getOrNull(index) ?: return null
    return buildField(
            index = index,
            total = dataArray.size,
            dataModel = dataModel,
            field = field,
            fieldKey = fieldKey,
            mappingRules = mappingRules,
            callback = callback
    )
}

/**
 * Builds the output [FormField] objects for every item in [dataKey]'s data array.
 *
 * @param dataKey   Key into [TemplatedList.data] selecting the data list.
 * @param fieldKey  Key into [TemplatedList.fields] selecting the template.
 * @param request   When non-null and inside the data's indices, only this range of items is built.
 *                  Built indices are offset by its first value.
 * @param callback  Optional post-build hook: `(dataModel, builtField, index, total)`.
 *
 * @return List of the built [FormField] objects.
 */
fun TemplatedList.buildFields(
        dataKey: String,
        fieldKey: String,
        request: IntRange?,
        callback: ((JSONObject, JSONObject, Int, Int) -> Unit)?
): List<FormField> {
    val dataArray = data[dataKey] ?: return emptyList()
    val field = fields[fieldKey] ?: return emptyList()
    val mappingRules = collectMappingRules(mappings, dataKey, fieldKey)
    // An out-of-range or null request falls back to building every item rather than failing.
    val dataToMap = dataArray.windowData(request)
    // Indices continue from the start of the request so windowed items keep the same names and
    // tags as a full build. When the request falls outside the data, the whole array is built with
    // no offset.
    val offset = if (request != null && dataArray.indices.containsRange(request)) request.first else 0
    return dataToMap.mapIndexed { index, dataModel ->
        buildField(
                index = index + offset,
                total = dataArray.size,           // total is always the full dataset size
                dataModel = dataModel,
                field = field,
                fieldKey = fieldKey,
                mappingRules = mappingRules,
                callback = callback
        )
    }
}

/** Builds a single [FormField], applying [callback] before returning. */
private fun buildField(
        index: Int,
        total: Int,
        dataModel: JSONObject,
        field: JSONObject,
        fieldKey: String,
        mappingRules: List<Mapping.Rule>,
        callback: ((JSONObject, JSONObject, Int, Int) -> Unit)?
): FormField {
    val builtField = field.deepCopy()
    // Each copy gets its index appended to the template's name so sibling fields stay distinct,
    // e.g. "row" at index 2 becomes "row_2". An absent name yields "_2".
    builtField.put("name", builtField.optString("name") + "_$index")
    // Mappings go first so that values copied from the data model, including any tag strings, are
    // present before tag expansion runs on the copy.
    builtField.applyMappings(dataModel, mappingRules)
    builtField.expandContainerData(index, total)
    // Metadata is written last so the data model object stored here is never walked by mapping or
    // tag expansion.
    builtField.setTemplateMetadata(fieldKey, dataModel)
    // The callback sees the fully expanded JSON before conversion, so any edits it makes reach the
    // returned FormField.
    callback?.invoke(dataModel, builtField, index, total)
    return builtField.toFormField()
}

/** Collects [Mapping.Rule] entries whose [dataKey] and [fieldKey] match the given values. */
private fun collectMappingRules(
        mappings: List<Mapping>,
        dataKey: String,
        fieldKey: String
): List<Mapping.Rule> = mappings
        .filter { it.dataKey == dataKey && it.fieldKey == fieldKey }
        .flatMap { it.rules }

/**
 * Returns the [request] slice of this data array when the range lies within its indices,
 * otherwise the whole array.
 */
private fun List<JSONObject>.windowData(request: IntRange?): List<JSONObject> =
    if (request != null && indices.containsRange(request)) slice(request) else this

/**
 * Walks this field template and returns the field object whose `"name"` matches [fieldName].
 *
 * The template is checked first. If the template is a container, its `fieldLayouts` entries
 * (each containing a `containerFields` array of child field objects) are walked recursively.
 *
 * @param fieldName The `"name"` value to search for.
 * @return The matching field object, or null if not found anywhere in the tree.
 */
private fun JSONObject.findFieldByName(fieldName: String): JSONObject? {
    // An empty name never matches, which avoids matching unnamed fields whose optString is also
    // empty.
    if (fieldName.isEmpty()) return null
    if (fieldName == optString("name")) return this
    if (optString("type") != "container") return null
    val layouts = optJSONArray("fieldLayouts") ?: return null
    for (i in 0 until layouts.length()) {
        val layout = layouts.getJSONObject(i) ?: continue
        val children = layout.optJSONArray("containerFields") ?: continue
        for (j in 0 until children.length()) {
            val child = children.getJSONObject(j) ?: continue
            // The search is depth-first and returns the first match, so duplicate names resolve to
            // the earliest one in layout order.
            child.findFieldByName(fieldName)?.let { return it }
        }
    }
    return null
}

/**
 * Expands this field's 'data' and then that of every child in its 'fieldLayouts' containers.
 * Enumerates all 'data' containers and retrieves their 'actionEventStates'.
 * Enumerates all 'actionEventStates' object and retrieves their 'states'.
 * Enumerates all 'states' object and retrieves their 'tags'.
 * Expands the tags, including the 'data' container's 'actionEventStatesTags'.
 */
private fun JSONObject.expandContainerData(index: Int, total: Int) {
    val dataContainer = when {
        // A missing, null or non-object "data" skips this field's own expansion, but its children
        // are still walked.
        !has("data") || isNull("data") -> null
        else -> try {
            getJSONObject("data")
        } catch (e: Exception) {
            DebugLog.logError(this, e.message)
            null
        }
    }
    dataContainer?.expandActionEventStates(index, total)
    dataContainer?.expandActionEventTags(index, total)
    // Only containers carry child layouts. Other types stop after their own data is expanded.
    if (optString("type") != "container") return
    val layouts = optJSONArray("fieldLayouts") ?: return
    for (i in 0 until layouts.length()) {
        val layout = layouts.getJSONObject(i) ?: continue
        val children = layout.optJSONArray("containerFields") ?: continue
        for (j in 0 until children.length()) {
            val child = children.getJSONObject(j) ?: continue
            child.expandContainerData(index, total)
        }
    }
}

/** Expands [actionEventStatesTags] using [index] and [total]. */
private fun JSONObject.expandActionEventTags(index: Int, total: Int) =
    expandTagsField("actionEventStatesTags", index, total)

/**
 * Reads the tag string at [tagsKey], expands each tag with [expandTags] using [index] and
 * [total], and writes the result back to the same [tagsKey] joined with `|`.
 *
 * If the key is absent, it will be set to an empty string.
 */
fun JSONObject.expandTagsField(tagsKey: String, index: Int, total: Int) {
    // Several source tags can each expand to many, and they are flattened into one `|`-joined
    // string in source order.
    val raw = optString(tagsKey).splitTags()
    val expanded = raw?.let { tags ->
        val acc = mutableListOf<String>()
        for (t in tags) {
            acc.addAll(expandTags(t, index, total))
        }
        acc.joinToString("|")
    }
    // An absent or unsplittable value is written back as an empty string, so the key always exists
    // afterwards.
    put(tagsKey, expanded ?: "")
}

/**
 * Expands a [tag] of the form `$<kind>:<name>` into `<name>_<n>` tags according to the
 * [TagKind] named by `<kind>`; any other tag is returned unchanged.
 * Returns an empty list when `<kind>` is not a known [TagKind].
 */
fun expandTags(tag: String, index: Int, total: Int): List<String> {
    // Only `$kind:name` tags expand. Anything else, including plain names, passes through
    // unchanged.
    if (!(tag.startsWith('$') && tag.contains(':'))) return listOf(tag)
    val parts = tag.removePrefix("$").split(':')
    val kindName = parts[0]
    // Text after a second colon is dropped, so "$all:a:b" expands using "a" only.
    val tagName = parts[1]
    // An unknown kind removes the tag entirely instead of keeping it.
    val kind = TagKind.fromStringOrNull(kindName) ?: return emptyList()
    val expanded = ArrayList<String>()
    when (kind) {
        // With total 3, "$all:x" becomes x_0, x_1, x_2.
        TagKind.ALL_TAGS -> for (n in 0 until total) expanded.add("${tagName}_$n")
        // With total 3 and index 1, "$other:x" becomes x_0, x_2. It is empty when total is 1.
        TagKind.OTHER_TAGS -> for (n in 0 until total) if (n != index) expanded.add("${tagName}_$n")
        // The current tag does not depend on total, so "$current:x" at index 4 becomes x_4.
        TagKind.CURRENT_TAG -> expanded.add("${tagName}_$index")
        else -> {}
    }
    return expanded
}

/**
 * Enumerates all action event states.
 * - Expands the "tags" of each of their states.
 * - Recurses into the "data" of each state property of the update-action-event-states type.
 */
fun JSONObject.expandActionEventStates(index: Int, total: Int) {
    // Read optional action event states.
    val actionEventStates = when {
        !has("actionEventStates") || isNull("actionEventStates") -> null
        else -> try {
            getJSONArray("actionEventStates")
        } catch (e: Exception){
            DebugLog.logError(this, e.message)
            null
        }
    }
    if (actionEventStates == null) return
    // Enumerate action event states, expanding each one's states.
    for (i in 0 until actionEventStates.length()) {
        val actionEventState = actionEventStates.getJSONObject(i)
        // Read optional action event states' states.
        val states = when {
            actionEventState == null -> null
            !actionEventState.has("states") || actionEventState.isNull("states") -> null
            else -> try {
                actionEventState.getJSONArray("states")
            } catch (e: Exception){
                DebugLog.logError(actionEventState, e.message)
                null
            }
        }
        if (states == null) continue
        for (j in 0 until states.length()) {
            val state = states.getJSONObject(j)
            // Each state's tags expand before its properties, and a state without properties still
            // has its tags expanded.
            state?.expandTagsField("tags", index, total)

            // Read optional states' properties.
            val properties = when {
                state == null -> null
                !state.has("properties") || state.isNull("properties") -> null
                else -> try {
                    state.getJSONArray("properties")
                } catch (e: Exception){
                    DebugLog.logError(state, e.message)
                    null
                }
            }
            if (properties == null) continue
            for (k in 0 until properties.length()) {
                val property = properties.getJSONObject(k)

                // Read the properties' type.
                val type = when {
                    property == null -> null
                    !property.has("type") || property.isNull("type") -> null
                    else -> try {
                        property.getString("type")
                    } catch (e: Exception){
                        DebugLog.logError(property, e.message)
                        null
                    }
                }
                // Properties of any other type are left untouched. A missing or unreadable type
                // also skips the property.
                if (type != FieldPropertyType.UPDATE_ACTION_EVENT_STATES.string) continue

                // Read the properties' data.
                val data = when {
                    property == null -> null
                    !property.has("data") || property.isNull("data") -> null
                    else -> try {
                        property.getJSONObject("data")
                    } catch (e: Exception){
                        DebugLog.logError(property, e.message)
                        null
                    }
                }
                // Nested action event states inside update properties are expanded recursively
                // with the same index and total.
                data?.expandActionEventStates(index, total)
            }
        }
    }
}

fun JSONObject.applyMappings(dataModel: JSONObject, mappingRules: List<Mapping.Rule>) {
    // Process mapping rules.
    for (rule in mappingRules) {
        // When the field is not found, the rule is silently skipped, because putOpt is never
        // reached.
        val field = findFieldByName(rule.templateFieldName)
        val dataItem = dataModel.opt(rule.dataItemKey)
        // A missing data key is only logged. putOpt with a null value leaves the field property
        // unchanged.
        if (dataItem == null)
            DebugLog.logWarning(this, "Data model does not contain the [${rule.dataItemKey}] key. Available keys = [${dataModel.keys().asSequence().joinToString()}]")
        field?.putOpt(rule.fieldPropertyKey, dataItem)
    }
}

/**
 * Writes `templated_field_type` and `templated_field_data_model_key` into this field's `"data"`
 * sub-object, creating it if absent.
 */
private fun JSONObject.setTemplateMetadata(fieldType: String, dataModel: JSONObject) {
    // An existing "data" object is kept, so template data survives and only these two keys are
    // overwritten.
    putIfAbsent("data", JSONObject())
    val dataSection = getJSONObject("data")
    dataSection.put("templated_field_type", fieldType)
    dataSection.put("templated_field_data_model_key", dataModel)
}
