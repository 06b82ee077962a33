package com.gardafen.members.sdk.data

import android.widget.TextView

/**
 * The font of the text view: its typeface and text size (in pixels). Setting it sets both.
 */
var TextView.font: FontStyle
    get() = FontStyle(typeface, textSize)
    set(value) = FontStyle.setFont(this, value)
