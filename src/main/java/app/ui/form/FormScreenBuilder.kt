/*
 * Builds Android views for form fields described by FormField data and places them into a screen's
 * view groups. addRow picks a per-type factory from the field type, then finishes the created
 * field.view: it sets the id and style, registers the view with the screen, and wires click
 * listeners, tags and the accessibility and visibility params. layoutContainer adds a container's
 * child fields through addRow, then turns each child's Layout2 into rules on the container's
 * ConstraintSet (size, parent alignment, anchors, barriers, margins) and applies them in a single
 * pass. The companion holds static placement helpers that merge partial-width and single-line
 * fields into shared rows. reset reorders the screen's existing field views to match the main
 * section's field order.
 */
package app.ui.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import chat.factory.ChatMessageFactory
import com.gardafen.members.sdk.views.ChatBubbleView
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import app.panel.BorderedPanelView
import app.res.DimenIds
import app.res.DrawableIds
import com.gardafen.members.sdk.views.FormOptionListView
import app.res.ItemIds
import app.screens2.ScreenHost
import app.ui.AppLog
import app.ui.AppUtils
import app.ui.PulseColors
import app.ui.FormElement as FieldView
import app.ui.ViewUtils.createCenteredImageView
import app.ui.defaultTopMargin
import app.ui.util.getActionEventStates
import app.ui.util.getActionEventStatesTags
import app.ui.util.hasOnClickEvent
import app.ui.util.hideFromAccessibility
import app.ui.util.setTags
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.data.ScreenLayout
import com.gardafen.members.sdk.views.AnimatedDotsView
import com.gardafen.members.sdk.views.AuthWebView
import com.gardafen.members.sdk.views.CallToActionButton
import app.video.CameraPreviewView
import com.gardafen.members.sdk.views.CarouselContainerView
import com.gardafen.members.sdk.views.CarouselField
import com.gardafen.members.sdk.views.ChatFieldTextView
import com.gardafen.members.sdk.views.CheckboxField
import com.gardafen.members.sdk.views.CheckboxFieldGroupView
import com.gardafen.members.sdk.views.ClickableFieldView
import com.gardafen.members.sdk.views.ContainerSpacerView
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.FieldFlowView
import com.gardafen.members.sdk.views.FieldImageView
import com.gardafen.members.sdk.views.FieldLoadingView
import com.gardafen.members.sdk.views.FormBulletView
import com.gardafen.members.sdk.views.FormFieldCell
import com.gardafen.members.sdk.views.FormLinkView
import com.gardafen.members.sdk.views.FormFieldView as FormTextField
import com.gardafen.members.sdk.views.FormTextLabelView
import com.gardafen.members.sdk.views.HtmlDataView
import com.gardafen.members.sdk.views.IconButton
import com.gardafen.members.sdk.views.ImageLabelButton
import com.gardafen.members.sdk.views.LoveAppView
import com.gardafen.members.sdk.views.MapFieldView
import com.gardafen.members.sdk.views.MessageField
import com.gardafen.members.sdk.views.MultiEntryField
import com.gardafen.members.sdk.views.OptionSelectorView
import com.gardafen.members.sdk.views.PhotoField
import com.gardafen.members.sdk.views.PhotoTakerLayout
import com.gardafen.members.sdk.views.PhotoView
import com.gardafen.members.sdk.views.RadioButtonField
import com.gardafen.members.sdk.views.RatingFieldView
import com.gardafen.members.sdk.views.SleepTrackerFieldView
import com.gardafen.members.sdk.views.SliderField
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.StepperFieldView
import com.gardafen.members.sdk.views.AvatarField
import com.gardafen.members.sdk.views.ChipGroupField
import timepicker.TimePickerView
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.TabBarView
import com.gardafen.members.sdk.views.ToggleFieldView
import com.gardafen.members.sdk.views.VideoPlayerView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.WebViewField
import com.gardafen.members.sdk.views.YesNoOptionCell
import com.gardafen.members.sdk.views.calendar.CalendarSlotsFieldView
import com.gardafen.members.sdk.views.calendar.FormCalendarPicker
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import fieldaction.FieldActionEvent
import formfields.FormFieldView
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds and attaches field views for one screen. activity is passed to every view factory as the
 * Context, and viewController supplies the container, the screen data and the action callbacks.
 */
class FormScreenBuilder(
    private val activity: MainActivity,
    val viewController: BaseScreen,
) : FieldRowAdder {

    /**
     * Holds the same object as viewController, typed as ScreenHost, for the factories whose
     * signatures take a ScreenHost instead of a BaseScreen.
     */
    private val viewControllerRef: ScreenHost = viewController

    /**
     * Reorders the screen container's field views to follow the "main" section of the layout whose
     * minWidth is 0. Example: the children are named [a, b, c] and the section lists [c, a, x].
     * desiredOrder is [c, a], which differs from [a, b, c], so all views are removed and only c
     * and then a are added back. b is not re-added because the section does not list it. Children
     * that are not FieldView are also not re-added.
     */
    override fun reset() {
        if (viewController.screenData.params.contains("TDScreenOptionIgnoreScreenLayout")) {
            return
        }
        val rootLayout = viewController.container
        val mainSection = findMainSection(this) ?: return

        // Takes the (name, view) pairs in the current child order, so the list comparison below
        // also detects pure reordering.
        val existingNamed = collectNamedChildren(rootLayout)
        val existingOrder = existingNamed.map { it.first }
        val desiredOrder = mainSection.fields.filter { it in existingOrder }

        // List equality: when the same names already appear in the same order, nothing is removed
        // or re-added.
        val shouldRearrange = desiredOrder != existingOrder
        AppLog.debug(
            this,
            "shouldRearrange on width(${viewController.screenWidth}) change: $shouldRearrange, " +
                "section fields: ${mainSection.fields}",
        )
        if (!shouldRearrange) return

        rootLayout.removeAllViews()
        for (name in mainSection.fields) {
            // When a name is repeated in the section, firstOrNull finds the same view again.
            // Adding a view that already has a parent throws, and the catch lets the loop move on
            // to the remaining names.
            val match = existingNamed.firstOrNull { it.first == name } ?: continue
            try {
                rootLayout.addView(match.second)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Creates the view for one field, inserts it into root and then finishes it. A null index
     * becomes -1, which the helpers pass to ViewGroup.addView to append at the end. Returns the
     * factory's result, which is false for an unknown type. The finishing steps still run whenever
     * field.view is non-null.
     */
    override fun addRow(root: ViewGroup, index: Int?, field: FormField): Boolean {
        val i = index ?: -1
        if (field.params.contains("DropdownConditional") ||
            field.params.contains("DropdownConditionalSwitch")
        ) {
            // Conditional dropdown fields lose their top and bottom padding before their view is
            // built.
            field.padding.apply { top = 0f; bottom = 0f }
            field.topMargin = 0
        }
        // The top margin is set before the factory runs so that builders reading field.topMargin,
        // such as createDivider, see it. The JalriRaOptionSkipVerticalPadding param forces 0.
        // Without it the margin is defaultTopMargin(root).
        if (field.params != null && field.params.contains("JalriRaOptionSkipVerticalPadding")) {
            field.topMargin = 0
        } else {
            field.topMargin = defaultTopMargin(root)
        }

        // Dispatches on field.type. Each branch builds the view, inserts it at i and reports
        // success. The container, carousel and flow branches receive this builder so their nested
        // fields can be built with the same rules. "unread_message" and "systemServiceMessage"
        // share one factory.
        val handled = when (field.type) {
            "callToActionButton", CallToActionButton.settingsButtonId ->
                CallToActionButton.addCallToActionButton(activity, root, field, i)
            "formTextField" -> FormTextField.addToRoot(activity, root, field, i, viewController)
            "text" -> this.addTextField(field, root, i)
            FormTextLabelView.TYPE -> FormTextLabelView.addToRoot(activity, root, field, i, viewControllerRef)
            CheckboxFieldGroupView.containerTag ->
                CheckboxFieldGroupView.create(activity, root, field, i, viewControllerRef)
            RadioButtonField.typeName -> RadioButtonField.create(activity, root, field, i, viewControllerRef)
            FormBulletView.bulletType -> FormBulletView.attachTo(activity, root, field, i)
            FormLinkView.TYPE -> FormLinkView.addToRoot(activity, root, field, i)
            "photoPicker" -> PhotoField.show(activity, root, field, i, viewController)
            "formImage" -> PhotoView.addToRoot(activity, root, field, i)
            SwitchFieldView.tagName -> SwitchFieldView.create(activity, root, field, i)
            FormOptionListView.type -> FormOptionListView.addToRoot(activity, root, field, i, viewControllerRef)
            SliderField.TYPE -> SliderField.create(activity, root, field, i)
            SpinnerFieldView.tagName -> SpinnerFieldView.create(activity, root, field, i, viewControllerRef)
            MultiEntryField.cellTypeName -> MultiEntryField.addToGroup(activity, root, field, i, viewController)
            PhotoTakerLayout.PHOTO_TAKER_TYPE -> PhotoTakerLayout.attach(activity, root, field, i)
            "bar" -> this.addBarField(field, root, i)
            ImageLabelButton.buttonTypeName -> ImageLabelButton.addToGroup(activity, root, field, i)
            IconButton.iconButtonType -> IconButton.create(activity, root, field, i)
            "webImage" -> WebImageView.addTo(activity, root, field, i)
            "image" -> FieldImageView.addToRoot(activity, root, field, i)
            LoveAppView.TYPE -> LoveAppView.addToRoot(activity, root, field, i)
            TabBarView.TYPE -> TabBarView.addToRoot(activity, root, field, i)
            RatingFieldView.tagName -> RatingFieldView.create(activity, root, field, i)
            "mapViewField" -> MapFieldView.addToRoot(activity, root, field, i)
            WebViewField.TYPE -> WebViewField.create(activity, root, field, i, viewController)
            "authenticatedWebView" -> AuthWebView.show(activity, root, field, i, viewController)
            CarouselField.typeName -> CarouselField.create(activity, root, field, i)
            "segmentControlField" -> OptionSelectorView.create(activity, root, field, i)
            CarouselContainerView.getCarouselTag() ->
                CarouselContainerView.create(activity, root, field, i, this)
            VideoPlayerView.TAG_NAME -> VideoPlayerView.create(activity, root, field, i)
            YesNoOptionCell.cellWithSubtitleId -> YesNoOptionCell.addYesNoCell(activity, root, field, i)
            AnimatedDotsView.TYPE -> AnimatedDotsView.create(activity, root, field, i)
            FormFieldCell.MENU_BUTTON -> FormFieldCell.create(activity, root, field, i)
            CheckboxField.CELL_TYPE -> CheckboxField.create(activity, root, field, i)
            ChatFieldTextView.TYPE -> ChatFieldTextView.create(activity, root, field)
            "messageRoomBubble" -> ChatMessageFactory.addMessageView(activity, root, field, i, viewController)
            ChatBubbleView.CHAT_BUBBLE -> ChatBubbleView.addBubble(activity, root, field, i, viewControllerRef)
            "suggestionChips" -> ChipGroupField.create(activity, root, field, i, viewControllerRef)
            CalendarSlotsFieldView.FORM_KEY ->
                CalendarSlotsFieldView.createAndAttach(activity, root, field, i, viewControllerRef)
            FormCalendarPicker.tag -> FormCalendarPicker.create(activity, root, field, i, viewControllerRef)
            StepperFieldView.type -> StepperFieldView.addToRoot(activity, root, field, i)
            "dateDelimiter" -> DateDelimiterView.addToRoot(activity, root, field, i)
            "unread_message" -> MessageField.create(activity, root, field, i)
            "personThumbnail" -> AvatarField.create(activity, root, field, i)
            "borderedPanel" -> BorderedPanelView.addToRoot(activity, root, field, i)
            "container" -> FieldContainerView.attachContainer(activity, root, field, i, this)
            "containerSpacer" -> ContainerSpacerView.addToRoot(activity, root, field, i)
            "systemServiceMessage" -> MessageField.create(activity, root, field, i)
            ToggleFieldView.type -> ToggleFieldView.addToRoot(activity, root, field, i)
            "sleep_tracker_progress_bar" -> SleepTrackerFieldView.create(activity, root, field, i)
            "FAB" -> FieldLoadingView.create(activity, root, field, viewControllerRef)
            "decoratorView" -> ClickableFieldView.create(activity, root, field, i)
            "cameraPreview" -> CameraPreviewView(activity).let { preview ->
                addViewToGroup(preview, root, i)
                // The preview is stored on the field so that the finishing steps below act on it
                // like any factory-built view.
                field.view = preview
                true
            }
            "flow" -> FieldFlowView.addToRoot(activity, root, field, i, this)
            "timePicker" -> TimePickerView.create(activity, root, field, i)
            "htmlData" -> addViewToGroup(HtmlDataView(activity, field), root, i).let { true }
            else -> false
        }

        // Everything below needs a view. A field whose factory did not set field.view gets no id,
        // style, registration or listeners.
        val view = field.view
        if (view != null) {
            // A view whose id is -1 gets a generated id, because the ConstraintSet rules and
            // anchor lookups in layoutContainer address views by id.
            if (view.id == -1) {
                field.view.id = View.generateViewId()
            }
            val layout = field.layout
            if (layout != null) {
                // Text styling from the layout is applied only to TextView instances and
                // CallToActionButton.
                if (isTextLike(view)) {
                    applyTextStyle(view, layout)
                }
                val cornerRadius = layout.cornerRadius
                // The layout background colour is set directly only when there is no corner radius
                // (null or 0). Tab bars and containers are excluded, so a rounded or excluded
                // field keeps the background its own view gave it.
                if (layout.backgroundColor != null &&
                    (cornerRadius == null || cornerRadius == 0f) &&
                    field.type != TabBarView.TYPE &&
                    field.type != "container"
                ) {
                    view.setBackgroundColor(PulseColors.resolveColor(activity, field.layout?.backgroundColor))
                }
            }
            // The screen is notified after the id and styling are in place, so it sees the
            // finished view.
            viewController.onFieldAdded(field)

            // Gives the view an automation id of the form "_Type_name".
            if (SdkTracker.isTestBuild && field.name != null) {
                val fieldType = field.type
                // The automation id is skipped for types shorter than two characters, for
                // callToActionButton, for types starting with settingsButton or footerIconButton,
                // and for formTextField types that have options.
                if (fieldType != null && fieldType.length >= 2 && field.type != "callToActionButton") {
                    if (!field.type.startsWith("settingsButton") &&
                        !field.type.startsWith("footerIconButton") &&
                        (!field.type.startsWith("formTextField") || field.options.size <= 0)
                    ) {
                        // Capitalises only the first character. Example: type "webImage" and name
                        // "logo" give the content description "_WebImage_logo".
                        val typeName = field.type.substring(0, 1).uppercase(Locale.ROOT) + field.type.substring(1)
                        field.view.contentDescription = "_" + typeName + "_" + field.name
                    }
                }
            }

            // Only fields placed outside a FieldContainerView or FieldContainer are registered in
            // fieldViews under their name. Fields nested in containers are not looked up this way.
            if (root !is FieldContainerView && root !is FieldContainer) {
                viewController.fieldViews.put(field.name, field.view)
            }

            // Chooses one click handler by priority. A field action with a non-empty type comes
            // first. Next is a callToActionButton on a screen that has its own action. Last is a
            // field with action event states. A field matching none of these gets no listener
            // here.
            val action = field.action
            if (action != null && !action.type.isNullOrEmpty()) {
                field.setOnActionListener { handleActionClick(field, it) }
            } else if (field.type == "callToActionButton" && viewController.screenData.action != null) {
                AppLog.debug(
                    this,
                    " setting screen action, type: " + viewController.screenData.action.type + " : " +
                        viewController.screenData.action.value + " for button: " + field.name,
                )
                field.setOnActionListener { handleScreenActionClick(field, it) }
            } else if (field.getActionEventStates() != null) {
                field.setOnActionListener { handleFieldClick(field, it) }
            }

            // Tags from the action event states are copied onto the view when present.
            val tags = field.getActionEventStatesTags()
            if (tags != null) {
                view.setTags(tags)
            }

            // templated_field_type may be a plain string or a JSONObject. A JSONObject is
            // converted through the String deserializer registered in JsonDeserializerRegistry.
            // When that lookup or conversion gives nothing, `as? String` on a JSONObject yields
            // null, so no tag is set.
            val templatedType = AppUtils.getFieldDataValue(field, "templated_field_type")
            val templatedTypeName: String? = if (templatedType is JSONObject) {
                val registry = JsonDeserializerRegistry
                // runCatching turns a missing registry entry into a failed Result. The error is
                // then logged instead of propagating out of addRow.
                val deserializerResult = runCatching {
                    registry.jsonDeserializableMap[String::class]
                        ?: throw IllegalStateException(
                            "No [" + JsonDeserializer::class.simpleName + "] found for class " + String::class +
                                ". It should be added manually to " +
                                JsonDeserializerRegistry::class.qualifiedName + ".jsonDeserializableMap",
                        )
                }
                val error = deserializerResult.exceptionOrNull()
                if (error != null) {
                    AppLog.error(registry, error.message)
                }
                // The registry map is keyed by class, so the entry fetched for String is cast to
                // JsonDeserializer<String>.
                @Suppress("UNCHECKED_CAST")
                val deserializer = deserializerResult.getOrNull() as JsonDeserializer<String>?
                deserializer?.fromJsonOrNull(templatedType) ?: templatedType as? String
            } else {
                templatedType as? String
            }
            if (templatedTypeName != null) {
                view.setTag(ItemIds.templatedFieldTypeTag, templatedTypeName)
            }

            // These two params are checked separately: a field can be hidden from accessibility
            // services, removed from layout with GONE, or both.
            if (field.params != null && field.params.contains("JalriRaOptionIsNotAccessible")) {
                view.hideFromAccessibility()
            }
            if (field.params != null && field.params.contains("JalriRaOptionHidden")) {
                view.visibility = View.GONE
            }
        }
        // Runs whether or not a view was created, since it depends only on the field's params.
        if (field.params.contains("JalriRaOptionDismissKeyboard")) {
            AppUtils.hideKeyboard(activity)
        }
        return handled
    }

    /**
     * Builds a plain text row. Fields without an image use FormTextLabelTextView and fields with
     * an image use FormFieldView. An empty title is replaced by a single space before either view
     * is built.
     */
    private fun addTextField(field: FormField, layout: ViewGroup, index: Int): Boolean {
        if (field.title.isEmpty()) {
            field.title = " "
        }
        val added = if (field.image.isEmpty()) {
            addFieldToGroup(
                activity,
                layout,
                index,
                FormTextLabelTextView(activity, field, viewControllerRef),
                field,
            )
        } else {
            addFieldToGroup(
                activity,
                layout,
                index,
                FormFieldView(activity, field),
                field,
            )
        }
        // Margins are recomputed only when addFieldToGroup made the view a direct child. Views
        // merged into an existing row keep the placement that row gave them.
        if (added) {
            val screenData = viewController.screenData
            val rootLayout = viewController.container
            val hasTitle = screenData.title.length > 0
            // A footer never counts as the single child. A null container also makes this false,
            // since null does not equal 1.
            val isSingleChild =
                !field.isFooter && rootLayout?.childCount == 1
            val hasSkipParam =
                field.params != null &&
                    field.params.contains("JalriRaOptionSkipVerticalPadding")
            val notInCell =
                !hasSkipParam && layout !is FieldContainerView &&
                    (hasTitle || !isSingleChild)
            // Example: with baseFontSize 2.0 the top margin is round(24.0) = 24 px. It becomes 0
            // when the skip param is set, when the parent is a FieldContainerView, or on an
            // untitled screen where this non-footer field is the container's only child.
            field.topMargin = if (notInCell) {
                (SdkTracker.baseFontSize * 12f).roundToInt()
            } else {
                0
            }
            // Turns topMargin and padding into real layout margins. It must run after topMargin is
            // chosen above.
            applyFieldMargins(activity, field)
        }
        return added
    }

    /**
     * Writes a width rule for the view into the set. DP multiplies by density: 48 at density 2.75
     * gives round(132.0) = 132 px. PERCENT divides by 100, so 50 becomes a 0.5 share of the
     * parent. PARENT stretches the view between the parent's left and right edges. Any other unit
     * leaves the set unchanged.
     */
    private fun applyWidth(size: Size2, fieldId: Int, constraintSet: ConstraintSet) {
        when (size.unit) {
            SizeUnit.DP -> {
                constraintSet.constrainDefaultWidth(fieldId, -1)
                constraintSet.constrainWidth(fieldId, (dp() * size.value).roundToInt())
            }
            SizeUnit.PERCENT -> {
                constraintSet.constrainDefaultWidth(fieldId, 0)
                constraintSet.constrainWidth(fieldId, 0)
                constraintSet.constrainPercentWidth(fieldId, size.value / 100f)
            }
            SizeUnit.PARENT -> {
                constraintSet.constrainDefaultWidth(fieldId, -1)
                constraintSet.constrainWidth(fieldId, 0)
                constraintSet.connect(fieldId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            else -> Unit
        }
    }

    /**
     * The height counterpart of applyWidth. It uses the same DP, PERCENT and PARENT rules, with
     * the top and bottom parent edges for PARENT.
     */
    private fun applyHeight(size: Size2, fieldId: Int, constraintSet: ConstraintSet) {
        when (size.unit) {
            SizeUnit.DP -> {
                constraintSet.constrainDefaultHeight(fieldId, -1)
                constraintSet.constrainHeight(fieldId, (dp() * size.value).roundToInt())
            }
            SizeUnit.PERCENT -> {
                constraintSet.constrainDefaultHeight(fieldId, 0)
                constraintSet.constrainHeight(fieldId, 0)
                constraintSet.constrainPercentHeight(fieldId, size.value / 100f)
            }
            SizeUnit.PARENT -> {
                constraintSet.constrainDefaultHeight(fieldId, -1)
                constraintSet.constrainHeight(fieldId, 0)
                constraintSet.connect(fieldId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(
                    fieldId,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                )
            }
            else -> Unit
        }
    }

    /**
     * Covers the whole container with an extra view when the container field is clickable (it has
     * an action or an on-click event) or has a non-blank accessibility label. The overlay is added
     * after layoutContainer has built the child fields, so it is the last child. Its constraints
     * go into the container's set and take effect only when layoutContainer calls applyTo.
     */
    private fun addTouchOverlay(field: FormField, container: FieldContainerView) {
        val isClickable =
            field.action != null || field.hasOnClickEvent()
        val hasA11yLabel =
            field.accessibilityLabel != null && field.accessibilityLabel.isNotBlank()

        if (isClickable || hasA11yLabel) {
            val overlay = View(activity)
            val overlayId = View.generateViewId()
            overlay.id = overlayId
            container.addView(overlay)
            overlay.setBackgroundResource(DrawableIds.touchOverlayBackground)
            overlay.setTag(ItemIds.touchOverlayTag, true)
            val constraintSet = container.constraintSet
            constraintSet.constrainWidth(overlayId, 0)
            constraintSet.constrainHeight(overlayId, 0)
            constraintSet.connect(overlayId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            constraintSet.connect(overlayId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraintSet.connect(overlayId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(overlayId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // An overlay made only for an accessibility label gets no click listener, but it still
            // gets the accessibility delegate below.
            if (isClickable) {
                overlay.setOnClickListener { invokeClickAction(field, it) }
            }
            ViewCompat.setAccessibilityDelegate(overlay, FieldAccessibilityHelper(overlay, field, null, container))
        } else if (field.params.contains("JalriRaOptionDisableClickThrough")) {
            container.isClickable = true
            container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
    }

    /**
     * Applies the four horizontal name anchors in a fixed order. A later anchor on the same side
     * replaces an earlier one: leftToRight overrides leftToLeft, and rightToLeft overrides
     * rightToRight. Only leftToLeft and rightToRight accept the value "parent". resolve looks up
     * sibling fields, and their views must already have ids.
     */
    private fun applyHorizontalAnchors(
        layout: Layout2,
        fieldId: Int,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        val anchorLeftToLeft = layout.anchorLeftToLeft
        if (anchorLeftToLeft != null) {
            if (anchorLeftToLeft == "parent") {
                resetHorizontal(constraintSet, fieldId)
                constraintSet.connect(fieldId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                val name = resolve(anchorLeftToLeft)
                // When the name does not resolve, the field is left without this connection and
                // resetHorizontal is not called.
                if (name != null) {
                    resetHorizontal(constraintSet, fieldId)
                    constraintSet.connect(fieldId, ConstraintSet.LEFT, name.view.id, ConstraintSet.LEFT)
                }
            }
        }

        val anchorLeftToRight = layout.anchorLeftToRight
        if (anchorLeftToRight != null) {
            val name = resolve(anchorLeftToRight)
            if (name != null) {
                resetHorizontal(constraintSet, fieldId)
                constraintSet.connect(fieldId, ConstraintSet.LEFT, name.view.id, ConstraintSet.RIGHT)
            }
        }

        val anchorRightToRight = layout.anchorRightToRight
        if (anchorRightToRight != null) {
            if (anchorRightToRight == "parent") {
                resetHorizontal(constraintSet, fieldId)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                // Unlike the other branches, resetHorizontal runs here before the lookup, so it
                // applies even when the name does not resolve.
                resetHorizontal(constraintSet, fieldId)
                val name = resolve(anchorRightToRight)
                if (name != null) {
                    constraintSet.connect(fieldId, ConstraintSet.RIGHT, name.view.id, ConstraintSet.RIGHT)
                }
            }
        }

        val anchorRightToLeft = layout.anchorRightToLeft
        if (anchorRightToLeft != null) {
            val name = resolve(anchorRightToLeft)
            if (name != null) {
                resetHorizontal(constraintSet, fieldId)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, name.view.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * Called before every horizontal anchor connection so the width settings are the same whatever
     * applyWidth set earlier.
     */
    private fun resetHorizontal(constraintSet: ConstraintSet, fieldId: Int) {
        constraintSet.constrainDefaultWidth(fieldId, 0)
        constraintSet.constrainWidth(fieldId, 0)
    }

    /**
     * The vertical counterpart of applyHorizontalAnchors, with the same order and "parent"
     * handling. It takes the View rather than only its id because applyVerticalSize checks the
     * view's class.
     */
    private fun applyVerticalAnchors(
        layout: Layout2,
        field: View,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        val fieldId = field.id
        val anchorTopToTop = layout.anchorTopToTop
        if (anchorTopToTop != null) {
            if (anchorTopToTop == "parent") {
                applyVerticalSize(constraintSet, fieldId, field)
                constraintSet.connect(fieldId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                applyVerticalSize(constraintSet, fieldId, field)
                val name = resolve(anchorTopToTop)
                if (name != null) {
                    constraintSet.connect(fieldId, ConstraintSet.TOP, name.view.id, ConstraintSet.TOP)
                }
            }
        }

        val anchorTopToBottom = layout.anchorTopToBottom
        if (anchorTopToBottom != null) {
            val name = resolve(anchorTopToBottom)
            if (name != null) {
                applyVerticalSize(constraintSet, fieldId, field)
                constraintSet.connect(fieldId, ConstraintSet.TOP, name.view.id, ConstraintSet.BOTTOM)
            }
        }

        val anchorBottomToBottom = layout.anchorBottomToBottom
        if (anchorBottomToBottom != null) {
            if (anchorBottomToBottom == "parent") {
                applyVerticalSize(constraintSet, fieldId, field)
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                applyVerticalSize(constraintSet, fieldId, field)
                val name = resolve(anchorBottomToBottom)
                if (name != null) {
                    constraintSet.connect(fieldId, ConstraintSet.BOTTOM, name.view.id, ConstraintSet.BOTTOM)
                }
            }
        }

        val anchorBottomToTop = layout.anchorBottomToTop
        if (anchorBottomToTop != null) {
            val name = resolve(anchorBottomToTop)
            if (name != null) {
                applyVerticalSize(constraintSet, fieldId, field)
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, name.view.id, ConstraintSet.TOP)
            }
        }
    }

    /**
     * A ContainerSpacerView gets height 0 and every other view gets -2. This setting replaces any
     * height set earlier by applyHeight.
     */
    private fun applyVerticalSize(constraintSet: ConstraintSet, fieldId: Int, field: View) {
        constraintSet.constrainDefaultHeight(fieldId, -1)
        constraintSet.constrainHeight(fieldId, if (field is ContainerSpacerView) 0 else -2)
    }

    /**
     * Aligns the field horizontally to another sibling named by anchorXTo. It does nothing when
     * there is no alignment, when the width unit is PARENT, or when the target does not resolve.
     * LEFTWARD and RIGHTWARD place the field fully outside the target's left or right edge. LEFT,
     * RIGHT and CENTER line up one or both edges with the target.
     */
    private fun applyXAlignment(
        layout: Layout2,
        fieldId: Int,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        val anchorXAlign = layout.anchorXAlign ?: return
        if (layout.width != null && layout.width!!.unit == SizeUnit.PARENT) return
        val targetField = resolve(layout.anchorXTo) ?: return
        val targetId = targetField.view.id

        // Both horizontal connections are cleared first, so a side left unconnected by the chosen
        // case does not keep an older rule.
        constraintSet.clear(fieldId, ConstraintSet.LEFT)
        constraintSet.clear(fieldId, ConstraintSet.RIGHT)
        when (anchorXAlign) {
            HorizontalAnchor.LEFTWARD ->
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, targetId, ConstraintSet.LEFT)
            HorizontalAnchor.LEFT ->
                constraintSet.connect(fieldId, ConstraintSet.LEFT, targetId, ConstraintSet.LEFT)
            HorizontalAnchor.CENTER -> {
                constraintSet.connect(fieldId, ConstraintSet.LEFT, targetId, ConstraintSet.LEFT)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, targetId, ConstraintSet.RIGHT)
            }
            HorizontalAnchor.RIGHT ->
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, targetId, ConstraintSet.RIGHT)
            HorizontalAnchor.RIGHTWARD ->
                constraintSet.connect(fieldId, ConstraintSet.LEFT, targetId, ConstraintSet.RIGHT)
            else -> Unit
        }
    }

    /**
     * The vertical counterpart of applyXAlignment, driven by anchorYTo. ABOVE and BELOW place the
     * field outside the target, BASELINE lines up text baselines, and TOP, BOTTOM and CENTER match
     * the target's edges.
     */
    private fun applyYAlignment(
        layout: Layout2,
        fieldId: Int,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        val anchorYAlign = layout.anchorYAlign ?: return
        if (layout.height != null && layout.height!!.unit == SizeUnit.PARENT) return
        val targetField = resolve(layout.anchorYTo) ?: return
        val targetId = targetField.view.id

        constraintSet.clear(fieldId, ConstraintSet.TOP)
        constraintSet.clear(fieldId, ConstraintSet.BOTTOM)
        when (anchorYAlign) {
            VerticalAnchor.ABOVE ->
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, targetId, ConstraintSet.TOP)
            VerticalAnchor.BASELINE ->
                constraintSet.connect(fieldId, ConstraintSet.BASELINE, targetId, ConstraintSet.BASELINE)
            VerticalAnchor.BELOW ->
                constraintSet.connect(fieldId, ConstraintSet.TOP, targetId, ConstraintSet.BOTTOM)
            VerticalAnchor.BOTTOM ->
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, targetId, ConstraintSet.BOTTOM)
            VerticalAnchor.CENTER -> {
                constraintSet.connect(fieldId, ConstraintSet.TOP, targetId, ConstraintSet.TOP)
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, targetId, ConstraintSet.BOTTOM)
            }
            VerticalAnchor.TOP ->
                constraintSet.connect(fieldId, ConstraintSet.TOP, targetId, ConstraintSet.TOP)
            else -> Unit
        }
    }

    /**
     * Pins the field to the parent's left or right edge, or to both for centering. Pinning one
     * edge clears the opposite one. It is skipped for PARENT-width fields, whose width rule
     * already connects both edges.
     */
    private fun applyXAlignParent(layout: Layout2, fieldId: Int, constraintSet: ConstraintSet) {
        val xAlign = layout.alignXParent ?: return
        if (layout.width != null && layout.width!!.unit == SizeUnit.PARENT) return
        when (xAlign) {
            TextAlignment.LEFT -> {
                constraintSet.connect(fieldId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.clear(fieldId, ConstraintSet.RIGHT)
            }
            TextAlignment.CENTER -> {
                constraintSet.connect(fieldId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            TextAlignment.RIGHT -> {
                constraintSet.clear(fieldId, ConstraintSet.LEFT)
                constraintSet.connect(fieldId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            else -> Unit
        }
    }

    /**
     * Pins the field to the parent's top or bottom edge, or to both for centering. Pinning one
     * edge clears the opposite one. It is skipped for PARENT-height fields.
     */
    private fun applyYAlignParent(layout: Layout2, fieldId: Int, constraintSet: ConstraintSet) {
        val yAlign = layout.alignYParent ?: return
        if (layout.height != null && layout.height!!.unit == SizeUnit.PARENT) return
        when (yAlign) {
            VerticalAlignment.TOP -> {
                constraintSet.connect(fieldId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.clear(fieldId, ConstraintSet.BOTTOM)
            }
            VerticalAlignment.CENTER -> {
                constraintSet.connect(fieldId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            VerticalAlignment.BOTTOM -> {
                constraintSet.clear(fieldId, ConstraintSet.TOP)
                constraintSet.connect(fieldId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            else -> Unit
        }
    }

    /**
     * Places the field below the lowest of several named siblings, so it clears whichever of them
     * is tallest.
     */
    private fun applyBelowMultiple(
        layout: Layout2,
        fieldId: Int,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        val names = layout.belowMultiple ?: return
        // Names that do not resolve are left out, so the barrier refers only to views that exist
        // in this container.
        val refs = ArrayList<Int>()
        for (name in names) {
            val ref = resolve(name)
            if (ref != null) {
                refs.add(ref.view.id)
            }
        }
        // A fresh id is generated on every call, so each field using belowMultiple gets its own
        // barrier.
        val barrierId = View.generateViewId()
        // Barrier along the bottom edge of all referenced views; the field is placed below it.
        constraintSet.createBarrier(barrierId, 3, 0, *refs.toIntArray())
        constraintSet.connect(fieldId, ConstraintSet.TOP, barrierId, ConstraintSet.BOTTOM)
    }

    /**
     * Forwards an overlay click to the field's clickActionListener. It does nothing when the field
     * has no listener.
     */
    private fun invokeClickAction(field: FormField, view: View) {
        field.clickActionListener?.onClick(field)
    }

    /**
     * Reports the click with the field's action event states, then lets the screen handle
     * selection of the field.
     */
    private fun handleActionClick(field: FormField, listenerField: FormField?) {
        viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, field.getActionEventStates())
        viewController.onFieldSelected(field)
    }

    /**
     * Reports the click, then runs the screen-level action with this button as its source field.
     */
    private fun handleScreenActionClick(field: FormField, listenerField: FormField?) {
        viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, field.getActionEventStates())
        viewController.performAction(viewController.screenData.action, field)
    }

    /**
     * Only reports the click. It is used for fields that have action event states but no action of
     * their own.
     */
    private fun handleFieldClick(field: FormField, listenerField: FormField?) {
        viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, field.getActionEventStates())
    }

    /**
     * Builds a horizontal bar. With an image it is a LinearLayout holding the tinted icon followed
     * by a divider. If createCenteredImageView returns null, that row stays empty and has no
     * divider. Without an image it is a bare divider whose margins grow by padding × baseFontSize,
     * and whose bottom margin is 0. Always returns true.
     */
    private fun addBarField(field: FormField, layout: ViewGroup, index: Int): Boolean {
        val view: View = if (field.image.isNotEmpty()) {
            LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(-2, -2)
                gravity = 16
                val iv = createCenteredImageView(activity, field)
                if (iv != null) {
                    val iconLp = iv.layoutParams as LinearLayout.LayoutParams
                    iconLp.leftMargin = activity.resources.getDimensionPixelSize(DimenIds.barHorizontalMargin)
                    iv.setColorFilter(PulseColors.resolveColor(activity, field.color))
                    addView(iv)
                    // Inside the icon row, the divider's vertical margins are zeroed so that only
                    // the row's own layout spaces it.
                    val divider = createDivider(field)
                    (divider.layoutParams as LinearLayout.LayoutParams).apply {
                        bottomMargin = 0
                        topMargin = 0
                    }
                    addView(divider)
                }
            }
        } else {
            createDivider(field).apply {
                val lp = layoutParams as LinearLayout.LayoutParams
                // Example: a barHorizontalMargin of 16 px, padding.left of 1 and baseFontSize of 8
                // give a left margin of 16 + 8 = 24 px.
                lp.setMargins(
                    lp.leftMargin + Math.round(field.padding.left * SdkTracker.baseFontSize),
                    lp.topMargin + Math.round(field.padding.top * SdkTracker.baseFontSize),
                    lp.rightMargin + Math.round(field.padding.right * SdkTracker.baseFontSize),
                    0,
                )
            }
        }
        addViewToGroup(view, layout, index)
        field.view = view
        return true
    }

    /**
     * Pixels per dp. DP sizes in applyWidth and applyHeight are multiplied by this value.
     */
    private fun dp(): Float {
        return activity.resources.displayMetrics.density
    }

    private fun isTextLike(view: View): Boolean {
        return view is TextView || view is CallToActionButton
    }

    /**
     * A divider's height comes from barHeight, its side margins from barHorizontalMargin and its
     * top margin from field.topMargin. When field.color is empty the divider gets no background
     * colour.
     */
    private fun createDivider(field: FormField): View {
        return View(activity).apply {
            val size = activity.resources.getDimensionPixelSize(DimenIds.barHeight)
            layoutParams = LinearLayout.LayoutParams(-1, size).apply {
                val m = activity.resources.getDimensionPixelSize(DimenIds.barHorizontalMargin)
                setMargins(m, field.topMargin, m, 0)
            }
            if (field.color.isNotEmpty()) {
                setBackgroundColor(PulseColors.resolveColor(activity, field.color))
            }
        }
    }

    /**
     * Static placement helpers, shared with field views that insert themselves outside addRow.
     */
    companion object FieldViewHelper {
        /** The helper itself, for callers that keep it in a variable. */
        @JvmField
        val helper: FieldViewHelper = this

        /**
         * Writes the field's final margins. A side inset of fieldHorizontalMargin is added unless
         * the field is a footer, has JalriRaOptionEdgeToEdge, or sits in a ConstraintLayout.
         * Padding is converted with density. Example: inset 16, padding.left 4 and density 2 give
         * a left margin of 24. The top margin is topMargin plus padding.top in px. The bottom
         * margin uses padding only. Returns early when the view's params cannot hold margins.
         */
        @JvmStatic
        fun applyFieldMargins(context: Context, field: FormField) {
            val lp = field.view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            val inset = if (
                !field.isFooter &&
                !field.params.contains("JalriRaOptionEdgeToEdge") &&
                lp !is ConstraintLayout.LayoutParams
            ) {
                context.resources.getDimensionPixelSize(DimenIds.fieldHorizontalMargin)
            } else {
                0
            }
            val base = field.topMargin
            val density = context.resources.displayMetrics.density
            lp.setMargins(
                inset + (field.padding.left * density).roundToInt(),
                base + (field.padding.top * density).roundToInt(),
                inset + (field.padding.right * density).roundToInt(),
                (field.padding.bottom * density).roundToInt(),
            )
            // The params are reassigned so the view picks up the changed margins.
            field.view.layoutParams = lp
        }

        /**
         * Adds padding × baseFontSize, plus topMargin on top, to the margins already present, so
         * calling it twice would add them twice. A footer wrapper has no layout params set, so
         * this returns without changes.
         */
        private fun applyFieldPadding(view: View, field: FormField) {
            val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            lp.setMargins(
                lp.leftMargin + (field.padding.left * SdkTracker.baseFontSize).roundToInt(),
                lp.topMargin + (field.padding.top * SdkTracker.baseFontSize).roundToInt() + field.topMargin,
                lp.rightMargin + (field.padding.right * SdkTracker.baseFontSize).roundToInt(),
                lp.bottomMargin + (field.padding.bottom * SdkTracker.baseFontSize).roundToInt(),
            )
        }

        /**
         * Places a field view into viewGroup in one of three ways: a partial-width row, a new
         * single-line wrapper, or directly, possibly joining the last single-line wrapper. Returns
         * true and sets field.addedToRoot only when the view, or a new FieldLayout row, became a
         * direct child. Joining an existing row or creating a single-line wrapper returns false.
         */
        @JvmStatic
        fun addFieldToGroup(
            context: Context,
            viewGroup: ViewGroup,
            index: Int,
            view: View,
            field: FormField,
        ): Boolean {
            if (view.id == -1) {
                view.id = View.generateViewId()
            }
            val actualIndex = if (index != -1) index else -1
            var wasAdded = false

            when {
                field.isPartialWidth -> {
                    // The search for a row with space starts at the child just before the
                    // insertion point. For an append this is the current last child.
                    val startIndex = if (index == -1) viewGroup.childCount - 1 else index - 1
                    val result = findRowWithSpace(viewGroup, startIndex, field)
                    val rowView = result.first
                    if (result.second) {
                        rowView?.addField(view, field)
                    } else {
                        FieldLayout(context).addToRow(viewGroup, index, actualIndex, view, field)
                        wasAdded = true
                    }
                }
                // Starts a single-line wrapper tagged with singleLineRowTag, so that the next
                // field placed through the plain branch can join it as a second item.
                field.params.contains("JalriRaOptionSingleLine") -> {
                    val wrapper = RelativeLayout(context).apply {
                        gravity = 80
                        setTag(ItemIds.singleLineRowTag, 1100)
                    }
                    // Footer wrappers get no layout params here, which also makes
                    // applyFieldPadding below a no-op for them.
                    if (!field.isFooter) {
                        val groupLp = LinearLayout.LayoutParams(-1, -2).apply {
                            val inset = context.resources.getDimensionPixelSize(DimenIds.fieldHorizontalMargin)
                            leftMargin = inset
                            rightMargin = inset
                            topMargin = defaultTopMargin(viewGroup)
                        }
                        wrapper.layoutParams = groupLp
                    }
                    applyFieldPadding(wrapper, field)
                    viewGroup.addView(wrapper, actualIndex)

                    val lp = if (view.layoutParams is RelativeLayout.LayoutParams) {
                        view.layoutParams as RelativeLayout.LayoutParams
                    } else {
                        RelativeLayout.LayoutParams(-2, -2)
                    }
                    // Leaves space to the right of the first item. Example: baseFontSize 2.5 gives
                    // round(25.0) = 25 px.
                    lp.rightMargin = Math.round(SdkTracker.baseFontSize * 10f)
                    view.layoutParams = lp
                    wrapper.addView(view)
                }
                else -> {
                    // Only the last child is checked, even when an explicit index was given. A
                    // tagged wrapper with fewer than two children takes this view as its second
                    // item. Example: single-line field A creates a wrapper, plain field B joins it
                    // to A's right, and field C finds two children and is added directly.
                    val lastIndex = viewGroup.childCount - 1
                    val lastChild =
                        if (lastIndex == -1) null else viewGroup.getChildAt(lastIndex)
                    val canReuseRow =
                        lastChild != null &&
                            lastChild.getTag(ItemIds.singleLineRowTag) != null &&
                            viewGroup.getChildAt(viewGroup.childCount - 1) is RelativeLayout &&
                            (viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout).childCount < 2
                    if (canReuseRow) {
                        val row = viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout
                        // The second view is placed to the right of the first unless
                        // JalriRaOptionRight is set. The first view's id is replaced with a shared
                        // id for this rule.
                        if (row.childCount != 0 && !field.params.contains("JalriRaOptionRight")) {
                            val first = row.getChildAt(0)
                            first.id = ItemIds.singleLineFirstItem
                            val lp = RelativeLayout.LayoutParams(-2, -2)
                            lp.addRule(RelativeLayout.RIGHT_OF, ItemIds.singleLineFirstItem)
                            view.layoutParams = lp
                        }
                        row.addView(view)
                    } else {
                        viewGroup.addView(view, actualIndex)
                        wasAdded = true
                    }
                }
            }

            field.addedToRoot = wasAdded
            return wasAdded
        }

        /**
         * Gives the view an id if it has none, then inserts it. An index of -1 appends it after
         * the existing children.
         */
        @JvmStatic
        fun addViewToGroup(fieldView: View, viewGroup: ViewGroup, index: Int) {
            if (fieldView.id == -1) {
                fieldView.id = View.generateViewId()
            }
            viewGroup.addView(fieldView, index)
        }

        /**
         * Returns the first section named "main" in the first screen layout whose minWidth is 0.
         * Returns null when either is missing, and reset then does nothing.
         */
        private fun findMainSection(
            builder: FormScreenBuilder,
        ): com.gardafen.members.sdk.data.Section? {
            val mainLayout: ScreenLayout? = builder.viewController.screenData.screenLayouts
                .firstOrNull { it.minWidth == 0 }
            return mainLayout?.sections?.firstOrNull { it.name == "main" }
        }

        /**
         * Collects (field name, view) pairs in child order. Children that are not FieldView, or
         * that have no field, are skipped, and reset later drops them from the container.
         */
        private fun collectNamedChildren(group: ViewGroup): ArrayList<Pair<String, View>> {
            val result = ArrayList<Pair<String, View>>()
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child is FieldView && child.field != null) {
                    result.add(child.field!!.name to child)
                }
            }
            return result
        }
    }

    /**
     * Lays out a container's child fields with one ConstraintSet. All children are added first
     * because anchors look up siblings by name, using FormField.getFieldByName over
     * containerFields only, and need their views and ids. Next comes the touch overlay, then the
     * rules for each child. applyTo runs once at the end so all rules, including the overlay's,
     * take effect together.
     */
    fun layoutContainer(
        container: FieldContainerView,
        field: FormField,
        containerFields: List<FormField>,
    ) {
        container.id = View.generateViewId()
        for (containerField in containerFields) {
            // These children go through addRow with a FieldContainerView root, so they are not
            // registered in the screen's fieldViews.
            addRow(container, null, containerField)
        }
        addTouchOverlay(field, container)
        val focusWrapperOnly =
            field.params != null &&
                field.params.contains("JalriRaOptionFocusForWrapperOnly")
        for (containerField in containerFields) {
            val view = containerField.view ?: continue
            applyFieldLayoutSpacing(view.id, container.constraintSet)
            // With JalriRaOptionFocusForWrapperOnly, each child is hidden from accessibility so
            // only the container, or its overlay, is announced.
            if (focusWrapperOnly) {
                view.hideFromAccessibility()
            }
            // A child without a layout keeps only the default top-left rule, and it also skips the
            // margins and visibility below.
            val layout = containerField.layout ?: continue
            if (layout.width != null) {
                applyWidth(layout.width!!, view.id, container.constraintSet)
            }
            if (layout.height != null) {
                applyHeight(layout.height!!, view.id, container.constraintSet)
            }
            // Anchor names are resolved only among this container's fields. A name that belongs to
            // another container does not resolve.
            applyLayoutConstraints(layout, view, container.constraintSet) { name ->
                FormField.getFieldByName(containerFields, name)
            }
            applyMargins(view, container.constraintSet, containerField)
            // visible=false keeps the child's space (INVISIBLE). JalriRaOptionHidden, checked
            // next, overrides this with GONE. Both are also written to the set, which applyTo
            // uses.
            if (!layout.visible) {
                view.visibility = View.INVISIBLE
                container.constraintSet.setVisibility(view.id, View.INVISIBLE)
            }
            if (containerField.params != null &&
                containerField.params.contains("JalriRaOptionHidden")
            ) {
                view.visibility = View.GONE
                container.constraintSet.setVisibility(view.id, View.GONE)
            }
        }
        container.constraintSet.applyTo(container)
    }

    /**
     * The default placement every child gets first: connected to the parent's left and top. Later
     * layout rules may replace these connections.
     */
    private fun applyFieldLayoutSpacing(fieldId: Int, constraintSet: ConstraintSet) {
        constraintSet.constrainDefaultWidth(fieldId, 1)
        constraintSet.constrainDefaultHeight(fieldId, 1)
        constraintSet.connect(fieldId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(fieldId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    }

    /**
     * Applies the rule groups in order: parent alignment, alignment to siblings, explicit anchors,
     * then belowMultiple. ConstraintSet.connect replaces any existing connection on the same side,
     * so later groups win. Example: alignXParent LEFT pins the left edge to the parent, then
     * anchorLeftToRight "a" moves that edge to a's right edge.
     */
    private fun applyLayoutConstraints(
        layout: Layout2,
        field: View,
        constraintSet: ConstraintSet,
        resolve: (String) -> FormField?,
    ) {
        applyXAlignParent(layout, field.id, constraintSet)
        applyYAlignParent(layout, field.id, constraintSet)
        applyXAlignment(layout, field.id, constraintSet, resolve)
        applyYAlignment(layout, field.id, constraintSet, resolve)
        applyHorizontalAnchors(layout, field.id, constraintSet, resolve)
        applyVerticalAnchors(layout, field, constraintSet, resolve)
        applyBelowMultiple(layout, field.id, constraintSet, resolve)
    }

    /**
     * Copies the non-zero margins that addRow put on the view's layout params into the set that
     * applyTo will use. Zero margins are skipped, leaving whatever the set already holds for that
     * side.
     */
    private fun applyMargins(view: View, constraintSet: ConstraintSet, field: FormField) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (lp.leftMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.LEFT, lp.leftMargin)
        }
        if (lp.rightMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.RIGHT, lp.rightMargin)
        }
        if (lp.topMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.TOP, lp.topMargin)
        }
        if (lp.bottomMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.BOTTOM, lp.bottomMargin)
        }
    }
}
