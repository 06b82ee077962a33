/*
 * Shows a form field's layouts as swipeable carousel pages, each page a FieldContainerView filled
 * by the FormScreenBuilder. Pages come from createPageViews whenever setUpCarousel runs: once at
 * construction, and again when an UPDATE_CAROUSEL_PAGES property replaces the layouts from a JSON
 * array. Every page switch sends a carouselPageSwitched action event with that page's layoutId to
 * the builder's view controller, then may move accessibility focus onto the new page. validate
 * revalidates the container pages and rebuilds the pager height from zero.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField
import fieldaction.FieldActionEvent
import fieldaction.FieldProperty
import app.ui.form.FieldContainerView
import app.ui.form.FormScreenBuilder
import org.json.JSONArray
import form.state.PropertyAware
import app.ui.ScreenParser
import app.ui.logError
import app.ui.util.getActionEventStates
import app.ui.util.setAccessibilityFocus

class CarouselContainerView(
    activity: Activity,
    field: FormField,
    val uiFactory: FormScreenBuilder,
) : CarouselField(activity, field), PropertyAware {

    init {
        setUpCarousel(field.fieldLayouts.size)

        // The listener is attached only when setUpCarousel produced a pager.
        if (pager != null) setPageSwitchedListener { onPageSwitched(it) }
    }

    private fun onPageSwitched(index: Int) {
        val fieldActionEvent = FieldActionEvent("carouselPageSwitched", field.fieldLayouts[index].layoutId)
        uiFactory.viewController.handleActionEvent(fieldActionEvent, getActionEventStates(field))
        focusFirstNonEmptyField(index)
    }

    private fun focusFirstNonEmptyField(index: Int) {
        // Focus moves only if something inside this carousel already holds accessibility focus, so
        // a page switch never pulls focus in from elsewhere. The target is the first container
        // field with a non-blank title or text. Nothing happens when no field qualifies or the
        // chosen field has no view.
        if (findAccessibilityFocused(this@CarouselContainerView) != null) {
            field.fieldLayouts[index].containerFields.find {
                (it.title.isNotBlank() || it.text.isNotBlank())
            }?.view?.setAccessibilityFocus()
        }
    }

    override fun createPageViews(): ArrayList<View> {
        val views = ArrayList<View>()
        field.fieldLayouts.forEach { layout ->
            val container = FieldContainerView(activity, layout.containerFields[0])
            container.constraintSet.applyTo(container)
            FormScreenBuilder.helper.applyFieldMargins(activity, field)
            // The page is added before it is laid out, so if layoutContainer fails, the error is
            // only logged and the page still appears, possibly incomplete.
            views.add(container)

            try {
                uiFactory.layoutContainer(container, field, layout.containerFields)
            } catch (e: Exception) {
                logError(this, "setContainerLayout error: ${e.message}")
            }
        }
        return views
    }

    override fun matchesProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.FieldPropertyType.UPDATE_CAROUSEL_PAGES -> {
                (property.data?.get("pages") as? JSONArray)?.let { pages ->
                    removeChildViews()
                    field.fieldLayouts.clear()
                    for (i in 0 until pages.length()) {
                        ScreenParser.parseFieldLayout(pages.getJSONObject(i), field)
                    }

                    setUpCarousel(field.fieldLayouts.size) // reset carousel with `new pages`
                    setPageSwitchedListener { index -> onPageSwitched(index) }
                }
                // Returns true for this property type even when data holds no pages array, in
                // which case the carousel is left as it was.
                true
            }
            else -> false
        }
    }

    // Validates the container pages and re-measures the pager height
    override fun validate() {
        pager?.let { carousel ->
            carousel.pageHeight = 0
            carousel.pages.forEach { page ->
                if (page is FieldContainerView) page.validate()
                carousel.measurePage(page)
            }
            carousel.postHeightUpdate()
        }
    }

    companion object CarouselContainerFactory {
        private var carouselTag: String = "containerCarousel"

        fun create(
            context: Activity,
            root: ViewGroup,
            field: FormField,
            position: Int,
            uiFactory: FormScreenBuilder,
        ): Boolean {
            val screen = CarouselContainerView(context, field, uiFactory)
            field.view = screen

            val uiHelper = FormScreenBuilder.helper
            uiHelper.addViewToGroup(screen, root, position)
            FormScreenBuilder.helper.applyFieldMargins(context, field)

            return true
        }

        fun getCarouselTag(): String {
            return carouselTag
        }
    }
}

/** The view in this tree that accessibility services have focused; null when none has it. */
private fun findAccessibilityFocused(view: View): View? {
    // Depth-first search: a view is checked before its children, and the first focused view found
    // in child order is returned.
    if (view.createAccessibilityNodeInfo().isAccessibilityFocused) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            findAccessibilityFocused(view.getChildAt(i))?.let { return it }
        }
    }
    return null
}
