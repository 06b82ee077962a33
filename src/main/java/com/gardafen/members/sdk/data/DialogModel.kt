/*
 * ActiveAndroid row for a dialog: its name, transitions, layout, shade color, duration, owning
 * screen and padding. data, fields and padding live only in memory; dbData, dbPadding and dbFields
 * are their stored counterparts. dbFields loads the FormField rows that point at this dialog.
 * deepCopy builds a new, unsaved copy attached to a given screen.
 */
package com.gardafen.members.sdk.data

import app.ui.findField
import app.ui.form.ScreenEnterTransition
import app.ui.form.ScreenExitTransition
import app.ui.form.Transition
import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.gardafen.members.sdk.views.Padding
import json.JsonUtils
import org.json.JSONException
import org.json.JSONObject

@Table(name = "dialogs")
class DialogModel : Model() {

    @Column(name = "name")
    var name: String = ""

    @Column(name = "transition")
    var transition: Transition = Transition.NONE

    @Column(name = "enter_animation")
    var enterAnimation: ScreenEnterTransition = ScreenEnterTransition.SLIDE_FROM_BOTTOM

    @Column(name = "exit_animation")
    var exitAnimation: ScreenExitTransition = ScreenExitTransition.SLIDE_TO_BOTTOM

    @Column(name = "data")
    var dbData: ByteArray = ByteArray(0)

    /**
     * This is not a column. deepCopy copies this object but not dbData.
     */
    var data: JSONObject? = null

    var fields: MutableList<FormField> = mutableListOf()

    @Column(name = "layout")
    var layout: Layout2? = null

    @Column(name = "shade_color")
    var shadeColor: String? = null

    @Column(name = "duration")
    var duration: Long = 200

    @Column(name = "screen")
    var screen: Screen? = null

    @Column(name = "padding")
    var dbPadding: String? = null

    var padding: Padding? = null

    fun deepCopy(screen: Screen?): DialogModel {
        val dialogModel = DialogModel()
        val data = this.data
        if (data != null) {
            try {
                // The copy is made by writing to a JSON string and parsing it again, so it shares
                // no nested objects; on a JSONException, data stays null.
                dialogModel.data = JSONObject(JsonUtils.toJsonString(data))
            } catch (e: JSONException) {
                // Leave data unset if it can't be copied
            }
        }
        dialogModel.name = this.name
        dialogModel.transition = this.transition
        dialogModel.enterAnimation = this.enterAnimation
        dialogModel.exitAnimation = this.exitAnimation
        dialogModel.shadeColor = this.shadeColor
        dialogModel.duration = this.duration
        dialogModel.screen = screen
        // padding is assigned by reference, and dbPadding is not carried over at all.
        dialogModel.padding = this.padding
        for (field in this.fields) {
            // Each field copy receives the new dialog's list and a back-reference to the new
            // dialog, so no copied field points at the original.
            val fieldCopy = field.deepCopy(
                (dialogModel.fields),
                null,
                null,
                null,
                null
            )
            fieldCopy.dialog = dialogModel
            dialogModel.fields.add(fieldCopy)
        }

        this.layout?.let {
            // The layout copy gets the new dialog as its owner; a null layout stays null.
            dialogModel.layout = it.deepCopy(null, dialogModel)
        }

        return dialogModel
    }

    fun mapFieldTitle(fieldName: String, fieldTitle: String) {
        val field = fields.findField(false) { it.name == fieldName }

        // If no field has that name, nothing changes.
        field?.title = fieldTitle
    }

    fun dbFields(): MutableList<FormField> {
        // Queries FormField rows whose dialog column refers to this model; unlike fields, this
        // reads the database.
        return getMany(FormField::class.java, "dialog")
    }
}
