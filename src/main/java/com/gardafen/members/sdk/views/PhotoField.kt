/*
 * A form view that lets the user attach photos in a grid of picker slots, three per row, up to a
 * configured maximum, and reports them as a map keyed by the field name. The constructor builds
 * the title, the rows of slots and the error line, with every row after the first hidden. Tapping
 * an empty slot opens the chooser, whose callback opens the photo modal screen; the modal's result
 * comes back through photoModalDidFinishWithImage. That result updates the shared photos list, and
 * refreshLayout redraws the thumbnails and row visibility from it. Slot i in pickers always shows
 * photos[i], so any change to photos must be followed by refreshLayout.
 */
package com.gardafen.members.sdk.views

import android.net.Uri
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.base.BaseScreen
import app.display.DensityUtils
import json.JsonDeserializerRegistry
import app.res.DrawableIds
import app.res.ItemIds
import app.res.ItemIds as TagIds
import app.res.ViewIds
import app.screens2.PhotoUploadScreen
import app.thread.ThreadFactory
import app.ui.AttachmentPicker
import app.ui.AttachmentPicker2
import app.util.DebugLog
import app.ui.FieldErrorState
import app.ui.FormElement
import app.ui.PhotoModalListener
import app.ui.PulseColors
import app.ui.ValidatableField
import app.ui.ViewHelpers
import app.ui.form.FormScreenBuilder
import app.ui.form.TextStyles
import app.ui.SdkUtils
import app.ui.toIntOrDefault
import app.ui.setActionData
import app.ui.util.applyTypography
import app.ui.util.localize
import app.ui.util.tintCompoundDrawables
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoUpload
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import org.json.JSONObject

/**
 * A photo field.
 * @param mainAct The main activity.
 */
class PhotoField(private val mainAct: MainActivity,
                 private val controller: BaseScreen,
                 private val field: FormField): LinearLayout(mainAct), FormElement, PhotoModalListener,
    ValidatableField {

    /**
     * Read from the screen data key "modal_screen". When that value is a JSONObject and the
     * registry yields no string, the String cast fails too, so the default screen name is used.
     */
    private val photoModalScreen: String
        get() {
            val name: Any? = this.field.screen?.let { SdkUtils.getScreenDataValue(it, "modal_screen") }
            if (name is JSONObject) {
                return JsonDeserializerRegistry.instanceFor<String>()?.fromJsonOrNull(name)
                    ?: name as? String
                    ?: "ConsultationPhotoModal"
            }
            return name as? String ?: "ConsultationPhotoModal"
        }

    private val fieldHelper = FieldErrorState(field)

    private val rowLayouts: ArrayList<LinearLayout> = arrayListOf()
    // images photos uuid
    private val photos: ArrayList<PhotoUpload> = arrayListOf()
    /**
     * Slots in creation order, row by row; refreshLayout and setErrorStatus match them to photos
     * by index.
     */
    private val pickers = arrayListOf<PlaceholderImageView>()
    /**
     * Runs after the user picks an image in the chooser, sending the new photo straight to the
     * modal screen.
     */
    private val pickerHelper = AttachmentPicker(mainAct) { photo ->
        openPhotoModal(photo)
    }
    private var titleView: FormTextLabelTextView? = null
    private val errorView: TextView
    private val rowsContainer: LinearLayout
    /**
     * Stays 3 unless the constructor reads a larger limit from a hidden field.
     */
    private var maxPhotos = 3
    private val minPhotos: Int
    /**
     * Set only through setErrorStatus and read by isValid.
     */
    private var errorStatus = false

    /**
     * Works out the tapped slot's position as row index times three plus its index in the row. For
     * example, the second slot of the second row gives 1 * 3 + 1 = 4. The break leaves only the
     * inner loop, and position stays -1 if no row holds the view.
     */
    private val photoClickListener = View.OnClickListener { view ->
        var position = -1
        var childIndex = 0

        val childCount: Int = rowLayouts.size
        var i = 0
        while (i < childCount) {
            val item: LinearLayout = rowLayouts[i]
            for (index in 0 until item.childCount) {
                val v = item.getChildAt(index)

                if (v == view || (v is ViewGroup && v.indexOfChild(view) != -1)) {
                    position = childIndex * 3 + index // should calculate index from current indexes
                    break
                }
            }
            childIndex++
            i++
        }

        mainAct.clearFocus()
        // Only PlaceholderImageView instances get this listener (set in createPickerView), so the
        // cast holds for every click it receives.
        val photoView = view as PlaceholderImageView
        // A slot that already shows a preview opens the edit dialog for that position; an empty
        // slot opens the picker chooser.
        if (photoView.isPreviewImageSet()) {
            openEditDialog(position)
        } else {

            val showFilePicker = field.params?.contains("JalriRaOptionShowFilePicker") == true
            val suppressPhotoOptions = field.params?.contains("JalriRaOptionSuppressPhotoOptions") == true
            pickerHelper.showChooser(showFilePicker, suppressPhotoOptions)
        }
    }

    init {
        field.view = this
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        val maxLimitVal = FormField.getFieldByName(field.screen.hiddenFields, "photo_upload_limit")?.text
        val allowMoreImages = field.params?.contains("JalriRaOptionAllowMoreImages") == true
        // With JalriRaOptionAllowMoreImages and a limit text of "7" the maximum is 7. A missing or
        // non-numeric limit falls back to 3, and without the option it is always 3.
        maxPhotos =
            if (allowMoreImages) maxLimitVal?.let { it.toIntOrNull() } ?: 3 else 3
        // With no "photo_minimum_limit" hidden field, or no usable number in it, no photos are
        // required.
        minPhotos = (FormField.getFieldByName(field.screen.hiddenFields, "photo_minimum_limit")?.text).toIntOrDefault(0)


        val title = field.title?.takeIf { !it.isBlank() } ?: localize("Share up to %s photos with the doctor", maxPhotos).orEmpty()
        // The title is shown when the field has its own non-blank title, or when the maximum is 3.
        // A raised maximum with no field title shows no title at all.
        if ((title.isNotEmpty() && field.title == title) || maxPhotos == 3) {
            titleView = FormTextLabelTextView(mainAct)
            titleView!!.text = title.orEmpty()
            titleView!!.applyTypography( TextStyles.mediumStyle)
            titleView!!.setTextColor(0xFF565757.toInt())
            addView(titleView)
        }

        // For example, a maximum of 7 gives ceil(7 / 3) = 3 rows, and 3 gives a single row.
        val rows: Int = ceil(1.0 * maxPhotos / 3).toInt()

        val layout = LinearLayout(mainAct)
        layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.VERTICAL
        layout.weightSum = rows.toFloat()
        addView(layout)
        rowsContainer = layout

        var pickersCount = maxPhotos
        val color = PulseColors.resolveColor(mainAct, field.color?.takeIf { !it.isBlank() } ?: field.screen?.barColor)

        for (i in 0 until rows) {
            val row = LinearLayout(mainAct)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.topMargin = DensityUtils.intDpToPx(10)

            row.weightSum = 3f
            row.layoutParams = params
            rowLayouts.add(row)
            rowsContainer.addView(row)

            // photos is still empty here, so every row after the first starts hidden until
            // refreshLayout reveals it.
            if (i > 0 && photos.size < 3) {
                row.visibility = View.GONE
            }

            // Each row is filled to three slots until pickersCount runs out, so a maximum of 7
            // gives rows of 3, 3 and 1.
            while (row.childCount < 3 && pickersCount > 0) {
                // The index passed is 1-based. For example, the first slot of the second row gets
                // 1 * 3 + 0 + 1 = 4.
                val picker = createPickerView(row, color, i * 3 + row.childCount + 1)
                pickers.add(picker)
                pickersCount--

                if (SdkTracker.debugMode) {
                    // childCount has already grown by the slot just added, so subtracting one
                    // gives the 0-based position, e.g. 0 for the first slot of the first row.
                    picker.setTag(TagIds.position_tag_key, i * 3 + row.childCount - 1)
                }
            }
        }

        errorView = createErrorView()
        addView(errorView)
    }

    private fun createPickerView(row: LinearLayout, color: Int, index: Int): PlaceholderImageView {
        // The boolean argument is false only for the third slot in a row, because childCount is 2
        // just before that slot is added.
        val picker = PlaceholderImageView(mainAct, row.childCount != 2, index, minPhotos)
        picker.setOnClickListener(photoClickListener)
        row.addView(picker)
        return picker
    }

    private fun openPhotoModal(photo: PhotoUpload) {
        // If the named modal screen is not found, nothing opens and the photo is not added.
        val modal = SdkTracker.screenManager.findScreen(photoModalScreen) ?: return
        modal.data["photo_data"] = photo
        modal.data["photo_modal_action_data"] = this

        val photoUpload = PhotoUploadScreen()
        photoUpload.screenData = modal
        photoUpload.owner = controller
        photoUpload.photoUuid = photo.uuid
        // Editing mode follows the same TDFieldOptionSendBase64 option that decides whether
        // buildValueMap sends base64 data.
        photoUpload.editing = field.params.contains("TDFieldOptionSendBase64")

        val allowCamera = field.params?.contains("JalriRaOptionSuppressPhotoOptions") != true
        photoUpload.allowCamera = allowCamera
        // Camera and gallery are both turned off by the same suppress option, so they are either
        // both allowed or both disallowed.
        val allowGallery = field.params?.contains("JalriRaOptionSuppressPhotoOptions") != true
        photoUpload.allowGallery = allowGallery
        field.screen.barColor?.let {
            photoUpload.screen.barColor = it
        }

        // show modal screen by default.
        val modalController = mainAct.navigationController.modalScreen?.navigator
            ?:mainAct.navigationController
        modalController.showModal(photoUpload, null)
    }

    private fun createErrorView(): TextView {
        val result = AppCompatTextView(context)
        result.id = View.generateViewId()
        result.visibility = View.GONE
        result.compoundDrawablePadding = DensityUtils.intDpToPx(8)

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = DensityUtils.intDpToPx(4)
        params.topMargin = DensityUtils.intDpToPx(8)
        result.layoutParams = params
        result.setTextColor(0xFF000000.toInt())
        result.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.errorIcon, 0, 0, 0)
        result.tintCompoundDrawables(0xFFC9311A.toInt())
        return result
    }

    /**
     * count is the number of images still missing. Any value other than 1 or 2, including 0, 3 or
     * a negative number, gives the generic message.
     */
    private fun getRequiredMessage(count: Int): String? {
        return when (count) {
            1 -> localize("Third image is required")
            2 -> localize("Second and third images are required")
            else -> localize("Image upload is required")
        }
    }

    private fun getErrorMessageByMinLimit(): String? {
        val min = minPhotos
        val photosCount = photos.size
        // The wording that names the missing images is used only when the minimum is exactly 3.
        // For example, with 1 photo, 3 - 1 = 2 gives "Second and third images are required".
        return if (min == 3) {
            getRequiredMessage(min - photosCount)
        } else localize("Provide at least %s images.", min)
    }

    override fun getFieldErrorMessage(): String? {
        val fieldByName = FormField.getFieldByName(this.field.screen.hiddenFields, "photo_minimum_error")
        val text = fieldByName?.text
        // Text in the "photo_minimum_error" hidden field, when not empty, replaces the computed
        // message.
        return if (!text.isNullOrEmpty()) text else getErrorMessageByMinLimit()
    }

    override fun isValid(): Boolean {
        return !errorStatus
    }

    override fun isEditable(): Boolean {
        // Returns true once the number of photos reaches the minimum, so a minimum of 0 always
        // returns true.
        return photos.size >= minPhotos
    }

    override fun reset() {
    }

    /**
     * @return A map of the field name to the attached photos.
     */
    override fun getFieldValue(): Any? {
        return buildValueMap(false)
    }

    /**
     * Each photo becomes a map with uuid and description, using empty strings for nulls. The map
     * also holds the uri when one is set, the file path only when hasImagePath is true, and cached
     * base64 only with the TDFieldOptionSendBase64 option. For example, two photos give {
     * fieldName: [ {...}, {...} ] }.
     */
    fun buildValueMap(hasImagePath: Boolean): HashMap<*, *> {
        val items: ArrayList<HashMap<String, Any?>> = arrayListOf()
        photos.forEach { photo ->
            val attachedItem = hashMapOf<String, Any?>()
            attachedItem["uuid"] = photo.uuid ?: ""
            attachedItem["description"] = photo.title ?: ""

            photo.uri?.let {
                attachedItem["uri"] = it
            }

            if (hasImagePath) {
                attachedItem["image"] = photo.pathTo
            }

            if (field.params.contains("TDFieldOptionSendBase64")) {
                // cached base64
                photo.base64?.let {
                    attachedItem["image_base64"] = it
                }
            }

            items.add(attachedItem)
        }
        val map = HashMap<String, Any>()
        map[field.name] = items
        return map
    }

    override fun photoModalDidFinishWithImage(photo: PhotoUpload, force: Boolean, replaced: String?) {
        // A forced result is base64-encoded on a background thread first. Its duplicate check in
        // applyPhoto compares the encoded hash, so the list must not change until encoding is
        // done.
        if (force) {
            // Encoding runs on a background thread; the photo list is updated on the UI thread
            // once base64 and base64hashCode have been written.
            ThreadFactory.newThread({
                encodeBase64(photo)
                post { applyPhoto(photo, force, replaced) }
            },"getBase64String").start()
            return
        }
        applyPhoto(photo, force, replaced)
    }

    /**
     * Removes stale entries first and then appends the new photo, so it always ends up last. A
     * forced photo drops any entry with the same encoded hash. Otherwise an entry is dropped when
     * its uuid matches the photo's uuid or the replaced uuid. For example, uuids a, b, c with
     * replaced = b leave a, c, new.
     */
    private fun applyPhoto(photo: PhotoUpload, force: Boolean, replaced: String?) {
        val photoIterator = photos.iterator()
        while (photoIterator.hasNext()) {
            val x = photoIterator.next()
            if (force) {
                if (x.base64hashCode  == photo.base64hashCode) photoIterator.remove()
            } else if (x.uuid == photo.uuid) {
                photoIterator.remove()
            } else if (replaced != null && replaced == x.uuid) {
                photoIterator.remove()
            }
        }
        photos.add(photo)

        refreshLayout()
    }

    /**
     * Streams the image in 10 KB chunks through a Base64 encoder. On any exception the error is
     * logged and base64 stays unset, yet applyPhoto still adds the photo.
     */
    private fun encodeBase64(photo: PhotoUpload) {
        try {
            val inputStream = AttachmentPicker2.openUriStream(mainAct, photo)
            val buffer = ByteArray(1024 * 10)
            var bytesRead: Int
            val output = ByteArrayOutputStream()
            val output64 = Base64OutputStream(output, Base64.DEFAULT)

            while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                output64.write(buffer, 0, bytesRead)
            }
            // Closing the encoder flushes the last partial group and padding, so this must run
            // before the buffer is read.
            output64.close()

            photo.base64 = output.toString()
            photo.base64hashCode = output.toString().hashCode()
        } catch (e: java.lang.Exception) {
            DebugLog.logError(this, "error encoding base64")
        }
    }

    override fun setErrorStatus(error: Boolean) {
        this.errorStatus = error
        beginTransition()

        // show/hide title error indication
        titleView?.setTextColor(if (error) 0xFFC9311A.toInt() else 0xFF565757.toInt())

        // show/hide error message
        val e = error && !errorView.text.isNullOrEmpty()
        // The error line appears only when there is an error and a message has been set with
        // setErrorMessage.
        errorView.visibility = if (e) VISIBLE else GONE

        // Only the empty slots show the error state. For example, with 1 photo and 3 slots, slots
        // 1 and 2 are marked.
        pickers.forEachIndexed { index, view ->
            if (index > photos.size - 1) {
                view.setErrorStatus(error)
            }
        }
    }

    override fun validate() {
        titleView?.applyTypography(TextStyles.mediumStyle)
    }

    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*, *>) {
            return
        }

        // Ignored unless the map has an "attached_images" list. Every entry must be a HashMap, or
        // the cast throws. Loaded photos are appended to any already in the list.
        val attachedImages = value["attached_images"] as? ArrayList<*> ?: return
        attachedImages.forEach {
            val map = it as HashMap<*, *>
            val photo = PhotoUpload(map["image"] as String?, map["description"] as String?, map["uuid"] as String?)
            (map["uri"] as? Uri)?.let {
                photo.uri = it
            }
            photos.add(photo)
        }

        // Thumbnails are sized from slot widths, so the redraw waits for the first layout pass
        // with a non-zero width; the listener then removes itself.
        rowsContainer.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                if (rowsContainer.width != 0) {
                    refreshLayout()
                    rowsContainer.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    private fun refreshLayout() {
        // Images
        var width = 0
        // If a slot has not been measured yet, the last non-zero width seen is reused. Slots
        // beyond the photo count are reset to empty.
        pickers.forEachIndexed { index, view ->
            if (index < photos.size) {
                val photo = photos[index]
                if (view.width != 0) {
                    width = view.width
                }
                AttachmentPicker.loadThumbnail(context, width, view,
                    photo.uri, photo.pathTo)
            } else {
                view.reset()
            }
        }

        // One more slot than there are photos is shown, leaving one empty slot for adding. For
        // example, 4 photos with 7 slots gives rowCount 5. Row 0 is shown, then rowCount 2 shows
        // the first two slots of row 1 and sets its third slot INVISIBLE. Row 2 stays hidden.
        var rowCount = photos.size + 1
        var rowIndex = 0
        while (rowCount > 0 && rowIndex < rowLayouts.size) {
            rowLayouts[rowIndex].visibility = View.VISIBLE
            if (rowCount < 4) {
                // When rowCount is exactly 3, this gives 0 and shows nothing; the case for 3 below
                // then makes the third slot of a later row visible.
                val itemCount: Int = rowCount % 3
                for (index in 0 until itemCount) {
                    rowLayouts[rowIndex].getChildAt(index).visibility = View.VISIBLE
                }
            }

            if (rowIndex > 0 && rowLayouts[rowIndex].childCount == 3) {
                when (rowCount) {
                    1 -> {
                        rowLayouts[rowIndex].getChildAt(2).visibility = View.INVISIBLE
                        rowLayouts[rowIndex].getChildAt(1).visibility = View.INVISIBLE
                    }
                    2 -> rowLayouts[rowIndex].getChildAt(2).visibility = View.INVISIBLE
                    3 -> rowLayouts[rowIndex].getChildAt(2).visibility = View.VISIBLE
                }
            }

            rowCount -= 3
            rowIndex++
        }

        // This only clears the error once the minimum is met; it never sets it.
        if (photos.size >= minPhotos) {
            setErrorStatus(false)
        }

        // Hides every row past the last one needed for the current photo count.
        if (rowIndex < rowLayouts.size) {
            while (rowIndex < rowLayouts.size) {
                rowLayouts[rowIndex].visibility = View.GONE
                rowIndex++
            }
        }
    }

    private fun openEditDialog(index: Int) {
        val screen = field.screen ?: return
        // Nothing opens if the screen has no "edit_photo" dialog.
        val dialog = screen.dialogs.firstOrNull { it.name == "edit_photo" } ?: return
        val fields = dialog.fields

        FormField.getFieldByName(fields, "remove")?.apply {
            setActionData("index", index)
        }

        FormField.getFieldByName(fields, "edit")?.apply {
            // With JalriRaOptionDisableEdit the edit entry is taken out of the dialog's field list
            // itself, so it stays removed for later openings of this dialog.
            if (field.params?.contains("JalriRaOptionDisableEdit") == true) {
                // With JalriRaOptionDisableEdit the edit entry is taken out of the dialog's field
                // list itself, so it stays removed for later openings of this dialog.
                fields.remove(this)
            } else {
                setActionData("index", index)
            }
        }

        // show select chooser modal dialog
        mainAct.showDialog(controller, dialog)
    }

    fun removePhoto(i: Int) {
        // Later photos shift down one slot, and the refresh moves their thumbnails to match.
        photos.removeAt(i)
        refreshLayout()
    }

    /**
     * Returns the backing list itself, so changes made through it are not redrawn until something
     * calls refreshLayout.
     */
    fun getPhotosArray() = photos

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(ViewIds.bottomMargin)
    }

    override fun getField(): FormField {
        return field
    }

    override fun setErrorMessage(failureMessage: String?) {
        errorView.text = failureMessage
    }

    fun openPhotoAt(i: Int) {
        openPhotoModal(photos[i])
    }

    /**
     * Resolved on the first transition and then cached, including a null result when there is no
     * scene root and no ViewGroup parent at that moment.
     */
    private val sceneRootLazy: ViewGroup? by lazy {
        // Animation has to be associated with scene root which will define transition animation area.
        val result = ViewHelpers.findAncestorGroup(this, ItemIds.sceneRoot)

        // Fallback: In case of no scene root found just use container view as scene root.
        result ?: parent as? ViewGroup
    }

    private fun beginTransition() {
        sceneRootLazy?.let {
            TransitionManager.beginDelayedTransition(it)
        }
    }

    /**
     * Factory to dynamically create the field view.
     */
    companion object Factory {
        /**
         * group must not be null, because the !! throws. The return value is whatever
         * addFieldToGroup reports.
         */
        fun show(context: MainActivity, group: ViewGroup?,
                 field: FormField, index: Int,
                 controller: BaseScreen): Boolean {

            // create the view
            val widget = PhotoField(context, controller,field)

            // add widget to the group
            val result = FormScreenBuilder.helper.addFieldToGroup(context, group!!,
                index, widget, field)

            // apply layout params
            FormScreenBuilder.helper.applyFieldMargins(context, field)

            return result
        }
    }
}
