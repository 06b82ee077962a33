package app.screens2

import android.view.View
import app.base.BaseScreen
import com.gardafen.members.sdk.data.FormField

/**
 * The "search by" choice of a pharmacy search: zip code, city or the current location. Each
 * choice has its own radius field ("zipcode.radius", "city.radius", "currentLocation.radius");
 * only the radius of the current choice is shown, and the screen's buttons work only once a
 * choice is made.
 */
class LocationSearchController(private val screen: BaseScreen) {

    /**
     * The choices, by the value that the "searchBy" field sends.
     */
    enum class SearchSelection(val value: String) {
        ZIPCODE("zipcode"),
        CITY("city"),
        CURRENT_LOCATION("currentLocation"),
        /**
         * The empty value never matches in fromValue, so both null and "" give NO_SELECTION.
         */
        NO_SELECTION("");

        companion object {
            /**
             * The choice for a value of the field; an unknown or empty value is no choice.
             */
            @JvmStatic
            fun fromValue(value: String?): SearchSelection =
                values().firstOrNull { it != NO_SELECTION && it.value == value } ?: NO_SELECTION
        }
    }

    /**
     * Changes only through select.
     */
    var selection: SearchSelection = SearchSelection.NO_SELECTION
        private set

    /**
     * A field that none of these filters keeps is never shown or hidden here.
     */
    private val radiusFilters: Map<SearchSelection, (FormField) -> Boolean> = mapOf(
        SearchSelection.ZIPCODE to ZipcodeRadiusFieldFilter,
        SearchSelection.CITY to CityRadiusFieldFilter,
        SearchSelection.CURRENT_LOCATION to CurrentLocationRadiusFieldFilter
    )

    /**
     * Reads the choice that the screen's "searchBy" field holds when the screen is drawn.
     */
    fun bind() {
        val searchBy = screen.screenData.fields.firstOrNull(SearchByFieldFilter)
        // With no option marked selected there is no choice, so every radius field is hidden and
        // the buttons are off.
        val selected = searchBy?.options?.firstOrNull { it.selected }
        select(selected?.value)
    }

    /**
     * The member chose how to search: the radius field of that choice is shown and the others are
     * hidden; the buttons are enabled only for a choice.
     */
    fun select(value: String?) {
        selection = SearchSelection.fromValue(value)
        for ((choice, filter) in radiusFilters) {
            // Fields whose view is null are skipped.
            screen.screenData.fields.filter(filter).forEach { field ->
                field.view?.visibility = if (choice == selection) View.VISIBLE else View.GONE
            }
        }
        // The field views that ViewTypeFilterA keeps stay disabled until a choice is made.
        screen.fieldViews.values.filter(ViewTypeFilterA).forEach {
            it.isEnabled = selection != SearchSelection.NO_SELECTION
        }
    }
}
