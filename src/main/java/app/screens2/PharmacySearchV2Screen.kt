package app.screens2

import app.ui.FormElement
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Pharmacy search, second version (PharmacySearchV2ViewController): the member first chooses how to
 * search ("searchBy": zip code, city or current location), which shows the radius of that choice;
 * the search and its results work as in the first version.
 */
class PharmacySearchV2Screen : DistanceFormatter() {

    private val locationSearch = LocationSearchController(this)

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        locationSearch.bind()
    }

    override fun onOptionSelected(host: FormFieldView, value: String, position: Int) {
        super.onOptionSelected(host, value, position)
        // Only the searchBy field's choice reaches the location search. A position past the
        // field's options passes null.
        val field = (host as? FormElement)?.field
        if (field?.name == "searchBy") {
            // The dropdown hands on the option's text; the choice is the option's value.
            locationSearch.select(field.options.getOrNull(position)?.value)
        }
    }
}
