/*
 * Maps every string, whatever its value, to SearchSelection.NO_SELECTION.
 */
package app.screens2

object SelectionStringMapper : Function1<String, LocationSearchController.SearchSelection> {
    override fun invoke(it: String) = LocationSearchController.SearchSelection.NO_SELECTION
}
