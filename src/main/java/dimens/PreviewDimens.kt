package dimens

import app.res.R

/**
 * Sizes of the camera preview shown before a visit.
 */
object PreviewDimens {
    /**
     * Height of the preview.
     */
    val PREVIEW_HEIGHT: Int = R.dimen.camera_preview_height
}
