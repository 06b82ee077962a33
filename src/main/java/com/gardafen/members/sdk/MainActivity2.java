package com.gardafen.members.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.FormField;

import java.util.HashMap;
import java.util.List;

import app.animation.DialogPresenter;
import app.base.BaseScreen;
import app.res.R;
import app.screens2.ScreenFactory;
import app.screens2.VideoVisitScreen2;
import app.ui.ActivityResultListener;
import app.ui.KeyboardVisibilityHelper;
import app.ui.PermissionResultListener;
import app.ui.PulseColors;
import app.ui.SdkUtils;
import app.ui.SideMenuController;
import tasks.TaskRunner;

/**
 * The activity base that screens, views and the stack controllers work with: the UI thread
 * handler, the screen factory, the content views, alerts and option dialogs, the loading overlay,
 * permission and activity results, and the focus and interaction state.
 */
public class MainActivity2 extends AppCompatActivity {

    /**
     * Set while the session timers must not log the member out.
     */
    public static boolean timersSuspended;

    /**
     * Called once an alert is gone.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The loading overlay, for screens that show or hide it on their own.
     */
    public final LoadingOverlay loader = new LoadingOverlay();

    /**
     * The loading overlay of the main layout: it covers the screens and blocks touches while it
     * shows (setLoading).
     */
    public final class LoadingOverlay {

        public void setLoading(boolean loading) {
            MainActivity2.this.setLoading(loading);
        }

        public void hide() {
            MainActivity2.this.setLoading(false);
        }

        /**
         * Shows or hides the overlay; progress shows its spinner, message (may be null) its text.
         */
        public void setVisible(boolean visible, boolean progress, String message) {
            // Hiding through setLoading already resets the message and brings the spinner back, so
            // text and spinner are set only when showing.
            MainActivity2.this.setLoading(visible);
            View overlay = getLoadingOverlay();
            if (overlay != null && visible) {
                overlay.findViewById(R.id.loading_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
                ((TextView) overlay.findViewById(R.id.loading_message)).setText(message);
            }
        }
    }

    public final ScreenFactory screenFactory = new ScreenFactory();
    public SideMenuController menuDrawer;
    public DialogPresenter dialogPresenter;
    /**
     * The video visit screen while a visit runs.
     */
    public VideoVisitScreen2 activeVideoScreen;

    // Views of the main layout, bound by ViewBinderTask
    public ViewGroup rootView;
    public ViewGroup mainLayoutContainer;
    public View navBar;
    public TextView titleView;

    /**
     * The blurred background of the card screens, shared by their views.
     */
    public Bitmap blurredBitmap;
    public int savedBackgroundY = -1;

    /**
     * Set while an outside activity or a system dialog (picker, camera, permission request) is
     * open, so that coming back does not count as a return from the background.
     */
    public boolean externalActivityOpen;
    /**
     * Skips the checks of the next resume once.
     */
    public boolean suppressResumeCheck;
    public boolean keyboardVisible;
    public boolean isFieldFocused;
    /**
     * A navigation was asked for and has not happened yet.
     */
    public boolean navigationPending;
    /**
     * Run once the scrolling of the screen has settled.
     */
    public Runnable pendingFocusAction;

    private boolean interactionEnabled = true;
    private Dialog currentDialog;
    private Callback dialogDismissCallback;
    private View loadingOverlay;
    private PermissionResultListener permissionResultListener;
    private ActivityResultListener activityResultListener;

    /**
     * The handler of the UI thread.
     */
    public Handler getHandler() {
        return this.uiHandler;
    }

    /**
     * A dimension resource in pixels.
     */
    public int getScaledSize(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * The app's version code, which stored screens are kept for.
     */
    public String getScreenIdentifier() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is a whole number, so the identifier reads as digits.
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the identifier is an empty string rather than an
            // exception.
            return "";
        }
    }

    // ---- Alerts and dialogs ----

    /**
     * Shows an error message with an OK button.
     */
    public void showError(String error) {
        // Nothing is shown for an empty message, or while the activity finishes, since its window
        // is going away.
        if (TextUtils.isEmpty(error) || isFinishing()) {
            return;
        }
        // OK is the cancel button, so tapping it cancels the alert; there is no close button and
        // the alert is not blocking.
        showDialog(null, null, error, getString(android.R.string.ok), null, false, null);
    }

    /**
     * An alert: title, subtitle and message (each may be null), one button per field (its title,
     * color and click listener; a tap closes the alert first) and a cancel button when cancel is
     * set. showClose adds a close button at the top; listener hears of a close without a button.
     */
    public void showDialog(String title, String subtitle, String message, String cancel,
                           List<FormField> buttons, boolean showClose, SdkDialogs.DismissListener listener) {
        showAlertScreen(null, title, subtitle, message, cancel, buttons, showClose, listener, false);
    }

    /**
     * A server-defined dialog of a screen, drawn in the dialog container.
     */
    public void showDialog(BaseScreen screen, DialogModel dialog) {
        if (this.dialogPresenter != null) {
            this.dialogPresenter.show(screen, dialog);
        }
    }

    /**
     * The alert of showDialog with an image name on top; a blocking alert can only be left through
     * its buttons.
     */
    public void showAlertScreen(String image, String title, String subtitle, String message, String cancel,
                                List<FormField> buttons, boolean showClose, SdkDialogs.DismissListener listener,
                                boolean blocking) {
        // Only one dialog is tracked in currentDialog, so any earlier one closes first instead of
        // being left open untracked.
        dismissDialog();
        Dialog dialog = new Dialog(this);
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Replaces the default window background with transparency, so only the layout's own
            // drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View imageView = dialog.findViewById(R.id.alert_image);
        // An id of 0 means no image; the image view then keeps the visibility the layout gives it.
        int imageId = image == null ? 0 : SdkUtils.getDrawableResourceId(this, image);
        if (imageId != 0) {
            ((android.widget.ImageView) imageView).setImageResource(imageId);
            imageView.setVisibility(View.VISIBLE);
        }
        setAlertText(dialog.findViewById(R.id.alert_title), title);
        setAlertText(dialog.findViewById(R.id.alert_subtitle), subtitle);
        setAlertText(dialog.findViewById(R.id.alert_message), message);
        LinearLayout buttonBar = dialog.findViewById(R.id.alert_buttons);
        if (buttons != null) {
            for (final FormField field : buttons) {
                Button button = new Button(this);
                button.setText(field.title);
                button.setAllCaps(false);
                if (!TextUtils.isEmpty(field.color)) {
                    button.setTextColor(PulseColors.resolveColor(this, field.color));
                }
                // The alert closes before the listener runs, so the listener can open a new dialog
                // without this one closing it. A dismiss is not a cancel, so the DismissListener
                // does not hear of it.
                button.setOnClickListener(v -> {
                    dismissDialog();
                    if (field.clickActionListener != null) {
                        field.clickActionListener.onClick(field);
                    }
                });
                buttonBar.addView(button, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (cancel != null) {
            Button cancelButton = new Button(this);
            cancelButton.setText(cancel);
            cancelButton.setAllCaps(false);
            // cancel() runs the cancel listener and then the dismiss listener; the field buttons
            // only dismiss.
            cancelButton.setOnClickListener(v -> dialog.cancel());
            buttonBar.addView(cancelButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View close = dialog.findViewById(R.id.alert_close);
        close.setVisibility(showClose ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> dialog.cancel());
        // A blocking alert ignores back and outside touches, so only its buttons, and the close
        // button when shown, end it.
        dialog.setCancelable(!blocking);
        dialog.setOnCancelListener(d -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
        // Runs however the dialog goes: button, cancel, back or dismissDialog.
        dialog.setOnDismissListener(d -> onDialogGone(dialog));
        // Tracked before show() so isDialogShowing and dismissDialog see it at once.
        this.currentDialog = dialog;
        dialog.show();
    }

    private static void setAlertText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * A dialog with a message, a group of options and a cancel button (layout options_dialog); the
     * caller shows it and fills it.
     */
    public Dialog createOptionsDialog() {
        // The returned dialog is tracked but not shown; isDialogShowing stays false until the
        // caller shows it.
        dismissDialog();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and anchored at the bottom of the screen.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnDismissListener(d -> onDialogGone(dialog));
        this.currentDialog = dialog;
        return dialog;
    }

    public boolean isDialogShowing() {
        return this.currentDialog != null && this.currentDialog.isShowing();
    }

    /**
     * Closes the alert or option dialog that is showing.
     */
    public void dismissDialog() {
        if (this.currentDialog != null) {
            // Cleared before dismiss() so a re-entrant call finds no dialog and does not dismiss
            // it twice.
            Dialog dialog = this.currentDialog;
            this.currentDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Closes the alert, then runs the callback on the UI thread once the alert is gone.
     */
    public void dismissAlert(boolean animated, Callback callback) {
        // With no dialog, the callback runs at once on the calling thread instead of being posted.
        if (this.currentDialog == null) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }
        // Stored before dismissing so onDialogGone picks it up when the dialog is gone.
        this.dialogDismissCallback = callback;
        dismissDialog();
    }

    private void onDialogGone(Dialog dialog) {
        // A dialog that went after a newer one took its place must not clear the newer one.
        if (this.currentDialog == dialog) {
            this.currentDialog = null;
        }
        // Taken and cleared first so it runs once; posting lets the dismiss listener return before
        // it runs.
        Callback callback = this.dialogDismissCallback;
        this.dialogDismissCallback = null;
        if (callback != null) {
            this.uiHandler.post(callback::onDone);
        }
    }

    /**
     * A field's error went away: an error alert about it is closed.
     */
    public void onErrorCleared() {
        // Any showing alert or options dialog is closed, whatever it is about.
        if (isDialogShowing()) {
            dismissDialog();
        }
    }

    // ---- Loading ----

    /**
     * Shows or hides the loading overlay, which also blocks touches.
     */
    public void setLoading(boolean loading) {
        View overlay = getLoadingOverlay();
        // Before the main layout is set, the overlay is not found and this does nothing.
        if (overlay == null) {
            return;
        }
        // Hiding resets the text and brings back the spinner, so the next plain show starts
        // without old text.
        if (!loading) {
            ((TextView) overlay.findViewById(R.id.loading_message)).setText(null);
            overlay.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        }
        overlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            // Keeps the overlay above views added to its parent after it.
            overlay.bringToFront();
        }
    }

    /**
     * Shows the loading overlay with a title and message while the action's request of a screen
     * runs; the screen's answer hides it.
     */
    public void showProgressHud(BaseScreen screen, String title, String message, HashMap<String, Object> values,
                                Action action, FormField field) {
        setLoading(true);
        View overlay = getLoadingOverlay();
        if (overlay != null) {
            // An empty title shows the message alone; "Saving" and "Please wait" become
            // "Saving\nPlease wait".
            String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
            ((TextView) overlay.findViewById(R.id.loading_message)).setText(text);
        }
        FormParams request = screen.buildRequestParams();
        if (values != null) {
            // The flow's earlier values never replace what the form holds now.
            values.forEach(request.params::putIfAbsent);
        }
        screen.formParams = request;
        // Only an exact "GET" gives GET; any other value, "get" and null among them, is sent as
        // POST.
        ApiClient.HttpMethod method = "GET".equals(action.method) ? ApiClient.HttpMethod.GET : ApiClient.HttpMethod.POST;
        TaskRunner.execute(screen.new RequestTask(field, method), action.value);
    }

    private View getLoadingOverlay() {
        // A found overlay is kept; a failed lookup is retried on the next call.
        if (this.loadingOverlay == null) {
            this.loadingOverlay = findViewById(R.id.loading_overlay);
        }
        return this.loadingOverlay;
    }

    // ---- Interaction and focus ----

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
    }

    /**
     * True while touches are refused: interaction turned off or the loading overlay up.
     */
    public boolean isInteractionBlocked() {
        View overlay = getLoadingOverlay();
        return !this.interactionEnabled || (overlay != null && overlay.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consuming the event here means no view gets it, the overlay included, while interaction
        // is blocked.
        if (isInteractionBlocked()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the keyboard; true when it was showing.
     */
    public boolean hideKeyboard() {
        boolean hidden = SdkUtils.hideKeyboard(this);
        // Cleared even when nothing was hidden, so the flag reads false after every call.
        this.keyboardVisible = false;
        return hidden;
    }

    /**
     * Before a modal or a navigation: the keyboard goes, the focused field lets go and open
     * dialogs close.
     */
    public void prepareForModal() {
        // The keyboard goes before focus clears, and open dialogs close last.
        hideKeyboard();
        clearFocus();
        dismissDialog();
    }

    public void clearFocus() {
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        this.isFieldFocused = false;
    }

    /**
     * Reads again whether the keyboard is up after a field's focus changed.
     */
    public void refreshFocusState() {
        // Only read once the main layout is bound.
        if (this.mainLayoutContainer != null) {
            this.keyboardVisible = KeyboardVisibilityHelper.isKeyboardVisible(this);
        }
    }

    /**
     * The screen stopped scrolling: a focus change waiting for it runs.
     */
    public void onScrollViewSettled() {
        Runnable action = this.pendingFocusAction;
        // Cleared before running, so the action may set a new pending action without losing it.
        this.pendingFocusAction = null;
        if (action != null) {
            action.run();
        }
    }

    // ---- Permission and activity results ----

    /**
     * The next permission result goes to this listener.
     */
    public void setPermissionResultListener(PermissionResultListener listener) {
        this.permissionResultListener = listener;
    }

    /**
     * The next activity result goes to this listener.
     */
    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One-shot: the listener is cleared before it runs, so it can set a new one. It hears
        // every request code.
        PermissionResultListener listener = this.permissionResultListener;
        this.permissionResultListener = null;
        if (listener != null) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One-shot like the permission listener, and for every request code.
        ActivityResultListener listener = this.activityResultListener;
        this.activityResultListener = null;
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
