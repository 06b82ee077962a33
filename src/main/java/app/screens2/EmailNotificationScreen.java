/*
 * Extends the base request parameters with an "email" value built from whichever of the two
 * notification fields ("email_notification" and "additional_participants.0.email_notification")
 * the screen holds. When the main field is absent, "email_notification" is forced to "0". The
 * email text comes from the child field, the main field, or both joined together.
 */
package app.screens2;

import android.view.View;

import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BaseScreen;

public final class EmailNotificationScreen extends BaseScreen
{
	@Override public FormParams buildRequestParams()
	{
		FormParams params = super.buildRequestParams();
		// Neither notification field is present
		if (!fieldViews.containsKey("email_notification") && !fieldViews.containsKey("additional_participants.0.email_notification"))
			params.params.put("email_notification", "0");

		// Only additional_participants.0.email_notification is present
		else if (!fieldViews.containsKey("email_notification") && fieldViews.containsKey("additional_participants.0.email_notification"))
		{
			params.params.put("email_notification", "0");
			View childView = fieldViews.get("additional_participants.0.email_notification");
			if (childView != null && childView instanceof FormFieldView)
					params.params.put("email", ((FormFieldView)childView).getText());
		}
		// Only email_notification is present
		else if (fieldViews.containsKey("email_notification") && !fieldViews.containsKey("additional_participants.0.email_notification"))
		{
			View emailView = fieldViews.get("email_notification");
				if (emailView != null && emailView instanceof FormFieldView)
					params.params.put("email", ((FormFieldView)emailView).getText());
		}
		// Both notification fields are present
		else
		{
			View emailView = fieldViews.get("email_notification");
			View childView = fieldViews.get("additional_participants.0.email_notification");
			// An email is put only when both views are FormFieldViews; otherwise the request keeps
			// whatever the base parameters held.
			if (emailView != null && emailView instanceof FormFieldView && childView != null && childView instanceof FormFieldView)
			{
				String emailText = ((FormFieldView)emailView).getText() + " & " + ((FormFieldView)childView).getText();
				params.params.put("email", emailText);
			}
		}

		return params;
	}
}
