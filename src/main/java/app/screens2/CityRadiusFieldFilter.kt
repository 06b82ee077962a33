/*
 * Predicate that matches a form field only when its name is exactly "city.radius".
 */
package app.screens2

import com.gardafen.members.sdk.data.FormField

object CityRadiusFieldFilter : Function1<FormField, Boolean> {
    override fun invoke(it: FormField) = it.name == "city.radius"
}
