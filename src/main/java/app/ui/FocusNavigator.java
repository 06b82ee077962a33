package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.res.ItemIds;

import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.FormParentView;
import com.gardafen.members.sdk.views.FormSectionView;

/**
 * Moves focus or edit mode between form fields, going into and out of field groups tagged with
 * GROUP_DISPLAY_TYPE.
 */
public class FocusNavigator {
    private static boolean focusAdjacent(int start, ViewGroup parent, boolean pushNext) {
        return pushNext && focusNext(start, parent)
                ||
                !pushNext && focusPrevious(start, parent);
    }

    private static boolean focusPrevious(int start, ViewGroup parent) {
        // Index 0 has no previous sibling, and a negative index means the view was not found.
        if (0 >= start) {
            return false;

        } else {
            View child = parent.getChildAt(start);
            // for a field, focus its data view first
            if (child instanceof FormFieldView) {
                View edit = child.findViewById(ItemIds.DATA);
                // The current field's own data view is tried first, so moving back from an edit
                // box that is not focused lands on it before any earlier sibling.
                if (null != edit && !edit.isFocused() && edit.requestFocus(View.FOCUS_UP)) {
                    return true;
                }
            }

            for (int i = start - 1; i >= 0; i--) {
                child = parent.getChildAt(i);

                // for field groups (which may be disabled), traverse from the last item to the first
                if (null != child.getTag(ItemIds.GROUP_DISPLAY_TYPE) && child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    ViewGroup group = (ViewGroup) child;
                    for (int k = group.getChildCount() - 1; k >= 0; k--) {
                        if (focusOrEdit(group.getChildAt(k), false)) {
                            return true;
                        }
                    }
                }

                // If no item in a group takes focus, the group view itself is tried.
                if (focusOrEdit(child, false)) {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean focusNext(int start, ViewGroup parent) {
        // validate range
        if (-1 == start || parent.getChildCount() == start)
            return false;

        // try each following child until one takes focus
        for (int i = start + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // for field groups (which may be disabled), traverse from the first item to the last
            if (null != child.getTag(ItemIds.GROUP_DISPLAY_TYPE)) {
                // The cast assumes that any view with a group tag is a ViewGroup, otherwise it
                // throws ClassCastException.
                ViewGroup group = (ViewGroup) child;
                for (int k = 0; k < group.getChildCount(); k++) {
                    if (focusOrEdit(group.getChildAt(k), true)) {
                        return true;
                    }
                }
            }

            if (focusOrEdit(child, true)) {
                return true;
            }
        }
        return false;
    }

    /** enter edit mode for the next accessible child from start (exclusive) */
    private static boolean editNextFrom(int start, ViewGroup parent) {
        // validate range
        if (-1 == start || parent.getChildCount() == start)
            return false;

        // pass each field until one that's displayed and accessible is found
        for (int i = start + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // for field groups (which may be disabled), traverse from the first item to the last
            if (null != child.getTag(ItemIds.GROUP_DISPLAY_TYPE)) {
                ViewGroup group = (ViewGroup) child;
                for (int k = 0; k < group.getChildCount(); k++) {
                    View groupChild = group.getChildAt(k);
                    if (groupChild instanceof FormFieldView) {
                        FormFieldView fieldView = (FormFieldView) groupChild;
                        // A field whose params contain "JalriRaOptionLocked" is read-only and is
                        // passed over.
                        if (!fieldView.getField().params.contains("JalriRaOptionLocked")) {
                            fieldView.onFocused();
                            return true;
                        }
                    }
                }
            }

            if (child instanceof FormFieldView) {
                FormFieldView fieldView = (FormFieldView) child;
                if (!fieldView.getField().params.contains("JalriRaOptionLocked")) {
                    fieldView.onFocused();
                    return true;
                }
            }
        }

        return false;
    }

    private static View findNextFocus(View view, boolean next) {
        // Sideways neighbours come first, then vertical ones, then the search repeats from the
        // parent.
        View result = view.focusSearch(next ? View.FOCUS_RIGHT : View.FOCUS_LEFT);

        if (null == result) {
            result = view.focusSearch(next ? View.FOCUS_DOWN : View.FOCUS_UP);
        }

        // traverse the hierarchy upward to find the next focusable item
        if (null == result) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                // Recurses to the root; it returns null when no ancestor has a focus target.
                result = findNextFocus((ViewGroup) parent, next);
            }
        }

        return result;
    }

    /**
     * if the item is a FormFieldView and is accessible, moves focus to its data view when moving forward,
     * or otherwise calls FormFieldView#onFocused to enter edit mode;
     * any other view is asked to take focus directly
     *
     * @param child the view to attempt to focus
     * @param next true when moving forward
     * @return true if the view is focused
     */
    private static boolean focusOrEdit(View child, boolean next) {
        if (child instanceof FormFieldView) {
            FormFieldView fieldView = (FormFieldView) (child);

            // skip locked fields as unavailable
            if (!fieldView.getField().params.contains("JalriRaOptionLocked")) {

                if (next) {
                    View edit = fieldView.findViewById(ItemIds.DATA);
                    if (null != edit && !edit.isFocused() && edit.requestFocus()) {
                        return true;
                    }
                }

                // Also reached when moving back, or when the data view is missing or already
                // focused, so the field enters edit mode.
                fieldView.onFocused();
                return true;
            }
        }

        return child.requestFocus(next ? View.FOCUS_DOWN : View.FOCUS_UP);
    }

    public static boolean moveFocus(ViewGroup parent, FormFieldView view, boolean next) {
        ViewGroup viewParent = (ViewGroup) view.getParent();
        int row;
        // Only views nested in a group, a form parent or a form section are navigated inside their
        // container first.
        if (null == viewParent.getTag(ItemIds.GROUP_DISPLAY_TYPE) && !(viewParent instanceof FormParentView) && !(viewParent instanceof FormSectionView)) {
            row = parent.indexOfChild(view);
        }
        else {
            // for child items, move focus within the parent group first
            if (focusAdjacent(viewParent.indexOfChild(view), viewParent, next)) {
                return true;
            }
            // After the group is used up, the search goes on from the container's index in parent.
            row = parent.indexOfChild(viewParent);
        }

        // progress downward (exit group) or upward (enter group)
        if (focusAdjacent(row, parent, next)) {
            return true;
        }

        // fall back to view hierarchy search
        View nextView = findNextFocus(view, next);
        // The last resort is the platform's focus search, which may leave the form.
        if (null != nextView && nextView.requestFocus()) {
            return true;
        }

        // otherwise no more focusable views were found
        return false;
    }

    /**
     * enables edit mode for the next field in the hierarchy regardless of focus
     * @param parent the root view
     * @param fieldView the view which triggered the edit action
     */
    public static void editNextField(ViewGroup parent, FormFieldView fieldView) {
        ViewGroup viewParent = (ViewGroup) fieldView.getParent();
        int row;
        // Unlike moveFocus, only tagged groups are treated as containers here.
        if (null != viewParent.getTag(ItemIds.GROUP_DISPLAY_TYPE)) {
            row = viewParent.indexOfChild(fieldView);

            // for child items, move focus within the parent group first
            if (editNextFrom(row, viewParent)) {
                return;
            }
            row = parent.indexOfChild(viewParent);
        }
        else {
            row = parent.indexOfChild(fieldView);
        }

        // If nothing follows, it does nothing.
        editNextFrom(row, parent);
    }
}
