package app.screens2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Pair;

import app.base.BaseScreen;
import app.ui.SdkUtils;
import app.util.DebugLog;

/**
 * Screen with a search field whose results are fetched while the member types and listed below the
 * field, one row per result. Tapping a row hands the result to onItemSelected. Subclasses name the
 * source of their results (search) and the text of each row (getItemName).
 */
public class SearchListScreen extends BaseScreen
{
	/**
	 * Pause in typing, in ms, before a search starts, so that every key press does not send one.
	 */
	private static final long SEARCH_DELAY_MS = 300L;

	/**
	 * Queries shorter than this are not sent.
	 */
	private static final int MIN_QUERY_LENGTH = 2;

	/**
	 * The search field: the field with the option JalriRaOptionSearch, else the first text field.
	 */
	protected FormFieldView inputView;

	/**
	 * The results of the last search, one JSON object per row.
	 */
	protected ArrayList<JSONObject> items = new ArrayList<>();

	/**
	 * The search that is running, if any.
	 */
	protected AsyncTask<String, Void, JSONArray> pendingTask;

	/**
	 * What the member chose: the picked result, or only the typed name when nothing was picked.
	 * Sent on to the next screen.
	 */
	protected JSONObject requestJson = new JSONObject();

	private LinearLayout resultsLayout;
	private String query = "";
	/**
	 * Uses the main looper, so the delayed search starts on the UI thread, where an AsyncTask must
	 * be executed.
	 */
	private final Handler searchHandler = new Handler(Looper.getMainLooper());
	private final Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startSearch();
		}
	};

	private final TextWatcher queryWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s)
		{
			onQueryChanged(s.toString());
		}
	};

	/**
	 * Runs one search off the UI thread and shows its results.
	 */
	private class SearchTask extends AsyncTask<String, Void, JSONArray>
	{
		/**
		 * Kept so the answer can be matched against the query that is current when it arrives.
		 */
		private String taskQuery;

		@Override
		protected JSONArray doInBackground(String... queries)
		{
			this.taskQuery = queries[0];
			return search(this.taskQuery);
		}

		@Override
		protected void onPostExecute(JSONArray results)
		{
			pendingTask = null;
			// The spinner hides on every answer, even one that is then dropped.
			if (inputView != null)
				inputView.hideLoading();
			// An answer to an older query is dropped; the newer search shows its own.
			if (!this.taskQuery.equals(query))
				return;
			setResults(results);
		}
	}

	@Override
	public void bindScreen(Screen screen)
	{
		super.bindScreen(screen);

		// Without a text field the screen binds as a plain screen, with no search.
		inputView = findSearchField(screen);
		if (inputView == null)
			return;

		if (inputView.getEditText() != null)
			inputView.getEditText().addTextChangedListener(queryWatcher);

		// The result rows go right below the search field.
		resultsLayout = new LinearLayout(activity);
		resultsLayout.setOrientation(LinearLayout.VERTICAL);
		resultsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup parent = (ViewGroup) inputView.getParent();
		if (parent != null)
			parent.addView(resultsLayout, parent.indexOfChild(inputView) + 1);
	}

	private FormFieldView findSearchField(Screen screen)
	{
		FormFieldView first = null;
		for (FormField field : screen.fields)
		{
			if (!(field.view instanceof FormFieldView))
				continue;
			// The JalriRaOptionSearch field wins even when another text field came before it.
			if (field.params.contains("JalriRaOptionSearch"))
				return (FormFieldView) field.view;
			if (first == null)
				first = (FormFieldView) field.view;
		}
		return first;
	}

	/**
	 * The member changed the text of the search field: the typed name is kept as the choice and a
	 * search starts after a short pause. Short queries clear the results.
	 */
	public void onQueryChanged(String query)
	{
		// The query is trimmed, so " a " counts as one character and stays under MIN_QUERY_LENGTH.
		this.query = query == null ? "" : query.trim();
		// A fresh object on every change drops an earlier picked result. Typing after a pick keeps
		// only the typed name.
		requestJson = new JSONObject();
		try
		{
			requestJson.put("name", this.query);
		}
		catch (JSONException e)
		{
			DebugLog.logError(this, " onQueryChanged: " + e.getMessage());
		}

		// Each change cancels the pending delayed search, so a search is sent only after a 300 ms
		// pause.
		searchHandler.removeCallbacks(searchRunnable);
		if (this.query.length() < MIN_QUERY_LENGTH)
		{
			// Rows clear at once. A search already running may still answer, but its longer query
			// no longer matches, so the answer is dropped.
			setResults(null);
			return;
		}
		searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
	}

	private void startSearch()
	{
		if (inputView != null)
			inputView.showLoading();
		pendingTask = new SearchTask();
		// The query is read when the delay fires, so it is the latest trimmed text.
		pendingTask.execute(query);
	}

	/**
	 * Fetches the results for a query; runs off the UI thread. By default the path comes from the
	 * screen data ("search_url") and the query goes as "term". Null when the search failed.
	 */
	protected JSONArray search(String query)
	{
		// A missing or empty search_url gives null, which shows no rows.
		Object path = SdkUtils.getScreenDataValue(screenData, "search_url");
		if (!(path instanceof String) || ((String) path).isEmpty())
			return null;

		HashMap<String, Object> params = new HashMap<>();
		params.put("term", query);
		Pair<Boolean, ?> result = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.GET, (String) path, params, false);
		// A failed call, a null result or a body that is not an object all count as a failed
		// search.
		if (result == null || !result.first || !(result.second instanceof JSONObject))
			return null;
		return readResults((JSONObject) result.second);
	}

	/**
	 * The result list of a search answer: response_data.results.
	 */
	protected static JSONArray readResults(JSONObject body)
	{
		if (body == null)
			return null;
		JSONObject data = body.optJSONObject("response_data");
		return data == null ? null : data.optJSONArray("results");
	}

	/**
	 * Replaces the rows with the given results (none for null).
	 */
	protected void setResults(JSONArray results)
	{
		items.clear();
		if (results != null)
		{
			for (int i = 0; i < results.length(); i++)
			{
				JSONObject item = results.optJSONObject(i);
				if (item != null)
					items.add(item);
			}
		}
		showResults();
	}

	private void showResults()
	{
		if (resultsLayout == null)
			return;
		resultsLayout.removeAllViews();
		// Padding is 12 times the base font size, rounded. For example, a base of 1.5 gives 18.
		int padding = Math.round(SdkTracker.baseFontSize * 12.0f);
		for (int i = 0; i < items.size(); i++)
		{
			final int index = i;
			TextView row = new TextView(activity);
			row.setText(getItemName(i));
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SdkUtils.hideKeyboard(activity);
					onItemSelected(index);
				}
			});
			resultsLayout.addView(row);
		}
	}

	/**
	 * The text of a result row.
	 */
	public String getItemName(int index)
	{
		return items.get(index).optString("name");
	}

	/**
	 * The member picked a result: it becomes the choice, its name goes into the search field and
	 * the rows are cleared.
	 */
	public void onItemSelected(int index)
	{
		// The picked JSON object itself becomes requestJson and is handed on as it is.
		JSONObject item = items.get(index);
		requestJson = item;
		if (inputView != null)
		{
			// The watcher is detached while the name is written in. Otherwise writing it would
			// count as typing, reset the choice and search again.
			if (inputView.getEditText() != null)
				inputView.getEditText().removeTextChangedListener(queryWatcher);
			inputView.setTextValue(getItemName(index));
			if (inputView.getEditText() != null)
				inputView.getEditText().addTextChangedListener(queryWatcher);
		}
		// The query matches the field again, so an answer still in flight for different text is
		// dropped.
		query = getItemName(index);
		setResults(null);
	}

	/**
	 * Whether the button may take the member on: a name must have been typed or picked. Otherwise
	 * the search field takes the focus.
	 */
	public boolean canProceed(FormField button)
	{
		// Only the field's text is checked, not whether a result was picked.
		String name = inputView == null ? null : inputView.getFieldValue();
		if (name != null && !name.trim().isEmpty())
			return true;
		if (inputView != null)
			inputView.requestFocus();
		return false;
	}

	@Override
	public void onRemoved()
	{
		// Stops both a queued search and a running one, so neither posts rows to a removed screen.
		searchHandler.removeCallbacks(searchRunnable);
		if (pendingTask != null)
			pendingTask.cancel(true);
		super.onRemoved();
	}
}
