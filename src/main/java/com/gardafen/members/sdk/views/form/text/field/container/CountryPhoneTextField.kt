package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

/**
 * A phone number container with a country picker; the number is checked against the picked
 * country.
 */
interface CountryPhoneTextField : FieldContainer {
    /** The picked country option; null when none is picked. */
    val selectedCountry: FieldOption?
}
