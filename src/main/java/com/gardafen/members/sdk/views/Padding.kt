package com.gardafen.members.sdk.views

import app.util.DebugLog

class Padding(@JvmField var left: Float = 0f, @JvmField var top: Float = 0f, @JvmField var right: Float = 0f, @JvmField var bottom: Float = 0f) {
    /**
     * Written as {top,left,bottom,right}, the same order the string constructor reads.
     */
    fun toCssString() = "{${ top.toInt() },${ left.toInt() },${ bottom.toInt() },${ right.toInt() }}"

    constructor(padding: String) : this() {
        try {
            // Braces are stripped and exactly four comma-separated numbers are needed, e.g.
            // "{8,16,8,16}" gives top 8, left 16, bottom 8, right 16.
            val values = padding.replace("{", "").replace("}", "").split(",")

            if (values.size != 4) throw Exception()

            // Values are parsed first so that a failure leaves all sides at zero
            val parsedLeft = values[1].toFloat()
            val parsedTop = values[0].toFloat()
            val parsedRight = values[3].toFloat()
            val parsedBottom = values[2].toFloat()

            left = parsedLeft
            top = parsedTop
            right = parsedRight
            bottom = parsedBottom

        } catch (e: Exception) {
            // On a malformed string the error is logged and every side stays 0.
            DebugLog.logError(this, "error: ${e.message}")
        }
    }

    /** The padding of one side in the horizontal direction: the mean of left and right. */
    val horizontal: Float
        get() = (left + right) / 2f

    override fun toString() = "top: " + top + ", left: " + left + ", bottom: " + bottom + ", right: " + right + "\n"
}
