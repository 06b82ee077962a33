package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import app.res.DrawableIds
import app.ui.AppUtils
import app.util.DebugLog
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class SleepTrackerFieldView(
    context: Context,
    private val field: FormField
) : AbstractComposeView(context) {
    init {
        // Registering the view on the field lets the form find this view through its field.
        field.view = this
    }

    @Composable
    override fun Content() {
        SleepTrackerItems(getSleepTrackerItems())
    }

    /**
     * Maps a list of boolean values to a list of their respective drawable resources
     * based on the provided flags of each element.
     *
     * @return The list of drawable resource IDs.
     */
    private fun getSleepTrackerItems(): List<Int> {
        return readFlags().map { flag ->
            if (flag) DrawableIds.trackerItemChecked else DrawableIds.trackerItemUnchecked
        }
    }

    /**
     * Parses a list of boolean values from a given data map that represents the fields
     * of the sleep tracker. A default value is assigned if the value is not a boolean.
     *
     * @param data The data map containing string keys and any type of values.
     * @return The list of boolean values for the tracking of each field.
     */
    private fun parseFlags(data: JSONObject): List<Boolean> =
        data.keys().asSequence().map { key ->
            data.get(key) as? Boolean ?: false
        }.toList()

    /**
     * Reads the flag states from the field data and returns them as a list of booleans.
     * The "fields" object is passed through the registered JSON deserializer when one exists.
     *
     * @return A list of boolean flags indicating enabled or disabled states.
     */
    private fun readFlags(): List<Boolean> {
        val value = AppUtils.getFieldDataValue(field, "fields")
        // Anything other than a JSON object under "fields" yields no flags and an empty tracker.
        val data = if (value is JSONObject) {
            val registry = JsonDeserializerRegistry
            // If no deserializer is registered for JSONObject, the error is logged and the raw
            // object is used unchanged.
            val deserializer = runCatching {
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}" +
                            ". It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}" +
                            ".jsonDeserializableMap"
                    )
            }.onFailure {
                DebugLog.logError(registry, it.message)
            }.getOrNull()
            // A null result from the deserializer also falls back to the raw object.
            deserializer?.fromJsonOrNull(value) as JSONObject? ?: value
        } else {
            null
        }
        return data?.let { parseFlags(it) } ?: emptyList()
    }

    companion object {
        fun create(
            context: Context,
            root: ViewGroup,
            field: FormField,
            spacing: Int
        ): Boolean {
            val sleepTrackerFieldView = SleepTrackerFieldView(context, field)
            val result = FormScreenBuilder.helper.addFieldToGroup(
                context,
                root,
                spacing,
                sleepTrackerFieldView,
                field
            )
            // Field margins are applied only when the parent is a ConstraintLayout.
            if (root is ConstraintLayout) {
                FormScreenBuilder.helper.applyFieldMargins(context, field)
            }
            return result
        }
    }
}
