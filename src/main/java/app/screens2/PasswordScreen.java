package app.screens2;

import app.base.BaseScreen;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormFieldView;

/**
 * Implementation to handle form for password change or security question with verification.
 *
 * validateField - bypass validation of fields not used by the pressed button
 * buildSubmitData - drop password fields when the password fields were bypassed
 */
public final class PasswordScreen extends BaseScreen
{
    // cached views used for validation and form params
    private FormFieldView oldPasswordField;
    private FormFieldView passwordField;
    private FormFieldView passwordConfirmField;
    private FormFieldView verificationField;

    /**
     * BaseScreen::validateField - setup bypass validation depending on the pressed button
     * @param field a field that is being validated
     * @return boolean true if field is valid
     */
    @Override
    public boolean validateField(final FormField field)
    {
        if(field != null && field.name != null)
        {
            // Bypass flags set here persist until clearBypass runs. All four fields must have been
            // found in configure.
            if(field.name.equals("passwordButton"))
            {
                // skip "verification_response" validation when the password button is pressed
                this.verificationField.setBypassIsValid(true);
            }
            else if(field.name.equals("questionButton"))
            {
                // skip password validation when the security question button is pressed
                oldPasswordField.setBypassIsValid(true);
                passwordField.setBypassIsValid(true);
                passwordConfirmField.setBypassIsValid(true);
            }
        }

        return super.validateField(field);
    }

    /**
     * BaseScreen::clearBypass - call base and return bypass boolean to defaults
     * @param callback ApiCallback
     */
    @Override
    public void onApiFailure(final ApiCallback callback)
    {
        // All four fields are reset, whichever button set the bypass.
        super.onApiFailure(callback);
        this.oldPasswordField.setBypassIsValid(false);
        this.passwordField.setBypassIsValid(false);
        this.passwordConfirmField.setBypassIsValid(false);
        this.verificationField.setBypassIsValid(false);
    }

    /**
     * Screen::configure - increase padding on first field in screen
     * @param screen Screen ued to setup password screen
     */
    @Override
    public void bindScreen(final Screen screen)
    {
        // add extra bottom padding to the first field when it has none
        if( screen.fields != null && !screen.fields.isEmpty() && (screen.fields.get(0).padding == null || screen.fields.get(0).padding.bottom == 0) )
        {
            screen.fields.get(0).padding.bottom += BaseScreen.EXTRA_PADDING;
        }

        // Padding is adjusted before base configure so that the views are built with the new
        // value.
        super.bindScreen(screen);

        // setup screen views or defaults
        this.oldPasswordField = (FormFieldView)this.fieldViews.get("old_password");
        this.passwordField = (FormFieldView)this.fieldViews.get("password");
        this.passwordConfirmField = (FormFieldView)this.fieldViews.get("password_confirmation");
        this.verificationField = (FormFieldView)this.fieldViews.get("verification_response");
    }

    /**
     * BaseScreen::onEnter - call base, then pop the screen
     * @param response ApiResponse
     */
    @Override
    public void onResponse(final ApiResponse response)
    {
        super.onResponse(response);

        // pop this screen
        activity.navigationController.popScreen(true, false, null);
    }

    /**
     * BaseScreen::buildSubmitData - call base and remove password fields if the "password" field is bypassed
     * @return FormParams key/val pairs for submitting form
     */
    @Override
    public FormParams buildRequestParams()
    {
        //call base to get params
        FormParams params = super.buildRequestParams();
        // if password validation was bypassed, submit without the password fields
        if(this.passwordField.getBypassIsValid())
        {
            // add username
            final User member = SdkTracker.currentUser;
            if (member != null)
            {
                // The username is added in place of the removed passwords, but only when a user is
                // signed in.
                params.params.put("user_nm", member.getUsername());
            }
            // remove passwords from the submission
            params.params.remove("old_password");
            params.params.remove("password");
            params.params.remove("password_confirmation");
        }

        return params;
    }
}
