/*
 * Builds the chat row view for one form field and inserts it into a parent group. addMessageView
 * picks one of four view types in a fixed priority order and builds a color manager for the views
 * that take one. It then adds the view at the given index and records it on the field. The two
 * private theme builders and ChatColorProvider exist only to supply those colors.
 */
package chat.factory

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import chat.ChatParticipant
import app.base.BaseScreen
import app.res.ColorRes
import app.ui.form.FormScreenBuilder
import app.ui.getFieldData
import app.ui.hasMessagingOption
import app.ui.util.AttachmentJsonReader
import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.ActionMessageView
import com.gardafen.members.sdk.views.chat.AttachmentDocumentChatView
import com.gardafen.members.sdk.views.chat.AttachmentImageChatView
import com.gardafen.members.sdk.views.chat.ParticipantBubbleView
import org.json.JSONArray
import org.json.JSONObject
import palette.ColorRole

internal class ChatMessageFactory {

    companion object {
        /**
         * Color manager for both attachment views; its timestamp color falls back to the muted
         * resource through ChatColorProvider.
         */
        private fun buildColorTheme(context: Context, field: FormField): ColorManager =
            ChatColorProvider(context, ColorSet.fromConfig(context, field))

        /**
         * Action views get the field's configured colors plus the accent, white and muted colors.
         */
        private fun buildBubbleTheme(context: Context, field: FormField): ColorManager {
            val colorSet = ColorSet.fromConfig(context, field)
            return ActionMessageView.ActionColorSet(
                context,
                colorSet,
                ContextCompat.getColor(context, ColorRes.accent),
                Color.WHITE,
                ContextCompat.getColor(context, ColorRes.muted)
            )
        }

        internal class ChatColorProvider(
            private val appContext: Context,
            colorSet: ColorSet
        ) : DefaultColorManager(colorSet, appContext) {
            /**
             * A color from ColorManager.Defaults.resolveColor wins; only when it is null does
             * TIMESTAMP use the muted resource and every other role defer to DefaultColorManager.
             */
            override fun getColorInt(colorName: ColorRole): Int =
                ColorManager.Defaults.resolveColor(appContext, colorName, colorSet.palette) ?: when (colorName) {
                    ColorRole.TIMESTAMP -> ContextCompat.getColor(appContext, ColorRes.muted)
                    else -> super.getColorInt(colorName)
                }
        }

        /**
         * Checks only the first element, so the array must be non-empty; a non-object element or a
         * missing type gives false.
         */
        private fun isDocumentAttachment(array: JSONArray): Boolean {
            return (array[0] as? JSONObject)?.optString("type") == "document"
        }

        fun addMessageView(
            activity: MainActivity,
            root: ViewGroup,
            field: FormField,
            i: Int,
            controller: BaseScreen
        ): Boolean {
            // The views read the sender as a ChatParticipant under "participant".
            field.getFieldData()?.optJSONObject("participant")?.let {
                field.data["participant"] = ChatParticipant.fromJsonOrNull(it)
            }
            val array = AttachmentJsonReader.readArray(field)
            // A messaging option wins even when attachments exist. One attachment of type document
            // gives the document view; two documents, or one image, give the image view.
            val view: FrameLayout = when {
                field.hasMessagingOption() -> {
                    val colors = buildBubbleTheme(activity, field)
                    ActionMessageView(activity, field, colors, controller)
                }

                array != null && array.length() > 0 -> {
                    val colors = buildColorTheme(activity, field)
                    when {
                        array.length() == 1 && isDocumentAttachment(array) ->
                            AttachmentDocumentChatView(activity, field, colors, controller)

                        else ->
                            AttachmentImageChatView(activity, field, colors, controller)
                    }
                }

                else -> {
                    // The only branch built without a color manager.
                    ParticipantBubbleView(activity, field, controller)
                }
            }
            FormScreenBuilder.helper.addViewToGroup(view, root, i)
            field.view = view
            // Only a ConstraintLayout parent gets the margin step.
            if (root is ConstraintLayout) {
                FormScreenBuilder.helper.applyFieldMargins(activity, field)
            }
            // Always true; no branch reports failure.
            return true
        }

    }
}
