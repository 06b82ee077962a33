package com.gardafen.members.sdk.views

/**
 * Told with the position of the option that the user picked in a dropdown.
 */
fun interface DropDownSelectedListener {
    /**
     * The position counts from 0 in the order the options are listed.
     */
    fun onItemSelected(position: Int)
}
