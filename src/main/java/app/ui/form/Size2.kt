/*
 * Parses a size string into a unit and a value, and writes it back as a layout string.
 */
package app.ui.form

import app.ui.SdkUtils

class Size2(val unit: SizeUnit, val value: Float = 0.0f) {
    fun toLayoutString(): String = when (unit) {
        // DP truncates the value, so 12.7 gives "12"; PERCENT prints the float, so parsing "50%"
        // gives 50.0, written back as "50.0%".
        SizeUnit.DP -> value.toInt().toString()
        SizeUnit.PERCENT -> "$value%"
        SizeUnit.PARENT -> "parent"
        SizeUnit.CONTENT -> "content"
    }

    companion object {
        @JvmStatic
        fun parse(value: String): Size2? {
            when {
                value == "content" -> return Size2(SizeUnit.CONTENT)
                value == "parent" -> return Size2(SizeUnit.PARENT)
                value.contains("%") -> {
                    return SdkUtils.parseFloatOrNull(
                        value.replace("%", "")
                    )?.let { Size2(SizeUnit.PERCENT, it) }
                }

                else -> {
                    // -1 marks a value that is not a number
                    return SdkUtils.toIntOrDefault(value).let {
                        // A result of -1 is never returned as a DP size.
                        if (it != -1) {
                            Size2(SizeUnit.DP, it.toFloat())
                        } else {
                            null
                        }
                    }
                }
            }
        }
    }
}
