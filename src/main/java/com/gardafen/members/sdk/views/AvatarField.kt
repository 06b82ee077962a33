/*
 * Builds a horizontal row for a form field: a square avatar on the left and the field title in
 * black on the right. The avatar is the field image, circle-cropped, or the title's initials in
 * white on a drawable background when the image is blank. The create factory builds the row, adds
 * it to the root at the given index, and applies the field margins only when the root is a
 * ConstraintLayout. The row holds no input, so its FormElement value methods do nothing and its
 * value is null.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import app.ui.form.FormScreenBuilder
import imageloader.ImageLoader
import app.res.DimenIds
import app.res.DrawableIds
import app.ui.DimenUtils
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.util.initials

/**
 * Row showing the avatar image, or the initials of the title when there is no image,
 * next to the field title.
 */
class AvatarField(context: Context, private val field: FormField) : LinearLayout(context),
		FormElement {

	companion object AvatarFieldFactory {

		/**
		 * Always returns true, so a caller cannot tell from the result whether anything went
		 * wrong.
		 */
		fun create(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
			val view = AvatarField(context, field)
			FormScreenBuilder.helper.addViewToGroup(view, root, index)
			if (root is ConstraintLayout) {
				FormScreenBuilder.helper.applyFieldMargins(context, field)
			}
			return true
		}
	}

	/**
	 * The layout params in init also set a bottom margin of 0, so any space below the row has to
	 * come from the next view.
	 */
	override fun getBottomMargin(): Int = 0

	override fun getField(): FormField = field
	private val avatarView: View
	private val titleView: TDTextView

	init {
		val layoutParams = LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		)
		val horizontalMargins = DimenUtils.getDimenPixelOffset(context, DimenIds.horizontalMargin)
		val topMargin = DimenUtils.getDimenPixelOffset(context, DimenIds.avatarTopMargin)
		// The left and right margins are both horizontalMargin, the top is avatarTopMargin, and
		// the bottom is 0.
		layoutParams.setMargins(horizontalMargins, topMargin, horizontalMargins, 0)
		this.layoutParams = layoutParams

		orientation = HORIZONTAL
		gravity = Gravity.CENTER_VERTICAL

		val avatarImage: String = field.image
		// A whitespace-only image string counts as no image, so the initials are shown instead.
		if (!avatarImage.isBlank()) {
			avatarView = (ImageView(context)).also { imageView ->
				imageView.scaleType = ImageView.ScaleType.CENTER_CROP
				// The context must be a MainActivity, or the cast below throws ClassCastException.
				ImageLoader.loadImageWithOptions(
					context = context as MainActivity,
					imageUrl = avatarImage,
					view = imageView,
					callback = null,
					rawUrl = false,
					circleCrop = true
				)
			}
		} else {
			avatarView = (TDTextView(context, null)).also { textView ->
				textView.background = ContextCompat.getDrawable(context, DrawableIds.avatarBackground)
				textView.gravity = Gravity.CENTER
				textView.text = field.title.initials()
				textView.setTextColor(Color.WHITE)
				FontStyle.setFont(textView, FontFactory.fontRegular())
				// The initials are hidden from accessibility because they repeat the title text
				// shown next to them.
				textView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
			}
		}


		val avatarSize = DimenUtils.getDimenPixelOffset(context, DimenIds.avatarSize)
		val avatarMarginEnd = DimenUtils.getDimenPixelOffset(context, DimenIds.avatarEndMargin)

		// Both avatar variants use the same square size, and the end margin separates the avatar
		// from the title.
		val avatarLayoutParams = LinearLayout.LayoutParams(
			avatarSize, avatarSize).also { params ->
			params.setMargins(0, 0, avatarMarginEnd, 0)
		}

		avatarView.layoutParams = avatarLayoutParams

		addView(avatarView)

		titleView = TDTextView(context, null).also { textView ->
			textView.text = field.title
			textView.setTextColor(Color.BLACK)
			FontStyle.setFont(textView, FontFactory.fontRegular().withMediumBodySize(context))
		}
		addView(titleView)

		// Always add the group to the accessibility tree
		importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

		// Links the field back to this row.
		field.view = this
	}


	override fun validate() {}

	override fun getFieldValue(): Any? = null

	override fun setFieldValue(value: Any?) {}

	override fun reset() {}
}
