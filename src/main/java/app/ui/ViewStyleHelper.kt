/*
 * Builds styling objects for form controls: a rounded background with selected and default looks,
 * a border ColorStateList, a ColorManager with fallback colors, and chip options read from a
 * field's options data. Colors are passed as ARGB ints. The drawable responds only to the selected
 * state, while the color list treats focus the same as selection.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import json.JsonDeserializerRegistry
import palette.ColorRole
import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class for creating view-related resources like drawables and color lists
 */
public object ViewStyleHelper {

    // Default border color constant
    private val DEFAULT_BORDER_COLOR = Color.parseColor("#E5E8E8")

    /**
     * Creates a state list drawable with different states (selected/default)
     */
    @JvmStatic
    public fun createStateDrawable(
        cornerRadius: Float,
        borderThickness: Int,
        borderActive: Int,
        backgroundActive: Int,
        border: Int,
        background: Int
    ): Drawable {
        // StateListDrawable uses the first state set that matches. The empty default set must
        // therefore come after state_selected, or it would match every view and the selected look
        // would never show.
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_selected),
                createRoundedDrawable(
                    cornerRadius,
                    borderThickness,
                    borderActive,
                    backgroundActive
                )
            )
            addState(
                intArrayOf(),
                createRoundedDrawable(cornerRadius, borderThickness, border, background)
            )
        }
    }

    /**
     * Creates a rounded rectangle drawable with specified properties
     */
    private fun createRoundedDrawable(
        cornerRadius: Float,
        borderThickness: Int,
        borderColor: Int,
        backgroundColor: Int
    ): Drawable {
        // Each call returns a new drawable, so the selected and default states never share one
        // instance.
        return GradientDrawable().apply {
            setCornerRadius(cornerRadius)
            setStroke(borderThickness, borderColor)
            setColor(backgroundColor)
        }
    }

    @JvmStatic
    public fun getFieldOptions(field: FormField): List<ChipData> {
        // The options value may be a JSONObject, a JSONArray or anything else. Only the first two
        // can give options.
        val fieldDataValue = AppUtils.getFieldDataValue(field, "options")

        // A JSONObject is passed to the registry to be turned into a JSONArray. A JSONArray is
        // used as it is, and any other type gives no options.
        val optionsArray: JSONArray? = when (fieldDataValue) {
            is JSONObject -> JsonDeserializerRegistry.deserialize<JSONArray>(fieldDataValue) ?: fieldDataValue as? JSONArray
            is JSONArray -> fieldDataValue
            else -> null
        }

        // Missing options, or a null result from fromJson, give an empty list, so callers never
        // get null.
        return optionsArray?.let { ChipData.Factory.fromJson(it) }
            ?: listOf()
    }

    /**
     * The fixed border color used by createColorResolver when a field sets no layout border color.
     */
    @JvmStatic
    public fun getDefaultBorderColor(): Int = DEFAULT_BORDER_COLOR

    @JvmStatic
    fun createColorStateList(borderActive: Int, border: Int): ColorStateList {
        // States are checked in order. A view that is selected or focused gets borderActive, and
        // any other view gets border. The empty set must stay last, because it matches everything.
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            ),
            intArrayOf(
                borderActive,
                borderActive,
                border
            )
        )
    }

    /**
     * Creates a color resolver for field styling based on the provided context.
     */
    @JvmStatic
    fun createColorResolver(context: Context, field: FormField): ColorManager {
        // Each color role first goes through ColorManager.Defaults.resolveColor with this palette.
        // The when below only runs when that returns null, and roles it does not list go to the
        // DefaultColorManager lookup.
        return object : DefaultColorManager(ColorSet.fromConfig(context, field), context) {
            override fun getColorInt(colorName: ColorRole): Int {
                return ColorManager.Defaults.resolveColor(context, colorName, palette)
                    ?: when (colorName) {
                            // Selected border and active share one fixed color, so a focused or
                            // selected field looks the same as an active one.
                            ColorRole.SELECTED_BORDER,
                            ColorRole.ACTIVE -> -0xff9f04

                            // Uses the field's layout border color when it is set. Otherwise it
                            // uses the shared default from getDefaultBorderColor.
                            ColorRole.BORDER -> colorSet.layoutBorderColor
                                ?: getDefaultBorderColor()

                            ColorRole.SELECTED_BACKGROUND -> -0x1d0c01

                            // Uses the field's layout background color when it is set, and white
                            // otherwise. The selected background above is fixed and does not
                            // follow the field's config.
                            ColorRole.BACKGROUND -> colorSet.layoutBackgroundColor
                                ?: Color.WHITE

                            ColorRole.DEFAULT -> -0xa9a8a9

                            else -> super.getColorInt(colorName)
                        }
            }
        }
    }
}
