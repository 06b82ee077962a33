/*
 * Drives the map view's lifecycle from window attach and detach instead of from a hosting screen,
 * so each time the field is attached the map is created and resumed, and each time it is detached
 * the map is paused and destroyed. The form hooks for value, reset and validation do nothing, so
 * the field is display only.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.display.DensityUtils
import app.ui.AppUtils
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * A map field ("mapViewField"): a map centred on the place in the field data (latitude,
 * longitude, zoom; zoom 15 without one) with a marker titled with the field title. The map view
 * is created when the field is shown and stopped when it leaves the screen. It holds no value.
 */
@SuppressLint("ViewConstructor")
class MapFieldView(context: Context, private val field: FormField) : MapView(context), FormElement {

    /**
     * A missing or non-numeric value (a text such as "45.1", for example) gives null here, and
     * then no marker is placed and the camera is not moved.
     */
    private val latitude = (AppUtils.getFieldDataValue(field, "latitude") as? Number)?.toDouble()
    private val longitude = (AppUtils.getFieldDataValue(field, "longitude") as? Number)?.toDouble()
    /**
     * The default zoom also applies when the value is present but is not a number.
     */
    private val zoom = (AppUtils.getFieldDataValue(field, "zoom") as? Number)?.toFloat() ?: DEFAULT_ZOOM

    init {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.intDpToPx(HEIGHT_DP))
        contentDescription = field.accessibilityLabel ?: field.title
        field.view = this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The null bundle means no saved map state is restored. Create must come before resume and
        // before getMapAsync.
        onCreate(null)
        onResume()
        // These returns come after onResume, so without both coordinates the map still runs but is
        // left unpositioned.
        val lat = latitude ?: return
        val lng = longitude ?: return
        // The callback runs once the map is ready. It uses the non-null local copies of the
        // coordinates.
        getMapAsync { map ->
            val place = LatLng(lat, lng)
            map.addMarker(MarkerOptions().position(place).title(field.title))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, zoom))
        }
    }

    override fun onDetachedFromWindow() {
        // Pause runs before destroy, the reverse of the attach order, and both run before super.
        onPause()
        onDestroy()
        super.onDetachedFromWindow()
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {}

    companion object {
        private const val DEFAULT_ZOOM = 15f
        private const val HEIGHT_DP = 200

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = MapFieldView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
