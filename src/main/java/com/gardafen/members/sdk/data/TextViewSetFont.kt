package com.gardafen.members.sdk.data

import android.widget.TextView

/**
 * Sets the text view's typeface and text size from [fontStyle], as setting [font] does.
 */
fun TextView.setFont(fontStyle: FontStyle) = FontStyle.setFont(this, fontStyle)
