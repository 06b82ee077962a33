package com.gardafen.members.sdk.data

/**
 * The look and the rows of a list-card field, read from its "field_data" by FieldDataParser.
 * Every value is null when the data does not give it, so the view keeps its own default.
 */
class FieldData {
    /** Border width, in dp. */
    var borderWidth: Int? = null
    /**
     * Kept as the data gives it; null leaves the view's own border color.
     */
    var borderColor: String? = null
    /** Corner radius, in dp. */
    var cornerRadius: Int? = null
    /** Fill color. */
    var color: String? = null
    /**
     * The rows in order; null when the data holds none.
     */
    var items: List<FieldItem>? = null

    /** The kinds of rows. */
    enum class ItemType(val value: String) {
        /**
         * value is the string the data uses; FieldItem.type is compared against it.
         */
        ITEM("item"),
        DIVIDER("divider"),
    }

    /**
     * One row: an item (icon, title, subtitle, details) or a divider.
     */
    class FieldItem {
        /** One of the [ItemType] values. */
        var type: String? = null
        /** A divider's height, in dp. */
        var height: Int? = null
        /** "{top,left,bottom,right}", in dp. */
        var padding: String? = null
        /** A header row folds the rows below it when the field is collapsible. */
        var isHeader: Boolean? = null
        var width: Int? = null
        var icon: Icon? = null
        var title: Title? = null
        var subtitle: Subtitle? = null
        var details: Details? = null

        /** An icon by drawable name; the width is in dp and is ignored unless it is an integer. */
        class Icon(val name: String?, val color: String?, val width: String?)

        /** params holds "bold" for a bold title. */
        class Title(val text: String, val params: String?)

        /**
         * widthRelativeToScreen is a primitive Double, so NaN stands for "not given"; for example,
         * 0.4 gives a relativeWidth of 0.4 and NaN gives null.
         */
        class Subtitle(
            val text: String,
            val params: String?,
            val textAlignment: String?,
            val textColor: String?,
            widthRelativeToScreen: Double,
        ) {
            /** The share of the row's width the subtitle takes; null when the data gives none. */
            val relativeWidth: Double? = widthRelativeToScreen.takeUnless { it.isNaN() }
        }

        class Details(
            val text: String,
            val params: String?,
            val textAlignment: String?,
            val textColor: String?,
            val links: List<FieldLink>?,
        )
    }
}
