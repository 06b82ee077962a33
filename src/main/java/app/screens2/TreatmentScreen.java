/*
 * A searchable list for choosing a treatment, which then opens a TreatmentFormScreen for the
 * screen's action. A non-empty savedParams puts the screen in edit mode. In edit mode, binding
 * retitles the screen, preloads the form to put the saved value of its first field into the search
 * input, and submitting passes the saved answers, updated with the new value, to the form.
 */
package app.screens2;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.base.BaseScreen;

import app.ui.JsonConverter;
import app.ui.SdkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TreatmentScreen extends SearchListScreen
{
	public HashMap<String, String> savedParams;

	/**
	 * Returns "" when the item has no "name".
	 */
	@Override public String getItemName(int index)
	{
		String result = "";
		try
		{
			result = items.get(index).getString("name");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onQueryChanged(String query)
	{
		// A search task that is running or pending is cancelled and the loading indicator hidden
		// before the base class handles the new query.
		if (pendingTask != null && (pendingTask.getStatus() == AsyncTask.Status.RUNNING || pendingTask.getStatus() == AsyncTask.Status.PENDING))
		{
			pendingTask.cancel(true);
			inputView.hideLoading();
		}
		super.onQueryChanged(query);
	}

	@Override public void bindScreen(Screen screen)
	{
		if (savedParams != null && savedParams.size() > 0)
			screen.title = SdkTracker.appTheme.localize("Edit treatment");
		else
			screen.title = SdkTracker.appTheme.localize("Add new treatment");

		super.bindScreen(screen);

		FormField nextButton = FormField.getFieldByName(screen.footerFields, "nextButton");
		if (nextButton != null)
		{
			nextButton.setOnActionListener(new ClickActionListener()
			{
				@Override
				public void onClick(FormField field)
				{
					submitTreatment();
				}

			});
		}

		if (inputView != null && inputView.getEditText() != null)
		{
			inputView.getEditText().setOnKeyListener(new View.OnKeyListener()
			{
				@Override public boolean onKey(View v, int kc, KeyEvent event)
				{
					// When the screen has an action, Enter on key-up only hides the keyboard and
					// consumes the event. Otherwise the event passes on.
					if (kc == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
					{
						if (TreatmentScreen.this.screenData.action != null)
						{
							SdkUtils.hideKeyboard(activity);
							return true;
						}
					}
					return false;
				}
			});
		}

		if (savedParams != null && savedParams.size() > 0)
		{
			BaseScreen nextScreen;
			try
			{
				JSONObject params = (JSONObject)JsonConverter.wrapJson(savedParams);
				// If wrapping the saved map fails, the form is loaded without saved params; only
				// its first field's name is used here.
				nextScreen = (TreatmentFormScreen)Screen.loadScreenByIdentifier(activity, this.screenData.action.value, buildRequestParams(), apiResponse, params);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				nextScreen = (TreatmentFormScreen)Screen.loadScreenByIdentifier(activity, this.screenData.action.value, buildRequestParams(), apiResponse, null);
			}
			if (nextScreen != null)
			{
				FormField field = nextScreen.screenData.fields.get(0);
				inputView.setTextValue(savedParams.get(field.name));
			}
		}
	}

	public void submitTreatment()
	{
		FormField nextButton = FormField.getFieldByName(screenData.footerFields, "nextButton");
		// Stops when canProceed rejects the next button, or when the action's screen cannot be
		// found.
		if (!canProceed(nextButton))
			return;

		JSONObject jsonParams = requestJson;
		Screen screen = SdkTracker.screenManager.findScreen(this.screenData.action.value);
		if (screen == null)
			return;

		FormField field = screen.fields.get(0);
		if (field != null)
			field.text = inputView.getFieldValue();

		TreatmentFormScreen form = new TreatmentFormScreen();

		if (savedParams != null && savedParams.size() > 0)
		{
			// copy refers to the same map as savedParams, so the put also updates savedParams.
			HashMap<String, String> copy = savedParams;
			if (field != null)
				copy.put(field.name, field.text);
			form.savedAnswers = copy;
		}

		form.screenData = screen;

		try
		{
			// If the conversion throws, launchData is left unset and the form is still pushed.
			form.launchData = JsonConverter.toMap(jsonParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The form inherits this screen's modal delegate before it is pushed.
		form.screenData.modalDelegate = this.screenData.modalDelegate;
		navigator.pushScreen(form, true, null, null);

	}
}
