/*
 * Lets the user fetch thermometer readings from the Kinsa app, show them, and send them with the
 * request. Tapping the get-data button first checks the installed Kinsa version. If it is older
 * than 5.4.0, an update dialog leads to the Play Store. Otherwise a broadcast receiver is
 * registered for a generated reply action, and the Kinsa app is started with that action in its
 * extras. The reply JSON is stored in the static kinsaJson. refreshView reads it to switch between
 * the empty state and a list of readings, and prepareRequest sends it as "kinsa_data". Deleting
 * the data or removing the screen clears it.
 */
package app.screens2;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.HtmlDataView;

import app.base.BaseScreen;

import app.res.StringIds;

import app.util.DebugLog;
import app.ui.FormElement;
import app.ui.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KinsaDataScreen extends BaseScreen
{
	/**
	 * One parsed reading: the Fahrenheit text for display, the timestamp used for sorting, and the
	 * formatted time text.
	 */
	private class KinsaEntry implements Comparable
	{
		String temperature;
		DateTime timestamp;
		String displayTime;

		KinsaEntry(String temperature, DateTime timestamp, String displayTime)
		{
			this.temperature = temperature;
			this.timestamp = timestamp;
			this.displayTime = displayTime;
		}

		// Newest entries first
		public int compareTo(Object o2)
		{
			// Comparing the other entry against this one reverses the natural order, so
			// Collections.sort puts the latest timestamp first.
			return ((KinsaEntry)o2).timestamp.compareTo(timestamp);
		}
	}

	private View helpTextView;
	private View dataTextView;
	private View deleteButton;
	private View getDataButton;
	/**
	 * Static, so the value is shared by every instance of this screen. It is cleared on delete, on
	 * a parse failure and in onRemoved.
	 */
	public static String kinsaJson;
	/**
	 * Holds the get-data button's original title, captured on click. showEmptyState restores it
	 * after refreshView has replaced the label with the "retrieve again" text.
	 */
	private String savedFieldTitle;
	/**
	 * Takes the Kinsa app's reply, the broadcast that the launch names in its "action" extra: its
	 * "data" extra is the readings' JSON, shown at once.
	 */
	private BroadcastReceiver kinsaReceiver;
	/**
	 * Generated only while no receiver exists. Repeat launches reuse it, so the Kinsa reply keeps
	 * matching the registered filter.
	 */
	private String kinsaReplyAction;

	/**
	 * Any of the four looked-up views may be null, and every later use checks for that.
	 * refreshView runs before the listeners are set, so a kinsaJson kept from earlier is shown at
	 * once.
	 */
	@Override public void bindScreen(Screen screen)
	{
		super.bindScreen(screen);
		deleteButton = fieldViews.get("delete_kinsa_data_button");
		getDataButton = fieldViews.get("get_kinsa_data_button");
		dataTextView = fieldViews.get("kinsa_data_text");
		helpTextView = fieldViews.get("kinsa_help_text");
		refreshView();

		if (getDataButton != null)
		{
			getDataButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getDataButton instanceof FormElement)
					{
						FormField field = ((FormElement)getDataButton).getField();
						if (field != null)
							savedFieldTitle = field.title;
					}

					// On a CtaFieldView, onStart is called now and onStop 500 ms later through the
					// view's message queue.
					if (getDataButton instanceof com.gardafen.members.sdk.views.CtaFieldView)
					{
						((com.gardafen.members.sdk.views.CtaFieldView)getDataButton).onStart();
						getDataButton.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								((com.gardafen.members.sdk.views.CtaFieldView)getDataButton).onStop();
							}
						}, 500);
					}
					launchKinsaApp();
				}
			});
		}

		if (deleteButton != null)
		{
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDeleteDialog();
				}
			});
		}
	}

	/**
	 * A null kinsaJson shows the empty state. Any other value shows the delete button and the data
	 * list, hides the help text and relabels the get-data button.
	 */
	private void refreshView()
	{
		if (kinsaJson == null)
			showEmptyState();
		else
		{
			if (deleteButton != null)
				deleteButton.setVisibility(View.VISIBLE);
			if (dataTextView != null)
				showKinsaData();
			if (helpTextView != null)
				helpTextView.setVisibility(View.GONE);
			if (getDataButton != null && getDataButton instanceof com.gardafen.members.sdk.views.CtaFieldView)
				((com.gardafen.members.sdk.views.CtaFieldView)getDataButton).setText(updateButtonText());
		}
	}

	private void showEmptyState()
	{
		if (deleteButton != null)
			deleteButton.setVisibility(View.GONE);
		if (dataTextView != null)
			dataTextView.setVisibility(View.GONE);
		if (helpTextView != null)
			helpTextView.setVisibility(View.VISIBLE);
		if (getDataButton != null && getDataButton instanceof com.gardafen.members.sdk.views.CtaFieldView)
		{
			if (savedFieldTitle != null)
				((com.gardafen.members.sdk.views.CtaFieldView)getDataButton).setText(savedFieldTitle);
		}
	}

	private void showDeleteDialog()
	{
		// This local list hides the deleteButton field inside the method. It holds the dialog's
		// single action button.
		ArrayList<FormField> deleteButton = new ArrayList<FormField>();
		FormField temp = new FormField();
		temp.title = deleteAlertButtonText();
		FormField field2;
		String color = null;
		// The action button takes the get-data field's color when it has one, otherwise the top
		// screen's bar color.
		if (getDataButton != null && getDataButton instanceof FormElement && (field2 = ((FormElement)getDataButton).getField()) != null)
			color = field2.color;
		if (color != null)
			temp.color = color;
		else
			temp.color = navigator.getTopScreen().screenData.barColor;
		temp.clickActionListener = new ClickActionListener()
		{
			@Override public void onClick(FormField field)
			{
				activity.dismissAlert(true, new MainActivity2.Callback()
				{
					@Override public void onDone()
					{
						// The data is cleared only after the alert has finished dismissing, then
						// the screen redraws in its empty state.
						kinsaJson = null;
						refreshView();
					}
				});
			}
		};
		deleteButton.add(temp);
		activity.showDialog(deleteAlertTitle(), null, null,
			activity.getResources().getString(android.R.string.cancel), deleteButton, false, null);
	}

	/**
	 * Unregistering and nulling the receiver makes the next launch register a fresh receiver under
	 * a new reply action.
	 */
	@Override public void onRemoved()
	{
		kinsaJson = null;
		if (kinsaReceiver != null)
			activity.unregisterReceiver(kinsaReceiver);
		kinsaReceiver = null;
	}

	/**
	 * Each text getter reads its own key from the "screen_data" JSON object. optString yields ""
	 * for a missing key, so an absent or empty value falls back to the localized default.
	 */
	private String updateAppButtonText()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_button");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Update Kinsa App");
	}

	/**
	 * kinsa_data is sent only when the stored JSON is non-null and non-empty.
	 */
	@Override public void prepareRequest(FormParams params)
	{
		super.prepareRequest(params);
		if (kinsaJson != null && !kinsaJson.isEmpty())
			params.params.put("kinsa_data", kinsaJson);
	}

	private String updateAppAlertTitle()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_title");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Kinsa needs to be updated");
	}

	private String updateAppAlertMessage()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_message");
			if (!text.isEmpty())
				return text;
		}
		// The %s placeholder is filled with the host app's name.
		return SdkTracker.appTheme.localize("Please update the Kinsa app so it's compatible with the %s app", SdkTracker.appTheme.getAppName());
	}

	private String updateAppCancelText()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_cancel_button");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Not Now");
	}

	private String updateButtonText()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("update_kinsa_data_text");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Retrieve Kinsa data again");
	}

	private String deleteAlertTitle()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("delete_kinsa_data_alert_title");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Are you sure?");
	}

	private String deleteAlertButtonText()
	{
		Object screenData = this.screenData.data.get("screen_data");
		if (screenData != null && screenData instanceof JSONObject)
		{
			String text = ((JSONObject)screenData).optString("delete_kinsa_data_alert_button");
			if (!text.isEmpty())
				return text;
		}
		return SdkTracker.appTheme.localize("Delete Kinsa Data");
	}

	private void showUpdateDialog()
	{
		ArrayList<FormField> updateButtonList = new ArrayList<FormField>();
		FormField temp = new FormField();
		temp.title = updateAppButtonText();
		FormField field2;
		String color = null;
		if (getDataButton != null && getDataButton instanceof FormElement && (field2 = ((FormElement)getDataButton).getField()) != null)
			color = field2.color;
		if (color != null)
			temp.color = color;
		else
			temp.color = navigator.getTopScreen().screenData.barColor;
		temp.clickActionListener = new ClickActionListener()
		{
			@Override public void onClick(FormField field)
			{
				activity.dismissAlert(true, new MainActivity2.Callback()
				{
					@Override public void onDone()
					{
						SdkUtils.openPlayStore(activity, activity.getResources().getString(StringIds.kinsa_package_name));
					}
				});
			}
		};
		updateButtonList.add(temp);
		activity.showDialog(updateAppAlertTitle(),
			null, updateAppAlertMessage(),
			updateAppCancelText(),
			updateButtonList, false, null);
	}

	/**
	 * Expects an object whose "entries" array holds objects with "degreesCelsius" and "timestamp".
	 * A missing key, bad JSON or an empty array all end in the catch block.
	 */
	private void showKinsaData()
	{
		try
		{
			JSONObject kinsaObj = new JSONObject(kinsaJson);
			JSONArray kinArr = kinsaObj.getJSONArray("entries");
			ArrayList<KinsaEntry> entries = new ArrayList<KinsaEntry>();

			if (kinArr.length() == 0)
				throw new Exception("no kinsa entries");
			parseEntries(kinArr, entries);

			String output = "";
			output += "<b>Kinsa Data:</b><ul>";
			// Lists up to nine newest readings; the loop stops early when there are fewer.
			for (int i = 0; i < 9; i++)
			{
				if (i == entries.size())
					break;

				KinsaEntry entry = (KinsaEntry)entries.get(i);
				output += "<li>" + entry.temperature + "&deg;&nbsp;-&nbsp;" + entry.displayTime + "</li>";
			}
			// With exactly ten readings the tenth is listed. With more, a summary replaces it: 15
			// readings give nine rows plus "6 more entries since" the oldest reading's date.
			if (entries.size() == 10)
			{
				KinsaEntry entry = (KinsaEntry)entries.get(9);
				output += "<li>" + entry.temperature + "&deg;&nbsp;-&nbsp;" + entry.displayTime + "</li>";
			}
			else if (entries.size() > 10)
			{
				// The last element is the oldest, because the list is sorted newest first.
				DateTime state_date = entries.get(entries.size() - 1).timestamp;
				int diff = entries.size() - 9;
				String model = state_date.toString(DateTimeFormat.forPattern("MM/dd/YY"));
				output += "<li>" + diff + " more entries since " + model + "</li>";
			}
			output += "</ul>";
			((HtmlDataView)dataTextView).setHtmlData(output);
			// Visibility is set through post, so it changes on a later pass of the view's message
			// queue.
			dataTextView.post(new Runnable()
			{
				@Override
				public void run()
				{
					dataTextView.setVisibility(View.VISIBLE);
				}
			});
		}
		catch (Exception ex)
		{
			DebugLog.logError(this, "Unable to load Kinsa data: " + ex.getMessage());
			activity.showError(SdkTracker.appTheme.localize("Error") + " : " + SdkTracker.appTheme.localize("Unable to load Kinsa data"));
			// Clearing the JSON keeps unreadable data out of the request, and the next refresh
			// shows the empty state.
			kinsaJson = null;
			dataTextView.post(new Runnable()
			{
				@Override
				public void run()
				{
					showEmptyState();
				}
			});
		}
	}

	private void launchKinsaApp()
	{
		boolean updateNeeded = false;
		try
		{
			PackageManager pm = activity.getPackageManager();
			String kinsaPackage = activity.getResources().getString(StringIds.kinsa_package_name);
			PackageInfo packageInfo = pm.getPackageInfo(kinsaPackage, PackageManager.GET_ACTIVITIES);
			// Keep only the digits and dots of the installed version name
			String kinsaVersion = "";
			for (int i = 0; i < packageInfo.versionName.length(); i++)
			{
				char c = packageInfo.versionName.charAt(i);
				// The pattern tests one character at a time, keeping digits and dots. For example,
				// "v5.4.1" becomes "5.4.1".
				if (Character.toString(c).matches("^[0-9]|[.]"))
					kinsaVersion += c;
			}

			String minKinsaVersion = "5.4.0";
			// An update is flagged when compareVersions returns a positive value for the pair
			// (minimum, installed).
			updateNeeded = SdkUtils.compareVersions(minKinsaVersion, kinsaVersion) > 0;
			DebugLog.logInfo(this, "kinsa app version: " + kinsaVersion + ", is outdated: " + updateNeeded);
		}
		catch (Exception ex)
		{
			// If Kinsa is not installed, getPackageInfo throws, updateNeeded stays false, and the
			// launch is still attempted; its failure is reported below.
			DebugLog.logError(this, "error checking kinsa app version " + ex.getMessage());
		}
		if (updateNeeded)
			showUpdateDialog();
		else
		{
			// The reply action is built from this app's package name with "com." removed, a random
			// token known only to the launched Kinsa app, then ".intent.action.DATA_RECEIVED" appended.
			if (kinsaReceiver == null)
				kinsaReplyAction = activity.getPackageName().replace("com.", "") + "." + UUID.randomUUID().toString().replace("-", "") + ".intent.action.DATA_RECEIVED";
			String resultAction = kinsaReplyAction;

			// The intent is restricted to the Kinsa package and carries the reply action in its
			// "action" extra.
			Intent intent = new Intent(activity.getResources().getString(StringIds.kinsa_intent_action));
			intent.setPackage(activity.getResources().getString(StringIds.kinsa_package_name));
			intent.putExtra("version", "1.0");
			intent.putExtra("action", resultAction);
			if (kinsaReceiver == null)
			{
				kinsaReceiver = new BroadcastReceiver()
				{
					@Override public void onReceive(Context context, Intent reply)
					{
						kinsaJson = reply.getStringExtra("data");
						refreshView();
					}
				};
				// Registered as exported so the broadcast from the separate Kinsa app can reach
				// it. It is registered only once until onRemoved.
				activity.registerReceiver(kinsaReceiver, new IntentFilter(resultAction), Context.RECEIVER_EXPORTED);
			}
			try
			{
				activity.startActivity(intent);
				// Cleared only after startActivity returns without throwing.
				activity.lockOnResume = false;
			}
			catch (ActivityNotFoundException anf)
			{
				activity.showError(SdkTracker.appTheme.localize("Error") + ": " + SdkTracker.appTheme.localize("Unable to open Kinsa app"));
			}
		}
	}

	private void parseEntries(JSONArray array, ArrayList<KinsaEntry> entries) throws Exception
	{
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject entryJson = array.getJSONObject(i);
			// Converts Celsius to Fahrenheit: 37.0 × 1.8 + 32 = 98.6, formatted as "98.6". Missing
			// keys make getDouble or getString throw to the caller.
			double temp = entryJson.getDouble("degreesCelsius") * 1.8 + 32;
			String temperature = String.format("%.1f", temp);
			// The timestamp string is parsed by Joda's DateTime constructor; a string it cannot
			// parse throws.
			DateTime timestamp = new DateTime(entryJson.getString("timestamp"));
			String displayTime = timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"));
			KinsaEntry entry = new KinsaEntry(temperature, timestamp, displayTime);
			entries.add(entry);
		}
		Collections.sort(entries);
	}

	/**
	 * Redraws when the screen returns, so data received while Kinsa was in front is shown.
	 */
	@Override public void onResume()
	{
		super.onResume();
		refreshView();
	}
}
