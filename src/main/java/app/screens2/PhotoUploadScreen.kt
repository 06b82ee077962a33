/*
 * Shows a photo taken from the screen data under "photo_data" and lets the user rename it, pick an
 * attachment type, replace it through a picker and submit it. bindScreen edits the model fields
 * first: it sets the name, and turns the preview into a web icon for non-image files. After the
 * base binding it keeps the views, loads the preview and creates the picker. Submitting through
 * the "/photo_uploads" action or the "addPhotoToConsult" custom action leads to
 * handlePhotoModalResult. That method either starts UploadPhotoTask or, in edit mode, hands the
 * photo to a PhotoModalListener and goes back. photoUuid, editing, allowCamera and allowGallery
 * are read here but never set in this class.
 */
package app.screens2

import android.os.Build
import android.view.inputmethod.EditorInfo
import app.base.BaseScreen
import app.tasks.AsyncTaskRunner
import app.ui.AttachmentPicker
import app.ui.AttachmentPicker2
import app.ui.PhotoModalListener
import app.ui.UploadPhotoTask
import app.ui.util.localizeOrEmpty
import com.gardafen.members.sdk.api.FileAttachment
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoUpload
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.PhotoField
import com.gardafen.members.sdk.views.PhotoView

/**
 * Screen for uploading a photo.
 */
class PhotoUploadScreen : BaseScreen() {
    private var attachmentTypeField: FormField? = null
    private var photoNameField: FormField? = null
    private var photoPreviewField: FormField? = null

    /**
     * Set in bindScreen and replaced by applyPhoto; reading it before bindScreen throws
     * UninitializedPropertyAccessException.
     */
    lateinit var photo: PhotoUpload
    lateinit var owner: BaseScreen
    // UUID of a photo in edit mode
    var photoUuid : String? = null
    /**
     * Passed unchanged to the listener in edit mode.
     */
    var editing = false

    /**
     * Passed to the picker options when the user chooses to change the photo.
     */
    var allowCamera = false
    var allowGallery = false

    private var preview: PhotoView? = null
    /**
     * Taken from the "addToConsultButton" field's view in bindScreen.
     */
    @JvmField
    var consultButton: CtaFieldView? = null

    companion object {
        /**
         * Computed once, when the companion object is initialized.
         */
        @JvmField
        val uploadErrorTitle = localizeOrEmpty("Upload Error")
    }

    override fun performAction(action: Action?, field: FormField?) {
        // Only the action value is checked; any action whose value is "/photo_uploads" submits,
        // whatever its type.
        when (action?.value) {
            "/photo_uploads" -> handlePhotoModalResult()
            else -> super.performAction(action, field)
        }
    }

    override fun bindScreen(screen: Screen) {
        // Parse photo
        photo = screen.data["photo_data"] as PhotoUpload

        photoNameField = FormField.getFieldByName(screen.fields, "photoName")
        attachmentTypeField = FormField.getFieldByName(screen.fields, "ref_attachment_type_cd")
        photoPreviewField = FormField.getFieldByName(screen.fields, "photoPreview")

        // Apply photo properties to UI fields
        photoNameField?.let {
            it.text = photo.title
            it.color = screen.barColor
        }

        val extension = photo.getFileExtension(activity)

        photoPreviewField?.let {
            it.accessibilityLabel = photo.fileNameWithoutExtension ?: localizeOrEmpty("Preview")
            // A non-image file gets a web image icon chosen by extension. For example, an
            // extension value of pdf would give "/api/v2/images/pdf_icon.png".
            if (isNonImageFormat(extension)) {
                it.type = "webImage"
                it.params.add("JalriRaOptionTextAlignCenter")
                it.image = "/api/v2/images/${extension.extension}_icon.png"
                it.text = "{400,400}"
            }
        }

        super.bindScreen(screen)

        // Keep references to UI controls
        preview = photoPreviewField?.view as? PhotoView
        consultButton = FormField.getFieldByName(screen.fields, "addToConsultButton")?.view as? CtaFieldView

        // Edit mode, change button caption
        if (photoUuid != null && consultButton != null) {
            consultButton?.setText(localizeOrEmpty("Save changes"))
        }

        // Load preview
        applyPhoto(photo)

        // Create image picker
        attachmentPicker = AttachmentPicker(activity) { if (it != null) applyPhoto(it) }
        // Called after the base binding, since it needs the name field's edit text.
        configureImeOptions()
    }

    private fun handlePhotoModalResult() {
        // The type is taken from the attachment type view only when that view exists.
        getAttachmentTypeView()?.let { photo.type = it.fieldValue }
        // The direct callback path is taken only in edit mode (photoUuid set) when the modal data
        // holds a PhotoField; any other case, including a new
        // photo, uploads through UploadPhotoTask.
        if (photoUuid == null || screenData.data["photo_modal_action_data"] !is PhotoField) {
            // The "PhotoModal" screen finishes with its form params before the upload task starts.
            if (screenData.name == "PhotoModal") {
                finishWith(formParams)
            }
            AsyncTaskRunner.execute(UploadPhotoTask(this))
        } else {
            // The data stored under photo_modal_action_data was checked above to be a PhotoField,
            // which is a PhotoModalListener.
            val handler = screenData.data["photo_modal_action_data"] as PhotoModalListener
            // The edit UUID and the current name are copied onto the photo before it goes to the
            // listener.
            photo.uuid = photoUuid
            getPhotoNameView()?.let { photo.title = it.fieldValue }
            handler.photoModalDidFinishWithImage(photo, editing)
            activity.onBackPressed()
        }
    }

    override fun onCustomAction(name: String) {
        when (name) {
            "addPhotoToConsult" -> handlePhotoModalResult()
            "changePhoto" -> openPhotoPicker()
            else -> super.onCustomAction(name)
        }
    }

    private fun openPhotoPicker() {
        // Camera and gallery are offered according to allowCamera and allowGallery, in radio mode.
        attachmentPicker.showOptions(AttachmentPicker.PickerOptions(allowCamera, allowGallery, false, null), AttachmentPicker2.PickerMode.RADIO)
    }

    private fun applyPhoto(value: PhotoUpload) {
        photo = value
        val extension = value.getFileExtension(activity)
        preview?.let {
            // Non-image files are not shown in the preview
            if (!isNonImageFormat(extension)) {
                it.setPhoto(value)
            }
        }
        if (!isPhotoReady(value)) {
            // Show an error when the photo has neither a usable path nor a URI
            activity.handler.postDelayed({
                activity.setLoading(false)
                activity.showError(localizeOrEmpty("Download Error"))
            }, 300)
        }
    }

    /**
     * Below Android Q (API 29), a non-empty pathTo is enough; otherwise a non-null uri is needed.
     * For example, on API 28 with pathTo "" and no uri the result is false, and on API 30 a path
     * alone is also false. A null photo is always false.
     */
    fun isPhotoReady(photo: PhotoUpload?) : Boolean {
        photo ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            photo.pathTo?.isNotEmpty()?.let { if (it) return true }
        }
        if (photo.uri == null) return false
        return true
    }

    private fun getAttachmentTypeView(): FormFieldView? {
        return attachmentTypeField?.view as? FormFieldView
    }

    fun getPhotoNameView(): FormFieldView? {
        return photoNameField?.view as? FormFieldView
    }

    /**
     * Only PNG, GIF, JPG and JPEG count as images; every other file type returns true.
     */
    private fun isNonImageFormat(fileType : FileAttachment.FileType): Boolean {
        if (fileType == FileAttachment.FileType.PNG ||
            fileType == FileAttachment.FileType.GIF ||
            fileType == FileAttachment.FileType.JPG ||
            fileType == FileAttachment.FileType.JPEG) {
            return false
        } else {
            return true
        }
    }

    fun configureImeOptions() {
        // Sets the name field's keyboard action to Done.
        getPhotoNameView()?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }
}
