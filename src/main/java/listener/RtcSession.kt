package listener

import session2.Session2

interface RtcSession : RtcListeners {

    /**
     * Expands the list of sessions.
     */
    fun expand()

    /**
     * Collapses the list of sessions.
     */
    fun collapse()

    /**
     * Sets the state directly as an alternative to expand and collapse; isExpanded reports it.
     */
    fun setExpanded(expanded: Boolean)

    /**
     * Returns whether the list of sessions is expanded or collapsed.
     *
     * @return `true` if the list of sessions is expanded.
     */
    fun isExpanded(): Boolean

    /**
     * Returns the list of sessions.
     *
     * @return The sessions.
     */
    val items: List<Session2>

    /**
     * Refreshes the list of sessions.
     */
    fun refresh()

    /**
     * Toggles whether sessions can be selected; isSelectable reports this flag.
     */
    fun setSelectable(selectable: Boolean)

    fun isSelectable(): Boolean
}
