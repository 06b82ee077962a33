package app.screens2;

import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.message.CellModel;

/**
 * The message center inbox (MessageCenterListViewController): one message row per thread of
 * screen_data.list_data, in the order the server sends them. A tapped thread runs the screen's
 * action with the thread as the selected data; pulling down loads the inbox again. The thread
 * screen (MessageDetailScreen) builds on it.
 */
public class MessageCenterScreen extends ResultListScreen {

    /**
     * Run when the answer to the running item action has come.
     */
    private Runnable pendingItemComplete;

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // Pull-to-refresh is turned on only when the screen has a refresh layout.
        if (refreshLayout != null) {
            refreshLayout.setRefreshEnabled(true);
        }
    }

    /**
     * One message row per thread that has cell data.
     */
    @Override
    public void buildRows() {
        // The rows are cleared before the null check, so a null list leaves an empty inbox.
        rows.clear();
        JSONArray list = getListData();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            JSONObject cell = item == null ? null : item.optJSONObject("cell_data");
            if (cell == null) {
                continue;
            }
            CellModel row = new CellModel(cell.optString("title"), cell.optString("subtitle"), item, this);
            row.useMessageCell = true;
            // A thread without "read" counts as read; only an explicit false marks it unread.
            row.viewed = cell.optBoolean("read", true);
            rows.add(row);
        }
    }

    /**
     * Back on the inbox: the thread that was opened stops showing its spinner.
     */
    @Override
    public void onActivityEvent(ActivityType type, HashMap<ActivityExtra, Object> extras) {
        super.onActivityEvent(type, extras);
        // This runs after super, so the spinner is released whatever the event is.
        releaseRow();
    }

    /**
     * The row tapped last shows its content again instead of its spinner.
     */
    public void releaseRow() {
        if (lastClickedRow != null) {
            ResultListScreen.hideRowLoading(lastClickedRow);
            lastClickedRow = null;
        }
    }

    /**
     * Runs the action of a row or header item; onComplete runs once its answer (or failure) has
     * come, or right away for an action that sends nothing.
     */
    public void onItemAction(Action action, FormField field, Runnable onComplete) {
        if (action == null) {
            return;
        }
        if (action.isNetworkAction()) {
            // Only one callback is kept: a second network action sent before the answer replaces
            // it, and the first onComplete never runs.
            pendingItemComplete = onComplete;
            performAction(action, field);
        } else {
            performAction(action, field);
            // An action without a request completes as soon as performAction returns.
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Opens the details of the consult that the thread belongs to: its detail view, when openDI.
     */
    public void openConsultDetails(boolean openDI) {
        if (openDI) {
            openDetailView();
        }
    }

    /**
     * Shows the details of the consult as a modal, with the thread's data: the screen "Detail",
     * named like the screens of its controller (DetailViewController).
     */
    public void openDetailView() {
        BaseScreen detail = Screen.loadScreenByName(activity, "Detail");
        if (detail == null) {
            return;
        }
        // The modal gets the same launchData object, not a copy.
        detail.launchData = launchData;
        navigator.showModal(detail, null);
    }

    /**
     * Pulling down to refresh has ended.
     */
    public void finishRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCustomAction(String actionValue) {
        if ("openConsultDetails".equals(actionValue)) {
            openConsultDetails(false);
        } else {
            super.onCustomAction(actionValue);
        }
    }

    @Override
    public void onResponse(ApiResponse response) {
        // The spinner stops both on an answer and on a failure.
        finishRefresh();
        super.onResponse(response);
        // This runs after super, so onComplete sees the answer already handled.
        runPendingItemComplete();
    }

    @Override
    public void onApiFailure(ApiCallback callback) {
        finishRefresh();
        super.onApiFailure(callback);
        runPendingItemComplete();
    }

    private void runPendingItemComplete() {
        // The callback is cleared before it runs, so a callback that starts another item action
        // keeps that action's own onComplete.
        Runnable complete = pendingItemComplete;
        pendingItemComplete = null;
        if (complete != null) {
            complete.run();
        }
    }
}
