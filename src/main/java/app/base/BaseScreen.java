package app.base;

import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FileAttachment;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.ScreenScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import navigation.ActionHandler;
import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.auth.AppAuthAction;
import app.auth.IxsafenAuth;
import app.res.R;
import app.screen.FormValidator;
import app.screen.GeolocationActionHandler;
import app.screen.ScreenRequestBuilder;
import app.screen.VcDataProvider;
import app.screens2.ScreenHost;
import app.ui.AttachmentPicker;
import app.ui.DeepLinkHandler;
import app.ui.FormElement;
import app.ui.LifecycleListener;
import app.ui.PulseColors;
import app.ui.SdkUtils;
import app.ui.form.FormScreenBuilder;
import app.util.DebugLog;
import fieldaction.FieldActionEvent;
import fieldaction.FieldActionEventState;
import fieldaction.FieldState;
import form.state.DefaultPropertyHandlerProvider;
import form.state.EventStateFilter;
import form.state.PropertyHandlerProvider;
import form.state.StateHandler;
import form.state.ViewPropertyApplier;
import response.ResponseMapper;
import telehealth.action.DefaultActionHandlerFactory;

/**
 * One screen of the server-driven UI. ScreenFactory builds it for a screen's osController, a
 * ScreenStackController attaches it to an inflated screen layout (attach) and draws its model
 * (bindScreen): the fields go into container and footerLayout, each named view into fieldViews.
 * Field actions run through performAction: network actions as a request whose answer comes back to
 * onResponse or onApiFailure, "screen" and "close_modal_screen" actions through their handlers.
 * The controller tells the screen about its life on the stack through the on* hooks, which
 * subclasses override.
 */
public class BaseScreen implements ScreenHost, VcDataProvider, LocationListener {

    /**
     * Bottom padding, in dp, that screens add to a field that has none.
     */
    public static final float EXTRA_PADDING = 16f;

    /**
     * Taps on the logo within this time count towards the debug gesture.
     */
    private static final long LOGO_TAP_WINDOW_MS = 2000L;
    /**
     * Taps needed within LOGO_TAP_WINDOW_MS of the first one to switch the debug mode.
     */
    private static final int LOGO_TAPS = 5;

    /**
     * Run when an answer has been handled.
     */
    public interface ResponseCallback {
        void execute();
    }

    // Host and stack
    public MainActivity activity;
    /**
     * The controller whose stack holds this screen; for a modal, its own nested controller.
     */
    public ScreenStackController navigator;

    // Model
    public Screen screenData;
    /**
     * The flow's request values, copied from the screen below on a push.
     */
    public FormParams formParams = new FormParams();
    /**
     * The answer that led to this screen, when there was one.
     */
    public ApiResponse apiResponse;
    /**
     * The hidden fields of that answer, sent again with this screen's requests.
     */
    public JSONObject hiddenFields;
    /**
     * Data the screen was opened with (url_request_data or the selected row).
     */
    public HashMap<String, Object> launchData = new HashMap<>();
    /**
     * Field values and extras kept across a refresh of the screen (restoreState).
     */
    public HashMap<String, Object> savedState = new HashMap<>();
    /**
     * Extras of the last activity event; refreshScreen hands them to restoreState again.
     */
    public HashMap<ActivityExtra, Object> savedExtras;
    /**
     * Name of each field view drawn for the model, in layout order.
     */
    public LinkedHashMap<String, View> fieldViews = new LinkedHashMap<>();
    public AttachmentPicker attachmentPicker;
    /**
     * Set once the screen leaves its stack.
     */
    public boolean isClosing;
    /**
     * The scroll offset of the scroll view, kept while the screen is covered or hidden and scrolled
     * back to when it is shown again.
     */
    public int savedScrollY;

    // Views of the screen layout
    public View screenView;
    public View backgroundView;
    public ScreenBackgroundImageView backgroundImageView;
    public RefreshLayout refreshLayout;
    public ScreenScrollView scrollView;
    public LinearLayout container;
    public LinearLayout footerLayout;
    public Rect hitRect = new Rect();
    /**
     * -1 when the model names no colour; as an ARGB int it is opaque white.
     */
    public int backgroundColor = -1;
    public int screenWidth;

    // Nav bar layout that the controller computes for this screen and blends between screens
    public float backButtonOffset;
    public float closeButtonOffset;
    public float secondaryCloseOffset;
    public float menuButtonOffset;
    public float spacerWeight;
    public int titleLeftMargin;
    public int titleRightMargin;
    public float titleWidthRatio = 1.0f;
    public int navBarTint;
    public float logoFade;
    public float topOffset;
    /**
     * 0 for a normal nav bar; any other value draws the bar transparent.
     */
    public int navBarMode;

    private FormScreenBuilder builder;
    private StateHandler stateHandler;
    private final HashMap<String, Object> extraParams = new HashMap<>();
    private View sourceView;
    /**
     * The running request: set in onPreExecute, cleared when it ends or is cancelled;
     * releaseResources cancels it.
     */
    private RequestTask activeRequest;
    /** The path of the last request that answered; its answer's redirectUrl. */
    private String requestPath;
    /**
     * Taps since firstLogoTap (ms since the epoch); firstLogoTap starts at 0, so the first tap
     * always starts a new count.
     */
    private int logoTaps;
    private long firstLogoTap;

    /**
     * Takes the inflated screen layout that the controller added to its container.
     */
    public void attach(ScreenStackController controller, View view) {
        this.navigator = controller;
        // The controller's host must be a MainActivity, or this cast throws.
        this.activity = (MainActivity) controller.host;
        this.screenView = view;
        this.backgroundView = view.findViewById(R.id.screen_background);
        this.backgroundImageView = view.findViewById(R.id.screen_background_image);
        this.refreshLayout = view.findViewById(R.id.screen_refresh);
        this.scrollView = view.findViewById(R.id.screen_scroll);
        this.container = view.findViewById(R.id.screen_content);
        this.footerLayout = view.findViewById(R.id.screen_footer);
        // The builder needs the activity, so it is made here; before attach, addField adds nothing
        // and returns false.
        this.builder = new FormScreenBuilder(this.activity, this);
        // A new width re-arranges the fields for the screen layouts and tells the screen.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            // A zero width is ignored, and so is a change of height alone; only a new non-zero
            // width resets the builder.
            if (width != 0 && width != this.screenWidth) {
                this.screenWidth = width;
                this.builder.reset();
                onLayoutChanged(width, bottom - top);
            }
        });
    }

    /**
     * Draws the model: the background, then one view per field into the content and the footer.
     * Subclasses change the model before calling this and read fieldViews after it.
     */
    public void bindScreen(Screen screen) {
        // Kept even when null or not yet attached, so a later refreshScreen draws this model.
        this.screenData = screen;
        if (screen == null || this.container == null) {
            return;
        }
        this.backgroundColor = screen.backgroundColor == null || screen.backgroundColor.isEmpty()
                ? -1 : PulseColors.resolveColor(this.activity, screen.backgroundColor);
        if (this.backgroundView != null) {
            this.backgroundView.setBackgroundColor(this.backgroundColor);
        }
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(this::requestRefresh);
            this.refreshLayout.setRefreshEnabled(screen.params.contains(Screen.TDScreenOptionPullToRefresh));
        }
        for (FormField field : screen.fields) {
            // Fields marked JalriRaOptionIgnore stay in the model but get no view.
            if (!field.params.contains("JalriRaOptionIgnore")) {
                addField(this.container, null, field);
            }
        }
        // Without a footer in the layout the footer fields get no view at all.
        if (this.footerLayout != null) {
            for (FormField field : screen.footerFields) {
                if (!field.params.contains("JalriRaOptionIgnore")) {
                    addField(this.footerLayout, null, field);
                }
            }
        }
        // onFieldsCreated runs before onViewsReady, and both only after every field view has been
        // added.
        onFieldsCreated(screen);
        onViewsReady(screen.fields);
    }

    /**
     * Called by bindScreen after onFieldsCreated, with the screen's fields whose views now exist;
     * screens override it for work on those views.
     */
    public void onViewsReady(List<FormField> fields) {
    }

    /**
     * Called at the end of bindScreen, once every field view exists.
     */
    public void onFieldsCreated(Screen screen) {
        // Impressions are updated only once the content has at least one row.
        if (this.scrollView != null && this.container != null && this.container.getChildCount() > 0) {
            this.scrollView.updateImpressions();
        }
    }

    /**
     * Draws the model again from scratch, keeping what the member typed.
     */
    public void refreshScreen() {
        if (this.container == null) {
            return;
        }
        // Values are saved before the views go, since saveFieldValues reads them from the views in
        // fieldViews.
        saveFieldValues();
        this.container.removeAllViews();
        if (this.footerLayout != null) {
            this.footerLayout.removeAllViews();
        }
        // Cleared so that no name keeps a view from the old layout.
        this.fieldViews.clear();
        bindScreen(this.screenData);
        // Restored only after the new views exist, since restoreState finds each value's view
        // through fieldViews.
        restoreState(this.savedState, this.savedExtras);
        stopRefreshing();
    }

    private void stopRefreshing() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pull to refresh: the screens are downloaded again (the member's, or the public ones before a
     * login). Their answer comes to onResponse, and the stacked screens whose model changed are
     * drawn again.
     */
    public void requestRefresh() {
        Action action = new Action();
        action.type = "url";
        action.value = SdkTracker.currentUser == null ? "screens/background_download" : "screens/logged_in_background_download";
        // skipValidation is true, so a refresh goes out even while the form is invalid.
        executeAction(action, null, true);
    }

    /**
     * Lays the field views out again after their sizes changed.
     */
    public void relayout() {
        if (this.container != null) {
            this.container.requestLayout();
        }
    }

    /**
     * Adds one field's view to root at index (null or -1: at the end); true when it went in as a
     * new child.
     */
    public boolean addField(ViewGroup root, Integer index, FormField field) {
        return this.builder != null && this.builder.addRow(root, index, field);
    }

    /**
     * Puts a field into the model and the content right after another field.
     */
    public void insertField(FormField field, FormField after) {
        // With no after, or one not in the model, the field goes at the end. E.g. after at index 2
        // puts the field at index 3.
        int modelIndex = after == null ? -1 : this.screenData.fields.indexOf(after);
        this.screenData.fields.add(modelIndex == -1 ? this.screenData.fields.size() : modelIndex + 1, field);
        int viewIndex = -1;
        // The view goes right after the view of after only when that is a direct child of the
        // content; otherwise (no view yet, a footer field) at the end.
        if (after != null && after.view != null && after.view.getParent() == this.container) {
            viewIndex = this.container.indexOfChild(after.view) + 1;
        }
        addField(this.container, viewIndex, field);
    }

    /**
     * Takes a field out of the model and its view out of the screen.
     */
    public void removeField(String name) {
        // Only the content fields are searched; a field found only among footerFields is left as
        // it is.
        FormField field = FormField.getFieldByName(this.screenData.fields, name);
        if (field == null) {
            return;
        }
        this.screenData.fields.remove(field);
        // fieldViews first, then field.view for a field whose name was never registered.
        View view = this.fieldViews.remove(name);
        if (view == null) {
            view = field.view;
        }
        // A view without a parent is already off the screen and is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Called by the form builder for every field view it made.
     */
    public void onFieldAdded(FormField field) {
        // True only when the builder also put the view into a parent, not just made it.
        field.addedToRoot = field.view != null && field.view.getParent() != null;
    }

    /**
     * Takes the "last" flag off the field with that name, so that a newer field can carry it.
     */
    public void clearLastFlag(String name) {
        FormField field = FormField.getFieldByName(this.screenData.fields, name);
        if (field != null) {
            // Only the content fields are searched, not the footer.
            field.params.remove("JalriRaOptionIsLast");
        }
    }

    /**
     * A dropdown field took a value: the fields of the screen's conditionals on that field are
     * shown when the value is the conditional's, after the field it names (or the dropdown), and
     * taken away otherwise.
     */
    public void onOptionSelected(FormFieldView host, String value, int position) {
        // Conditionals are matched by the field's name, so only a FormElement that has a field can
        // take part.
        if (!(host instanceof FormElement) || ((FormElement) host).getField() == null || this.screenData == null) {
            return;
        }
        String name = ((FormElement) host).getField().name;
        for (Conditional conditional : this.screenData.conditionals) {
            if (conditional.fieldName == null || !conditional.fieldName.equals(name)) {
                continue;
            }
            // A conditional with no value never shows its fields.
            boolean show = conditional.value != null && conditional.value.equals(value);
            // An insertAfter name missing from the model gives null, and insertField then appends
            // at the end.
            FormField after = conditional.insertAfter == null || conditional.insertAfter.isEmpty()
                    ? ((FormElement) host).getField()
                    : FormField.getFieldByName(this.screenData.fields, conditional.insertAfter);
            for (FormField field : conditional.fields) {
                // Membership is checked in the model, so a field already shown is not added twice
                // and one not shown is not removed.
                boolean shown = this.screenData.fields.contains(field);
                if (show && !shown) {
                    insertField(field, after);
                    // Each inserted field becomes the anchor of the next, keeping the
                    // conditional's order.
                    after = field;
                } else if (!show && shown) {
                    removeField(field.name);
                }
            }
        }
    }

    /**
     * A picker dialog of a field closed: the keyboard and focus state are read again.
     */
    public void onDismissed() {
        this.activity.refreshFocusState();
    }

    /**
     * Opens the camera for a picture of a card; the result comes back with request code 67890 to
     * the activity result listener of the billing form, and the app's host reads the card from it.
     */
    public void startCardScan() {
        this.activity.externalActivityOpen = true;
        // 67890 must match the code that the billing form's result listener looks for.
        this.activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 67890);
    }

    // ---- Actions ----

    /**
     * Runs the action of a field (or of the screen when field is null).
     */
    public void performAction(Action action, FormField field) {
        executeAction(action, field, false);
    }

    /**
     * Network actions go out as a request with the form; "screen" and "close_modal_screen" go to
     * their handlers; anything else to handleCustomAction. Unless skipValidation, an action that
     * needs validation runs only on a valid form.
     */
    public void executeAction(Action action, FormField field, boolean skipValidation) {
        // Without an action or a type nothing runs and nothing is tracked.
        if (action == null || action.type == null) {
            return;
        }
        DebugLog.logInfo(this, " performAction: " + action.type + " : " + action.value);
        if (action.shouldTrackAction() && SdkTracker.appTheme != null) {
            // Tracking happens before validation, so an action stopped by an invalid form is still
            // tracked.
            SdkTracker.appTheme.trackEvent(action.trackingKey, this.screenData.name, "");
        }
        // "document" goes out as a request like a network action.
        if (action.isNetworkAction() || "document".equals(action.type)) {
            if (!skipValidation && action.needsValidation && !validateField(field)) {
                return;
            }
            new ResponseRunnable(this, action, action.preNavigation.contains(Action.TDActionNavShowHUD), field).run();
            return;
        }
        // A new handler for each action; null means the factory has none for this type.
        ActionHandler handler = new DefaultActionHandlerFactory(this, new ScreenRequestBuilder(this),
                new GeolocationActionHandler(this)).createHandler(action, field);
        if (handler != null) {
            handler.execute();
            return;
        }
        // Validation comes after the handler check, so actions taken by a handler are not
        // validated here.
        if (!skipValidation && action.needsValidation && !validateField(field)) {
            return;
        }
        handleCustomAction(action, field);
    }

    /**
     * The member selected a field (a row of options, a date picker ...): its action runs, when it
     * has one.
     */
    public void onFieldSelected(FormField field) {
        if (field != null && field.action != null) {
            performAction(field.action, field);
        }
    }

    /**
     * Actions that the screen itself carries out: the biometric prompt, a stored screen shown as a
     * modal with the action's data, an alert that sends its request once confirmed, a phone call,
     * the identity verification (IxsafenAuth) and the app's page in the store; any other goes to
     * onCustomAction with its value.
     */
    public void handleCustomAction(Action action, FormField field) {
        switch (action.type) {
            case "showBiometricPrompt":
                requestAuth();
                break;
            case "modal_screen":
                BaseScreen modal = Screen.loadScreenByIdentifier(this.activity, action.value, buildRequestParams(),
                        this.apiResponse, action.data);
                // A null result from loadScreenByIdentifier shows nothing.
                if (modal != null) {
                    // The modal hands its result back to the screen that showed it.
                    modal.screenData.delegate = this;
                    modal.screenData.modalDelegate = this;
                    this.navigator.showModal(modal, this.apiResponse);
                }
                break;
            case "pushAlert":
                showPushAlert(action, field);
                break;
            case "call":
                new CallPhoneAction(this, action.value, action).onClick(field);
                break;
            case "appAuth":
                signInWithOutsideAccount(action, field);
                break;
            case "ixsafenAuth":
                new IxsafenAuth(this.activity, action);
                break;
            case "gardafenAppStore":
                startActionIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + this.activity.getPackageName())), action);
                break;
            default:
                // The action's value, not its type, goes to onCustomAction.
                onCustomAction(action.value);
        }
    }

    /**
     * Opens the outside account's sign-in (AppAuth); its answer (request 123321) runs the sign-in's
     * success action, which sends the code and state it got.
     */
    private void signInWithOutsideAccount(Action action, FormField field) {
        AppAuthAction signIn = new AppAuthAction(this.activity, action);
        // This replaces whatever result listener the activity had; only request 123321 with data
        // is taken.
        this.activity.setActivityResultListener((requestCode, resultCode, data) -> {
            Action success = requestCode == 123321 && data != null ? signIn.handleAuthorizationResponse(data) : null;
            if (success != null) {
                // Stored before the action runs, so the request it makes can send the sign-in's
                // data.
                this.launchData.put("url_request_data", success.data);
                performAction(success, field);
            }
        });
        // The listener is set before the sign-in starts, so its result cannot come back unheard.
        signIn.startAuthorization();
    }

    /**
     * Asks before the alert's request goes to the action's path: the action data's message_text,
     * an OK button that sends it and a cancel button.
     */
    private void showPushAlert(Action action, FormField field) {
        // Without data, the alert has an empty message and the request goes with empty data.
        JSONObject data = action.data == null ? new JSONObject() : action.data;
        FormField confirm = new FormField();
        confirm.name = "confirm";
        confirm.type = "callToActionButton";
        confirm.title = SdkTracker.appTheme.localize("OK");
        confirm.clickActionListener = button -> {
            this.activity.dismissDialog();
            Action request = new Action();
            request.type = "url";
            request.value = action.value;
            request.data = data;
            // skipValidation: the member already confirmed, so the form is not validated again.
            executeAction(request, field, true);
        };
        // A missing title gives null (no title); a missing message_text gives an empty string.
        this.activity.showDialog(data.optString("title", null), null, data.optString("message_text"),
                SdkTracker.appTheme.localize("Cancel"), java.util.Collections.singletonList(confirm), false, null);
    }

    /**
     * A named action of the screen; subclasses handle theirs and pass the rest here.
     */
    public void onCustomAction(String actionValue) {
        DebugLog.logInfo(this, " no handler for action: " + actionValue + " on " + this.screenData.name);
    }

    /**
     * Starts an activity for an action (a call, a link) and tracks the action.
     */
    public void startActionIntent(Intent intent, Action action) {
        if (action != null && action.shouldTrackAction() && SdkTracker.appTheme != null) {
            SdkTracker.appTheme.trackEvent(action.trackingKey, this.screenData.name, "");
        }
        this.activity.externalActivityOpen = true;
        this.activity.startActivity(intent);
    }

    /**
     * Remembers the view that opened a modal, so focus goes back to it when the modal closes.
     */
    public void setSourceView(View view) {
        this.sourceView = view;
    }

    // ---- Requests ----

    /**
     * The request of this screen: the flow's values plus the form (prepareRequest).
     */
    public FormParams buildRequestParams() {
        return new ScreenRequestBuilder(this).buildRequest();
    }

    /**
     * Adds the form, the hidden fields and the screen's own values to a request.
     */
    public void prepareRequest(FormParams request) {
        new ScreenRequestBuilder(this).addParams(request);
        // The screen's own values go in last, so they replace form values of the same name.
        request.params.putAll(this.extraParams);
    }

    /**
     * Values sent with every request of this screen from now on.
     */
    public void addSubmitParams(Map<String, ?> params) {
        // A later value for a key replaces the earlier one; nothing here removes a key.
        this.extraParams.putAll(params);
    }

    public FormParams copyFormParams() {
        return this.formParams.copy();
    }

    /**
     * Public screens (the app entry: login, activation) send no member id.
     */
    public boolean isPublicScreen() {
        return this.screenData != null && this.screenData.params.contains(Screen.TDScreenOptionIsAppEntry);
    }

    /**
     * Sends the form to the action's path on a background thread; the answer comes back on the UI
     * thread to onResponse, or to onApiFailure.
     */
    public class RequestTask extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private final FormField field;
        private final ApiClient.HttpMethod method;
        private final HashMap<String, Object> params;
        private String path;

        public RequestTask(FormField field, ApiClient.HttpMethod method) {
            this.field = field;
            this.method = method;
            // The flow's values are copied when the task is made; later changes do not reach this
            // request.
            this.params = new HashMap<>(BaseScreen.this.formParams.params);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so activeRequest is set before the request
            // starts.
            BaseScreen.this.activeRequest = this;
            if (this.field != null && this.field.view instanceof LifecycleListener) {
                ((LifecycleListener) this.field.view).onStart();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... paths) {
            // Only the first path is used; it becomes requestPath when the answer arrives.
            this.path = paths[0];
            // Runs off the UI thread, so no view is touched here.
            return SdkTracker.apiConfig.makeApiCall(this.method, paths[0], this.params, false);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            // Cleared first, so releaseResources does not cancel a task that has already ended.
            BaseScreen.this.activeRequest = null;
            if (this.field != null && this.field.view instanceof LifecycleListener) {
                ((LifecycleListener) this.field.view).onStop();
            }
            // Set before handleResult, which puts it on the answer as redirectUrl.
            BaseScreen.this.requestPath = this.path;
            handleResult(result);
        }

        @Override
        protected void onCancelled() {
            BaseScreen.this.activeRequest = null;
            // A cancelled task never reaches onPostExecute, so the loading state has to end here.
            BaseScreen.this.activity.setLoading(false);
            if (this.field != null && this.field.view instanceof LifecycleListener) {
                ((LifecycleListener) this.field.view).onStop();
            }
        }
    }

    /**
     * Turns the result of a request into an answer for the screen.
     */
    void handleResult(Pair<Boolean, ?> result) {
        this.activity.setLoading(false);
        // A file answer opens the file and never reaches onResponse.
        if (result != null && result.first && result.second instanceof FileAttachment) {
            FileAttachment file = (FileAttachment) result.second;
            SdkUtils.openFile(this.activity, file.file, file.fileType, null);
            return;
        }
        if (result == null || !result.first) {
            Object error = result == null ? null : result.second;
            // A failure without an ApiCallback becomes a 500 with an empty message, which
            // onApiFailure does not show.
            onApiFailure(error instanceof ApiCallback ? (ApiCallback) error : new ApiCallback(500, ""));
            return;
        }
        // A success that is not a JSON object is handled as an empty answer.
        JSONObject json = result.second instanceof JSONObject ? (JSONObject) result.second : new JSONObject();
        ApiResponse response = new ApiResponse(this.activity, json);
        response.redirectUrl = this.requestPath;
        app.action.Action mapped = new ResponseMapper(this).parse(response);
        // The mapped action goes first; when it returns true, errors, screens and actions are left
        // alone.
        if (mapped != null && mapped.execute()) {
            return;
        }
        if (response.hasErrors()) {
            // Only the first error is shown.
            onApiFailure(response.errors.get(0));
            return;
        }
        onResponse(response);
        // The answer's actions run after onResponse, with no field.
        for (Action action : response.actions) {
            performAction(action, null);
        }
    }

    /**
     * A successful answer to this screen's request: shows the screens that it sends.
     */
    public void onResponse(ApiResponse response) {
        handleApiResponse(response);
    }

    /**
     * A failed request: its message is shown.
     */
    public void onApiFailure(ApiCallback callback) {
        stopRefreshing();
        if (callback != null && callback.message != null && !callback.message.isEmpty()) {
            this.activity.showError(callback.message);
        }
    }

    public void handleApiResponse(ApiResponse response) {
        handleApiResponse(response, null);
    }

    /**
     * Pushes the first screen of an answer that asks for its screens to be shown (or shows it as a
     * modal), then runs the callback.
     */
    public void handleApiResponse(ApiResponse response, ResponseCallback callback) {
        stopRefreshing();
        if (response == null || !response.shouldShowScreens()) {
            if (callback != null) {
                callback.execute();
            }
            return;
        }
        // Only the first screen is shown; the others in response.screens are not pushed here.
        Screen next = response.screens.get(0);
        BaseScreen screen = this.activity.screenFactory.create(next.osController);
        screen.screenData = next;
        // Each new screen gets its own copy of the flow's values, so its changes leave this
        // screen's values as they are.
        screen.formParams = copyFormParams();
        screen.apiResponse = response;
        screen.hiddenFields = response.hiddenFields;
        if (next.params.contains(Screen.TDScreenOptionForceModalScreen)) {
            // For a modal the callback runs straight away; for a push it is handed to pushScreen.
            this.navigator.showModal(screen, response);
            if (callback != null) {
                callback.execute();
            }
        } else {
            this.navigator.pushScreen(screen, true, callback == null ? null : callback::execute, null);
        }
    }

    /**
     * An answer that no screen asked for (background refreshes, error answers): the top screen of
     * the app shows the screens that it sends.
     */
    public static void handleResponse(ApiResponse response) {
        MainActivity main = MainActivity.instance;
        // Nothing happens before the activity and its controller exist.
        if (main == null || main.navigationController == null) {
            return;
        }
        BaseScreen top = main.navigationController.getTopScreen();
        if (top != null) {
            top.handleApiResponse(response);
        }
    }

    /**
     * Stops a request that is still running.
     */
    public void releaseResources() {
        if (this.activeRequest != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so its answer never
            // reaches the screen.
            this.activeRequest.cancel(true);
        }
    }

    // ---- Validation ----

    /**
     * Validates the form before the action of the pressed field runs.
     */
    public boolean validateField(FormField field) {
        // The whole form is validated, whichever field was pressed.
        return validate();
    }

    /**
     * True when every field is valid; invalid fields show their error, and the first of them is
     * scrolled into view (a focused field hides its error).
     */
    public boolean validate() {
        List<FormField> invalid = new FormValidator(this).getInvalidFields();
        // Only the first invalid field is scrolled to, and only when its view is a FormFieldView.
        if (!invalid.isEmpty() && invalid.get(0).view instanceof FormFieldView) {
            onFieldFocused((FormFieldView) invalid.get(0).view);
        }
        return invalid.isEmpty();
    }

    // ---- Lifecycle hooks, called by the controller and the activity ----

    public void onActivityEvent(ActivityType type, HashMap<ActivityExtra, Object> extras) {
        // Every event replaces the extras kept from the last one.
        this.savedExtras = extras;
        // A pop reveals this screen: it becomes the current screen and a waiting deep link opens.
        if (type == ActivityType.POP_SCREEN) {
            onInFront();
            openDeepLink();
        }
        if (type == ActivityType.MODAL_DISMISSED && this.sourceView != null) {
            // Focus goes back once, then the source view is forgotten.
            this.sourceView.requestFocus();
            this.sourceView = null;
        }
    }

    /**
     * The screen starts to come into view.
     */
    public void onShown() {
        if (this.scrollView != null) {
            // Undoes onCovered, which hid the content from accessibility services.
            this.scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            // Back to the offset saved by onHidden or onCovered.
            this.scrollView.scrollTo(0, this.savedScrollY);
        }
        // Only the main stack reports its size to the activity; a modal's own stack does not.
        if (this.navigator != null && this.navigator.isMainController()) {
            this.activity.onNavigationChanged(this.navigator.getStackSize());
        }
        onInFront();
        if (this.activity != null) {
            this.activity.setExitConfirmed(false);
        }
    }

    /**
     * The screen comes in front, pushed or revealed by a pop: requests and polling services are
     * made for it.
     */
    private void onInFront() {
        if (this.screenData != null) {
            // The screen name becomes both the tracked screen name and the API's request token.
            SdkTracker.currentScreenName = ApiClient.requestToken = this.screenData.name;
        }
    }

    /**
     * The screen is in front of the main stack: a deep link that waits for it opens.
     */
    private void openDeepLink() {
        if (this.screenData != null && this.navigator != null && this.navigator.isMainController()
                && this.activity.deepLinkController != null) {
            DeepLinkHandler.handleDeepLink(this.activity.deepLinkController, this.screenData.name);
        }
    }

    /**
     * A push that brought the screen in has finished; a screen reader reads its title.
     */
    public void onDidAppear() {
        openDeepLink();
        if (this.screenView != null && SdkTracker.isVoiceAssistantEnabled()) {
            this.screenView.announceForAccessibility(getTitle());
        }
    }

    /**
     * The screen goes out of view; the member's values are kept.
     */
    public void onHidden() {
        saveFieldValues();
        if (this.scrollView != null) {
            // Saved here too, for a screen that goes out of view without being covered.
            this.savedScrollY = this.scrollView.getScrollY();
        }
    }

    /**
     * Another screen now covers this one.
     */
    public void onCovered() {
        if (this.scrollView != null) {
            this.savedScrollY = this.scrollView.getScrollY();
            // Hides the covered content from a screen reader, so that it reads only the screen on
            // top.
            this.scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * An aborted back swipe left the screen on top.
     */
    public void onRestored() {
        onShown();
    }

    /**
     * The screen has left the stack at the end of a pop: a loading state that it turned on for the
     * way back ends here.
     */
    public void hideLoading() {
    }

    /**
     * The screen leaves the stack.
     */
    public void onRemoved() {
        this.isClosing = true;
        // Stops a running request, so its answer never reaches a screen that has left.
        releaseResources();
    }

    public void onStart() {
    }

    public void onResume() {
        if (this.scrollView != null) {
            this.scrollView.enableScroll();
        }
    }

    public void onPause() {
        if (this.scrollView != null) {
            this.scrollView.resumeScroll();
        }
    }

    public void onStop() {
        saveFieldValues();
    }

    public void onDestroy() {
        releaseResources();
    }

    // ---- Location, reported by the activity's LocationPermissions ----

    /**
     * The member allowed the location after this screen asked for it.
     */
    public void onLocationPermissionGranted() {
    }

    /**
     * The member refused the location that this screen asked for.
     */
    public void onLocationPermissionDenied() {
    }

    /**
     * The current location that this screen asked for once.
     */
    public void onLocationReceived(Location location) {
    }

    /**
     * A new location while the screen follows the location.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Sizes changed (a font scale or configuration change): fields are laid out again.
     */
    public void onLayoutRefresh() {
        relayout();
    }

    /**
     * The screen view got a new width.
     */
    public void onLayoutChanged(int width, int height) {
    }

    /**
     * Progress of a push (0 to 100) while this screen comes in.
     */
    public void onPushProgress(float progress) {
        // The background image appears only once the push has reached 100.
        if (this.backgroundImageView != null && progress >= 100.0f) {
            this.backgroundImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress of a pop (100 down to 0) while this screen leaves.
     */
    public void onPopProgress(float progress) {
        if (this.backgroundImageView != null && progress <= 0.0f) {
            // The background image hides only once the pop has reached 0.
            this.backgroundImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Whether back may leave the screen.
     */
    public boolean canNavigateBack() {
        return true;
    }

    /**
     * Back was pressed on this screen; true when the screen handled it itself.
     */
    public boolean onBackPressed() {
        // true (back handled, the screen stays) only when canNavigateBack says no; the base lets
        // back leave.
        return !canNavigateBack();
    }

    /**
     * The close button of the modal that holds this screen; proceed closes it.
     */
    public void onCloseRequested(Runnable proceed) {
        // The base closes at once; an override may run proceed later or not at all.
        proceed.run();
    }

    /**
     * Back on a modal that holds only this screen; proceed closes it.
     */
    public void onExitRequested(Runnable proceed) {
        proceed.run();
    }

    /**
     * Takes the values kept by saveFieldValues back into the field views.
     */
    public void restoreState(HashMap<String, Object> state, HashMap<ActivityExtra, Object> extras) {
        if (state != null) {
            for (Map.Entry<String, Object> entry : state.entrySet()) {
                View view = this.fieldViews.get(entry.getKey());
                // Null values, and names without a FormElement view, are skipped.
                if (view instanceof FormElement && entry.getValue() != null) {
                    ((FormElement) view).setFieldValue(entry.getValue());
                }
            }
        }
        this.savedExtras = extras;
    }

    private void saveFieldValues() {
        // Values are merged into savedState; keys are never removed here, and a null value leaves
        // the older one in place.
        for (Map.Entry<String, View> entry : this.fieldViews.entrySet()) {
            if (entry.getValue() instanceof FormElement) {
                Object value = ((FormElement) entry.getValue()).getFieldValue();
                if (value != null) {
                    this.savedState.put(entry.getKey(), value);
                }
            }
        }
    }

    // ---- Nav bar and transitions ----

    /**
     * The home screen shows the menu button.
     */
    public boolean hasMenuButton() {
        return this.screenData != null && this.screenData.params.contains(Screen.TDScreenOptionIsHome);
    }

    /**
     * A screen that hides its title collapses the title area of the nav bar.
     */
    public boolean isProgressCollapsed() {
        return this.screenData != null && this.screenData.params.contains(Screen.TDScreenOptionHideTitle);
    }

    /**
     * Alpha of the nav bar overlay for this screen.
     */
    public float getOverlayAlpha() {
        return this.screenData != null && this.screenData.params.contains(Screen.TDScreenOptionNavBarOverlay) ? 1.0f : 0.0f;
    }

    /**
     * The views that fade and slide in a transition: the rows of the content and the footer.
     */
    public ArrayList<View> getTransitionViews() {
        // Content rows come before footer rows, each in child order.
        ArrayList<View> views = new ArrayList<>();
        if (this.container != null) {
            for (int i = 0; i < this.container.getChildCount(); i++) {
                views.add(this.container.getChildAt(i));
            }
        }
        if (this.footerLayout != null) {
            for (int i = 0; i < this.footerLayout.getChildCount(); i++) {
                views.add(this.footerLayout.getChildAt(i));
            }
        }
        return views;
    }

    public ScreenScrollView getScrollView() {
        return this.scrollView;
    }

    // ---- Biometrics ----

    /**
     * Whether the member can log in with biometrics in this app.
     */
    public boolean supportsBiometrics() {
        return this.activity.biometricManager.isEnabled();
    }

    /**
     * Asks for the biometric prompt; the result comes to onAuthenticationResult.
     */
    public void requestAuth() {
        this.activity.biometricManager.authenticate(new ScreenStateBridge(this));
    }

    public void onAuthenticationResult(boolean success, Integer errorCode) {
        // A failure without a code, or with code 0, is not logged.
        if (!success && errorCode != null && errorCode != 0) {
            DebugLog.logInfo(this, " biometric authentication failed: " + errorCode);
        }
    }

    /**
     * The screen's task is done: its own action runs, or it leaves the stack.
     */
    public void completeScreen() {
        // A screen's own action takes precedence over popping it.
        if (this.screenData != null && this.screenData.action != null) {
            performAction(this.screenData.action, null);
        } else {
            this.navigator.popScreen(true, false, null);
        }
    }

    /**
     * Ends this modal screen with its values: they go to the request values of the screen that
     * opened the modal (the top screen of the parent controller), which closes the modal once it
     * has the result.
     */
    public void finishWith(FormParams params) {
        // Only a screen whose controller has a parent (a modal) can hand on values; elsewhere
        // nothing happens.
        ScreenStackController parent = this.navigator == null ? null : this.navigator.getParentController();
        if (parent == null) {
            return;
        }
        BaseScreen opener = parent.getTopScreen();
        if (opener != null && params != null) {
            // Values of the opener with the same name are replaced; null params hand on nothing.
            opener.formParams.params.putAll(params.params);
        }
    }

    /**
     * Five quick taps on the logo switch the debug mode (outside live builds).
     */
    public void onLogoTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        long now = System.currentTimeMillis();
        // E.g. taps at 0, 500, 900, 1400 and 1800 ms switch the mode; a tap more than 2000 ms
        // after the first one starts a new count.
        if (now - this.firstLogoTap > LOGO_TAP_WINDOW_MS) {
            this.firstLogoTap = now;
            this.logoTaps = 0;
        }
        this.logoTaps++;
        if (this.logoTaps >= LOGO_TAPS) {
            // Reset, so another five taps are needed to switch back.
            this.logoTaps = 0;
            SdkTracker.debugMode = !SdkTracker.debugMode;
            // Redrawn so that the change shows; refreshScreen keeps the field values.
            refreshScreen();
        }
    }

    /**
     * The member's time zone id from the screen data ("time_zone"); null when it has none.
     */
    public String getTimeZone() {
        Object data = this.screenData == null ? null : this.screenData.data.get(Screen.SCREEN_DATA_KEY);
        if (data instanceof JSONObject) {
            // optString gives an empty string for a missing key, which counts as no zone.
            String zone = ((JSONObject) data).optString("time_zone");
            if (!zone.isEmpty()) {
                return zone;
            }
        }
        return null;
    }

    // ---- Field states ----

    protected StateHandler createStateHandler() {
        return new ViewPropertyApplier(createDefaultStateHandlersProvider(), this::provideViewsForFieldStateHandler);
    }

    protected PropertyHandlerProvider createDefaultStateHandlersProvider() {
        return DefaultPropertyHandlerProvider.Companion.createDefault();
    }

    /**
     * Every field view of the screen, nested ones included.
     */
    protected Set<View> provideViewsForFieldStateHandler() {
        // fieldViews plus the view of every field, nested ones included; the set drops duplicates.
        Set<View> views = new HashSet<>(this.fieldViews.values());
        if (this.screenData != null) {
            collectViews(this.screenData.fields, views);
            collectViews(this.screenData.footerFields, views);
        }
        return views;
    }

    private static void collectViews(List<FormField> fields, Set<View> views) {
        for (FormField field : fields) {
            if (field.view != null) {
                views.add(field.view);
            }
            // Recurses into nested fields at any depth.
            if (field.fields != null) {
                collectViews(field.fields, views);
            }
        }
    }

    @Override
    public void handleActionEvent(FieldActionEvent event, List<FieldActionEventState> eventStates) {
        new EventStateFilter(this).handleActionEvent(event, eventStates);
    }

    @Override
    public void handleStates(List<FieldState> states) {
        // Made on first use and kept for the screen's life.
        if (this.stateHandler == null) {
            this.stateHandler = createStateHandler();
        }
        this.stateHandler.handleStates(states);
    }

    // ---- ScreenHost ----

    @Override
    public String getTitle() {
        return this.screenData == null || this.screenData.title == null ? "" : this.screenData.title;
    }

    @Override
    public Screen getScreen() {
        return this.screenData;
    }

    @Override
    public void showError(String error) {
        this.activity.showError(error);
    }

    /**
     * Enter on a field moves the focus to the next field; true when it did.
     */
    @Override
    public boolean onKeyPressed(FormFieldView view, KeyEvent keyEvent) {
        // Only the key-down of Enter counts; other keys and key-up return false.
        if (view == null || keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN
                || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        return advanceFocus(view);
    }

    /**
     * Moves the focus from a field to the next shown, focusable field; true when it moved.
     */
    public boolean advanceFocus(FormFieldView view) {
        boolean found = false;
        for (View next : this.fieldViews.values()) {
            // fieldViews is in layout order, so this is the next field; hidden or unfocusable
            // views are skipped, and the field itself is never chosen.
            if (found && next instanceof FormFieldView && next.isShown() && next.isFocusable()) {
                return next.requestFocus();
            }
            if (next == view) {
                found = true;
            }
        }
        return false;
    }

    /**
     * A field got the focus: it is scrolled into view.
     */
    @Override
    public void onFieldFocused(FormFieldView view) {
        if (view != null && this.scrollView != null) {
            Rect rect = new Rect();
            view.getDrawingRect(rect);
            // The field's rect is moved into the scroll view's coordinates before the scroll view
            // is asked to show it.
            this.scrollView.offsetDescendantRectToMyCoords(view, rect);
            this.scrollView.requestChildRectangleOnScreen(this.container, rect, false);
        }
    }

    /**
     * Registers a field's view under a name.
     */
    @Override
    public void bindField(String name, FormField formField) {
        if (name != null && formField != null && formField.view != null) {
            // A later view under the same name replaces the earlier one but keeps the name's first
            // place in layout order.
            this.fieldViews.put(name, formField.view);
        }
    }

    // ---- VcDataProvider ----

    @Override
    public com.gardafen.members.sdk.MainActivity2 getSdkContext() {
        return this.activity;
    }

    @Override
    public BaseScreen getPresenter() {
        return this;
    }

    @Override
    public ScreenStackController getNavigator() {
        return this.navigator;
    }

    @Override
    public MainActivity getActivity() {
        return this.activity;
    }

    @Override
    public FormParams getApiHandler() {
        // Returns the flow's values, formParams.
        return this.formParams;
    }

    @Override
    public LinkedHashMap<String, View> getFieldViews() {
        return this.fieldViews;
    }

    @Override
    public HashMap<String, Object> getFieldValues() {
        // Returns launchData, not the values saved from the fields.
        return this.launchData;
    }

    @Override
    public ApiResponse getApiService() {
        return this.apiResponse;
    }

    @Override
    public void setFormApi(FormParams api) {
        this.formParams = api;
    }
}
