/*
 * Keeps the sign-up button disabled until the username field's asynchronous validation succeeds.
 * This applies only when both a username form field and a sign-up button exist and the field uses
 * async validation.
 */
package app.screens2;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BaseScreen;

import app.ui.CallbackListener;
import app.ui.FormFieldUtils;

public final class SignUpValidationScreen extends BaseScreen {

    private FormFieldView usernameField;
    private CtaFieldView signUpButton;

    @Override
    public void bindScreen(Screen screenData) {
        super.bindScreen(screenData);

        View username = this.fieldViews.get("username");
        if (username != null && (username instanceof FormFieldView)) {
            this.usernameField = (FormFieldView) username;
        }

        View button = this.fieldViews.get("signUpButton");
        if (button != null && (button instanceof CtaFieldView)) {
            this.signUpButton = (CtaFieldView) button;
        }

        if (this.usernameField != null && FormFieldUtils.isAsyncValidation(usernameField.getField())) {
            if (this.signUpButton != null) {
                this.bindValidationListener();
            }
        }
    }

    /**
     * The button is disabled before the listener is set, so it stays off until a result arrives.
     */
    private void bindValidationListener() {
        this.signUpButton.setEnabled(false);
        this.usernameField.setOnAsyncValidationListener(new CallbackListener() {
            @Override
            public void onSuccess(long id, String message) {
                // A null message means valid and enables the button; any message is shown as an
                // error and leaves the button as it was.
                if (message == null) {
                    signUpButton.setEnabled(true);
                } else {
                    activity.showError(message);
                }
            }

            @Override
            public void onFailure(long id, String message) {
                // A failure disables the button and clears the loading state.
                signUpButton.setEnabled(false);
                activity.setLoading(false);
            }

            @Override
            public void onComplete() {
                // Completion leaves the button state set by the success or failure callback.
            }
        });
    }

}
