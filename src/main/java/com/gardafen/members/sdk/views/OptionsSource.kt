package com.gardafen.members.sdk.views

/**
 * The text shown for each option of a dropdown.
 */
interface OptionsSource {
    fun getOptionText(index: Int): String
}

/**
 * Options shown as the texts of a list; an index outside the list shows nothing.
 */
class OptionSourceList(private val items: List<String>) : OptionsSource {
    /**
     * A negative or too-large index gives an empty string rather than an exception.
     */
    override fun getOptionText(index: Int): String = items.getOrNull(index).orEmpty()
}
