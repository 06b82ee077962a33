package com.gardafen.members.sdk.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;
import app.ui.JsonConverter;
import app.base.BaseScreen;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import app.ui.util.JsonArrayUtils;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;

@Table(name = "screens")
public final class Screen extends com.activeandroid.Model {
    @Column(name = "name")
    public String name;

    @Column(name = "identifier")
    public String identifier;

    @Column(name = "title")
    public String title = "";

    @Column(name = "backgroundColor")
    public String backgroundColor = "";

    @Column(name = "barColor")
    public String barColor;

    @Column(name = "backgroundImage")
    public String backgroundImage = "";

    @Column(name = "action")
    public Action action;

    @Column(name = "osController")
    public String osController;

    @Column(name = "saveScreen")
    public boolean saveScreen;

    @Column(name = "data")
    public byte[] dbData;

    public HashMap<String, Object> data = new HashMap<>();

    public List<FormField> fields = new ArrayList<>();

    public List<FormField> footerFields = new ArrayList<>();

    public List<FormField> hiddenFields = new ArrayList<>();

    public List<Conditional> conditionals = new ArrayList<>();

    public List<DialogModel> dialogs = new ArrayList<>();

    public List<ScreenLayout> screenLayouts = new ArrayList<>();

    @Column(name = "parentScreen")
    public Screen parentScreen;

    public List<Screen> childScreens = new ArrayList<>();

    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "params")
    public String dbParams = "";

    @Column(name = "progress")
    public int progress;

    @Column(name = "hashCode")
    public int hashCode;

    @Column(name = "appVersion")
    public int appVersion;

    @Column(name = "timestamp")
    public long timestamp;

    public Object delegate;

    public Object modalDelegate;

    public static final String SCREEN_DATA_KEY = "screen_data";

    public static final String TDScreenOptionShowDefaultDialog = "TDScreenOptionShowDefaultDialog";
    public static final String TDScreenOptionForceModalScreen = "TDScreenOptionForceModalScreen";
    public static final String TDScreenOptionHideTitle = "TDScreenOptionHideTitle";
    public static final String TDScreenOptionPullToRefresh = "TDScreenOptionPullToRefresh";
    public static final String TDScreenOptionAutoRefresh = "TDScreenOptionAutoRefresh";
    public static final String TDScreenOptionNoBar = "TDScreenOptionNoBar";
    public static final String TDScreenOptionHideProgressBar = "TDScreenOptionHideProgressBar";
    public static final String TDScreenOptionIsCard = "TDScreenOptionIsCard";
    public static final String TDScreenOptionRefreshScrollToTop = "TDScreenOptionRefreshScrollToTop";
    public static final String TDScreenOptionIsHome = "TDScreenOptionIsHome";
    public static final String TDScreenOptionIsAppEntry = "TDScreenOptionIsAppEntry";
    public static final String TDScreenOptionDismissDialogOnTransition = "TDScreenOptionDismissDialogOnTransition";
    public static final String TDScreenOptionClearSavedFieldValues = "TDScreenOptionClearSavedFieldValues";
    public static final String TDScreenOptionDropFromBackstack = "TDScreenOptionDropFromBackstack";
    public static final String TDScreenOptionFAB = "TDScreenOptionFAB";
    public static final String TDScreenOptionNavBarLogo = "TDScreenOptionNavBarLogo";
    public static final String TDScreenOptionNavBarDivider = "TDScreenOptionNavBarDivider";
    public static final String TDScreenOptionStartNewFlow = "TDScreenOptionStartNewFlow";
    public static final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
    public static final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
    public static final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
    public static final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";
    public static final String TDScreenOptionSuppressPhotoOptions = "TDScreenOptionSuppressPhotoOptions";
    public static final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
    public static final String TDScreenOptionKinsaAvailability = "TDScreenOptionKinsaAvailability";
    public static final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";
    public static final String TDScreenOptionNavBarOverlay = "TDScreenOptionNavBarOverlay";
    public static final String TDScreenOptionDontSendParams = "TDScreenOptionDontSendParams";
    public static final String TDScreenOptionIncludeAppEntryParams = "TDScreenOptionIncludeAppEntryParams";
    public static final String TDScreenOptionRequestReview = "TDScreenOptionRequestReview";
    public static final String TDScreenOptionHideNavBarContent = "TDScreenOptionHideNavBarContent";
    public static final String TDScreenOptionNavBarType2 = "TDScreenOptionNavBarType2";
    public static final String TDScreenOptionIgnoreScreenLayout = "TDScreenOptionIgnoreScreenLayout";
    public static final String TDScreenOptionShowFilePicker = "TDScreenOptionShowFilePicker";
    public static final String TDScreenOptionTrackAction = "TDScreenOptionTrackAction";
    public static final String TDScreenOptionSaveFieldValues = "TDScreenOptionSaveFieldValues";
    public static final String TDScreenOptionDisableBackGesture = "TDScreenOptionDisableBackGesture";

    /**
     * This will return a screen by a provided identifier with the data passed
     * and ApiResponse and JSONObject provided.
     *
     * @param mainActivity2 Main Activity for this task
     * @param identifier Identifier for the screen
     * @param formParams Form parameters for this method
     * @param apiResponse Response given for this screen to be loaded
     * @param json JSON object that should manage the data for this screen
     * @return the screen requested, or null if no screen has that identifier
     */
    public static BaseScreen loadScreenByIdentifier(MainActivity2 mainActivity2, String identifier, FormParams formParams, ApiResponse apiResponse, JSONObject json) {
        // Returns null before a controller is built when no screen matches, so callers must handle
        // a null result.
        Screen screen = SdkTracker.screenManager.findScreen(identifier);
        if (screen == null) {
            return null;
        }
        // The controller gets a copy of the stored screen, so what it changes stays on this visit.
        screen = screen.deepCopy(null);
        // The controller class is chosen by the screen's osController value.
        BaseScreen newScreen = mainActivity2.screenFactory.create(screen.osController);
        // Null form params or API response leave whatever defaults the factory set on the new
        // controller.
        if (formParams != null) {
            newScreen.formParams = formParams;
        }

        if (apiResponse != null) {
            newScreen.apiResponse = apiResponse;
        }

        if (json != null) {
            // Incoming JSON is merged into a copy of any existing screen data under this key, as
            // the copied screen shares that object with the stored one.
            if (screen.data.containsKey(SCREEN_DATA_KEY)) {
                Object o = screen.data.get(SCREEN_DATA_KEY);
                // A non-JSONObject value already stored under the key is left as is and the new
                // JSON is dropped.
                if (o instanceof JSONObject) {
                    JSONObject merged = new JSONObject();
                    JsonArrayUtils.mergeObjects(merged, (JSONObject) o);
                    JsonArrayUtils.mergeObjects(merged, json);
                    screen.data.put(SCREEN_DATA_KEY, merged);
                }
            } else {
                // With no prior entry, the caller's JSONObject itself is stored, so later changes
                // to it show up in the screen data.
                screen.data.put(SCREEN_DATA_KEY, json);
            }

            if (json.has(Action.URL_REQUEST_DATA_KEY)) {
                String str = String.valueOf(json.opt(Action.URL_REQUEST_DATA_KEY));
                DebugLog.logInfo(Screen.class, " loadScreenByIdentifier, " + Action.URL_REQUEST_DATA_KEY + ": " + str);
                try {
                    // optJSONObject yields null when the value is not an object; the conversion
                    // error is caught and logged, and the params are then left unchanged.
                    HashMap<String, Object> myMap = JsonConverter.toMap(json.optJSONObject(Action.URL_REQUEST_DATA_KEY));
                    // Entries from the request data overwrite form params with the same keys; this
                    // assumes formParams was set, either passed in or from the factory.
                    newScreen.formParams.params.putAll(myMap);
                } catch (JSONException e) {
                    DebugLog.logError(Screen.class, " loadScreenByIdentifier, error processing " + Action.URL_REQUEST_DATA_KEY + ": " + e.getMessage());
                }
            }
        }

        // The screen is attached last, after params and data are in place.
        newScreen.screenData = screen;
        return newScreen;
    }

    /**
     * This will return a screen by a provided name.
     *
     * @param mainActivity2 Main Activity for this task
     * @param name Name for the screen
     * @return the screen requested, or null if no screen has that name
     */
    public static BaseScreen loadScreenByName(MainActivity2 mainActivity2, String name) {
        Screen screen = SdkTracker.screenManager.getScreen(name);
        if (screen == null) {
            return null;
        }

        // Unlike loadScreenByIdentifier, no form params, response or JSON data are applied here.
        BaseScreen newScreen = mainActivity2.screenFactory.create(screen.osController);
        newScreen.screenData = screen;
        return newScreen;
    }

    /**
     * Creates a deep copy of this screen, attached to the given parent screen.
     */
    public Screen deepCopy(final Screen parentScreen) {
        Screen newScreen = new Screen();
        newScreen.backgroundColor = this.backgroundColor;
        newScreen.backgroundImage = this.backgroundImage;
        newScreen.barColor = this.barColor;
        // The data map is new, but its values, including any stored JSONObject, are shared with
        // the source screen.
        newScreen.data = new HashMap<>();
        newScreen.data.putAll(this.data);
        newScreen.identifier = this.identifier;
        newScreen.name = this.name;
        newScreen.osController = this.osController;
        newScreen.progress = this.progress;
        newScreen.saveScreen = this.saveScreen;
        newScreen.title = this.title;
        // Nested copies take the new screen as owner, so back references point into the copy
        // rather than the original.
        newScreen.action = this.action == null ? null : this.action.deepCopy(newScreen, null);
        for (FormField field : this.fields) {
            // Each field is copied into the list matching its role; the position of newScreen in
            // the arguments marks the field as body, footer or hidden.
            newScreen.fields.add(field.deepCopy(newScreen.fields, newScreen, null, null, null));
        }
        for (FormField field : this.footerFields) {
            newScreen.footerFields.add(field.deepCopy(newScreen.footerFields, null, newScreen, null, null));
        }
        for (FormField field : this.hiddenFields) {
            newScreen.hiddenFields.add(field.deepCopy(newScreen.hiddenFields, null, null, newScreen, null));
        }
        for (Conditional conditional : this.conditionals) {
            newScreen.conditionals.add(conditional.deepCopy(newScreen));
        }
        for (DialogModel dialog : this.dialogs) {
            newScreen.dialogs.add(dialog.deepCopy(newScreen));
        }
        newScreen.params = new ArrayList<>(params);

        for (Screen screen : childScreens) {
            // Child screens are copied recursively with this copy as their parent.
            newScreen.childScreens.add(screen.deepCopy(newScreen));
        }

        for (ScreenLayout screenLayout : screenLayouts) {
            newScreen.screenLayouts.add(screenLayout.deepCopy(newScreen));
        }

        // The parent comes from the argument, not from this screen, so a copy can be placed under
        // a different parent.
        newScreen.parentScreen  = parentScreen;
        // hashCode, appVersion and timestamp are carried over so the copy matches the stored
        // metadata of the original.
        newScreen.hashCode = this.hashCode;
        newScreen.appVersion = this.appVersion;
        newScreen.timestamp = this.timestamp;

        return newScreen;
    }

    /**
     * This method find field for a provided name.
     *
     * @param name Name of the field to find
     * @return FormField Form field to find
     */
    public FormField fieldForFieldName(String name) {
        // Body fields are searched before footer fields, so the first body field wins when names
        // repeat; hidden fields are never searched. Null is returned when nothing matches.
        FormField found = null;
        for (FormField field : fields) {
            // A field with a null name would throw here.
            if (field.name.equals(name)) {
                found = field;
                break;
            }
        }

        if (found == null) {
            for (FormField field : footerFields) {
                if (field.name.equals(name)) {
                    found = field;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * This method returns all child screens from database for this screen
     *
     * @return List<Screen> List of child screens which will be returned
     */
    public List<Screen> dbChildScreens() {
        // Each db method queries the related rows whose named column references this screen; it
        // reads storage, not the in-memory lists.
        return getMany(Screen.class, "parentScreen");
    }

    /**
     * This method returns all conditionals from database for this screen
     *
     * @return List<Conditional> List of conditionals from the screen being returned
     */
    public List<Conditional> dbConditionals() {
        return getMany(Conditional.class, "screen");
    }

    /**
     * This method returns a list of dialogs for this screen from the database
     *
     * @return List<DialogModel> A screens list of dialogs
     */
    public List<DialogModel> dbDialogs() {
        return getMany(DialogModel.class, "screen");
    }

    /**
     * This method returns a list of fields for this class from the database
     *
     * @return List<FormField> List of fields associated with this screen
     */
    public List<FormField> dbFields() {
        return getMany(FormField.class, "screen");
    }

    /**
     * This method returns a list of footer fields for this class from the database
     *
     * @return List<FormField> List of footer for this screen
     */
    public List<FormField> dbFooterFields() {
        return getMany(FormField.class, "screenFooter");
    }

    /**
     * This method returns a list of hidden fields for this class from the database
     *
     * @return List<FormField> List of hidden fields for this screen
     */
    public List<FormField> dbHiddenFields() {
        return getMany(FormField.class, "screenHiddenFields");
    }

    /**
     * This method returns a list of screen layouts from the database for this screen
     *
     * @return List<ScreenLayout> List of screen layouts from database
     */
    public List<ScreenLayout> dbScreenLayouts() {
        return getMany(ScreenLayout.class, "screen");
    }

    @Override
    public String toString() {
        return "Screen{" +
                "name='" + name + '\'' +
                ", osController='" + osController + '\'' +
                ", title='" + title + '\'' +
                ", action=" + action +
                ", fields=" + fields +
                ", footerFields=" + footerFields +
                '}';
    }
}
