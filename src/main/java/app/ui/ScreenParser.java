/*
 * Turns the JSON screen definitions stored under the app's "Screens" asset folder into Screen
 * object graphs and registers them with the screen manager. loadScreens lists the asset files, and
 * parseNewScreens drops files whose screen name and app version already have a database row,
 * unless it is a stub build. It then reads each remaining file and passes it to parseScreen.
 * parseScreen fills a Screen and branches into fields, footer fields, conditionals, hidden fields,
 * child screens, dialogs and screen layouts, and each field in turn pulls in its action, links,
 * options, rules, field layouts and Layout2 styling. Every child object gets a back-reference to
 * its owner as it is built. Missing keys become empty strings, zero or defaults through the opt*
 * accessors, and most malformed entries are skipped or logged.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import app.ui.form.Alignment;
import app.ui.form.Font;
import app.ui.form.HorizontalAnchor;
import app.ui.form.ScreenEnterTransition;
import app.ui.form.ScreenExitTransition;
import app.ui.form.ShapeStyle;
import app.ui.form.Size2;
import app.ui.form.TextAlignment;
import app.ui.form.Transition;
import app.ui.form.VerticalAlignment;
import app.ui.form.VerticalAnchor;
import app.ui.util.JsonArrayUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Layout2;
import com.gardafen.members.sdk.data.FormRule;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.views.Padding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state, so each parse builds a fresh object graph from the JSON
 * it is given.
 */
public final class ScreenParser
{

    /**
     * Returns asset-relative paths such as "Screens/a/b.json". An IOException during the walk ends
     * it early, and the array holds only the paths collected before the failure, possibly none.
     */
    private static String[] listScreenFiles(Context context)
    {
        ArrayList<String> result = new ArrayList<String>();
        try
        {
            collectScreenFiles(context, "Screens", result);
        }
        catch (IOException ignored)
        { }
        return result.toArray(new String[0]);
    }

    /**
     * Static synchronized, so two loadScreens calls cannot overlap their database checks and
     * registration. It passes the running build's version code, so the skip check below compares
     * against the current version, and only the screens parsed in this call are handed to
     * registerScreens.
     */
    public static synchronized void loadScreens(final Context context)
    {
        List<Screen> screens = parseNewScreens(listScreenFiles(context), context, AppUtils.getVersionCode(context));

        SdkTracker.screenManager.registerScreens(screens);
    }

    /**
     * Returns only screens that parsed without throwing. A failed file is logged and left out, so
     * the result can be shorter than screenFiles.
     */
    public static List<Screen> parseNewScreens(String[] screenFiles, Context context, int appVersion)
    {
        List<Screen> screens = new ArrayList<>();
        List<String> screenFilesToParse = new ArrayList<>();

        if (AppUtils.isStubBuild() == false) {

            // All existence queries run in one ActiveAndroid transaction. setTransactionSuccessful
            // marks it for commit, and the finally block makes sure endTransaction runs even if a
            // query throws.
            ActiveAndroid.beginTransaction();

            try {
                for (String filename: screenFiles)
                {
                    // Derives the screen name from the path. For example
                    // "Screens/login/Welcome.json" becomes "Screens/login/Welcome" here and then
                    // "Welcome" on the next line.
                    String screenName = filename.replace(".json", "");
                    // When the path has no slash, lastIndexOf returns -1, so the substring starts
                    // at 0 and keeps the whole string.
                    screenName = screenName.substring(screenName.lastIndexOf("/") + 1, screenName.length());
                    // A file is skipped only when a stored Screen matches both this file-derived
                    // name and the current appVersion. A new version code therefore causes every
                    // file to be parsed again.
                    if (new Select().from(Screen.class).where("name = ? AND appVersion = ?", screenName, appVersion).exists() == false) {
                        screenFilesToParse.add(filename);
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            // In a stub build no database lookups happen, and every listed file is parsed.
            screenFilesToParse.addAll(Arrays.asList(screenFiles));
        }

        // When DatabaseHelper reports an upgrade from a version below 4 (the value -1 is
        // excluded), the manager's screens are cleared. This runs after the file filtering above,
        // which has already queried the database.
        if (DatabaseHelper.upgradedFrom != -1
                && DatabaseHelper.upgradedFrom < 4
        ) {

            SdkTracker.screenManager.clearScreens();

        }

        for (String filename : screenFilesToParse)
        {
            Screen screen = null;

            try
            {
                // The file is read as one string and parsed as a top-level screen with no parent.
                // Read or JSON errors are caught for this file only, so the remaining files still
                // load.
                JSONObject json = new JSONObject(AppUtils.readAssetAsString(context, filename));
                screen = parseScreen(json, null, appVersion);
            }
            catch (Exception e)
            {
                String message = e.getMessage();
                AppLog.logError(ScreenParser.class, "exception: " + message);
            }
            if (screen != null)
            {
                screens.add(screen);
            }
        }

        return screens;
    }

    /**
     * Returns null for a null object, so callers can pass optJSONObject results straight in.
     * Callers set at most one of field and screen, and the other stays null.
     */
    private static Action parseAction(JSONObject json, FormField field, Screen screen)
    {
        if (json == null)
        {
            return null;
        }
        Action action = new Action();
        action.type = json.optString("type");
        action.value = json.optString("value");
        // needsValidation is false when the key is absent. The string keys become "" when absent.
        action.needsValidation = json.optBoolean("needsValidation", false);
        action.field = field;
        action.data = json.optJSONObject("data");
        action.method = json.optString("method");
        action.screen = screen;
        action.trackingKey = json.optString("trackingKey");
        // The navigation strings are split on "|" and appended to the action's lists, so "a|b"
        // adds "a" and "b".
        splitParams(json.optString("preNavigation"), action.preNavigation);
        splitParams(json.optString("postNavigation"), action.postNavigation);
        return action;
    }

    /**
     * Each object entry becomes a Conditional attached to the screen, and entries that are not
     * objects are skipped. Its fields are parsed with both the screen and the conditional as
     * owners, so each of them has field.screen and field.conditional set.
     */
    private static void parseConditionals(Screen screen, JSONArray json)
    {
        if (json == null || json.length() == 0)
        {
            return;
        }
        for (int i = 0; i < json.length(); i++)
        {
            JSONObject field = json.optJSONObject(i);
            if (field == null)
            {
                continue;
            }
            Conditional conditional = new Conditional();
            conditional.screen = screen;
            conditional.fieldName = field.optString("fieldName");
            conditional.type = field.optString("type");
            conditional.value = field.optString("value");
            conditional.insertAfter = field.optString("insertAfter");
            parseFields(conditional.fields, field.optJSONArray("fields"), false, screen, conditional);
            screen.conditionals.add(conditional);
        }
    }

    /**
     * Builds a DialogModel from one entry of the screen's "dialogs" array and appends it to
     * screen.dialogs.
     */
    private static void parseDialog(JSONObject json, Screen screen)
    {
        DialogModel dialog = new DialogModel();

        dialog.setScreen(screen);
        dialog.setName(json.optString("name"));

        String transitionAnimation = json.optString("transition");
        // Each transition value is applied only when the factory recognizes the string. Otherwise
        // DialogModel keeps whatever it already holds.
        Transition transition = Transition.Factory.fromStringOrNull(transitionAnimation);
        if (transition != null)
            dialog.setTransition(transition);

        String enterAnimation = json.optString("enterAnimation");
        ScreenEnterTransition enterAnim = ScreenEnterTransition.Factory.fromStringOrNull(enterAnimation);
        if (enterAnim != null)
            dialog.setEnterAnimation(enterAnim);

        String exitAnimation = json.optString("exitAnimation");
        ScreenExitTransition exitAnim = ScreenExitTransition.Factory.fromStringOrNull(exitAnimation);
        if (exitAnim != null)
            dialog.setExitAnimation(exitAnim);

        String colorString = json.optString("shadeColor");
        // An absent shade color gives "", which is skipped, so the dialog's shade color is set
        // only when one is given.
        if (TextUtils.isEmpty(colorString) == false)
            dialog.setShadeColor(colorString);

        // The raw padding string is stored as given, and a Padding object is built from it only
        // when it is non-empty.
        dialog.setDbPadding(json.optString("padding"));
        String paddingColorString = dialog.getDbPadding();
        if (paddingColorString != null && paddingColorString.isEmpty() == false)
            dialog.setPadding(new Padding(paddingColorString));

        // duration is 0 when absent.
        dialog.setDuration(json.optInt("duration"));
        dialog.setData(json.optJSONObject("data"));
        // Dialog fields are parsed with no screen or conditional owner. The loop below then links
        // each one to this dialog, so they are reachable only through it.
        parseFields(dialog.getFields(), json.optJSONArray("fields"), false, null, null);

        for (FormField field : dialog.getFields())
            field.dialog = dialog;

        // parseLayout calls dialog.setLayout itself, so its return value is not needed here. A
        // missing "layout" object leaves the dialog without one.
        parseLayout(json.optJSONObject("layout"), null, dialog);

        screen.dialogs.add(dialog);
    }

    /**
     * Builds one FormField from JSON. The fields argument is the list the caller will add this
     * field to.
     */
    public static FormField parseField(JSONObject json, List<FormField> fields, boolean isFooter, Screen screen, Conditional conditional)
    {
        FormField field = new FormField();
        field.conditional = conditional;
        // isFooter decides which single back-reference is set: screenFooter for footer fields, or
        // screen otherwise.
        if (isFooter)
        {
            field.screenFooter = screen;
        }
        else
        {
            field.screen = screen;
        }
        // field.fields points at the same list parseFields appends to, so after parsing it holds
        // this field and all its siblings.
        field.fields = fields;
        field.name = json.optString("name");
        field.type = json.optString("type");
        // Only the "iOS" entry of the osController object is read.
        JSONObject osControllerObject = json.optJSONObject("osController");
        if (osControllerObject != null)
        {
            field.osController = osControllerObject.optString("iOS");
        }
        field.requestKey = json.optString("requestKey");
        field.title = json.optString("title");
        field.color = json.optString("color");
        field.textColor = json.optString("textColor");
        field.image = json.optString("image");
        // The field's action gets this field as its owner and a null screen.
        field.action = parseAction(json.optJSONObject("action"), field, null);
        field.text = json.optString("text");
        if (json.has("accessibility"))
        {
            field.accessibilityLabel = json.optJSONObject("accessibility").optString("label");
            field.accessibilityHint = json.optJSONObject("accessibility").optString("hint");
        }
        // params such as "x|y" become separate entries in field.params.
        splitParams(json.optString("params"), field.params);
        field.dbPadding = json.optString("padding");
        // optString returns "" for a missing key, so a Padding is built only when a padding value
        // is present.
        if (field.dbPadding.isEmpty() == false)
            field.padding = new Padding(field.dbPadding);
        field.placeholder = json.optString("placeholder");
        JSONArray array = json.optJSONArray("links");
        if (array != null)
        {
            // Links parsed here belong to the field, with fieldOption left null.
            field.links.addAll(parseLinks(JsonArrayUtils.toObjectList(array), null, field));
        }
        parseOptions(field, json.optJSONArray("options"));
        parseRules(field, json.optJSONArray("rules"));
        // Any JSON value under "data" is stored as returned by opt under the "field_data" key. An
        // absent key adds nothing.
        Object data = json.opt("data");
        if (data != null)
        {
            field.data.put("field_data", data);
        }

        // Each object entry becomes a FieldLayout appended to field.fieldLayouts. Non-object
        // entries are skipped.
        JSONArray fieldLayoutJson = json.optJSONArray("fieldLayouts");
        if (fieldLayoutJson != null)
        {
            for (int i = 0; i < fieldLayoutJson.length(); i++)
            {
                JSONObject obj = fieldLayoutJson.optJSONObject(i);
                if (obj != null)
                {
                    parseFieldLayout(obj, field);
                }
            }
        }

        // Parse layout
        parseLayout(json.optJSONObject("layout"), field, null);

        return field;
    }

    /**
     * Builds one alternative layout for a field, with a layout id and a minimum width (0 when
     * absent). Its container fields are parsed without a screen or conditional and then
     * back-linked to this FieldLayout.
     */
    public static void parseFieldLayout(JSONObject json, FormField field)
    {
        FieldLayout fieldLayout = new FieldLayout();
        fieldLayout.field = field;

        fieldLayout.layoutId = json.optString("layout-id");
        fieldLayout.minWidth = json.optInt("min-width");
        parseFields(fieldLayout.containerFields, json.optJSONArray("containerFields"), false, null, null);

        for (FormField containerField : fieldLayout.containerFields)
        {
            containerField.fieldLayout = fieldLayout;
        }

        field.fieldLayouts.add(fieldLayout);
    }

    /**
     * Appends to the given list without clearing it. A null or empty array leaves the list
     * unchanged, and non-object entries are skipped.
     */
    public static void parseFields(List<FormField> fields, JSONArray array, boolean isFooter, Screen screen, Conditional conditional)
    {
        if (array == null || array.length() == 0)
        {
            return;
        }
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject field = array.optJSONObject(i);
            if (field == null)
            {
                continue;
            }
            // The same list is passed to parseField and appended to, which gives each field its
            // sibling list.
            fields.add(parseField(field, fields, isFooter, screen, conditional));
        }
    }

    /**
     * Returns null and leaves the owner untouched when json is null. Otherwise it links the new
     * Layout2 both ways, to the field and/or the dialog, before filling it.
     */
    public static Layout2 parseLayout(JSONObject json, FormField field, DialogModel dialog)
    {

        if (json == null) {
            return null;
        }

        Layout2 layout = new Layout2();

        if (field != null)
            field.layout = layout;

        if (dialog != null)
            dialog.setLayout(layout);

        layout.field = field;
        layout.dialog = dialog;

        // fonts
        layout.font = Font.fromValue(json.optString("font"));
        layout.textAlign = Alignment.fromValue(json.optString("text-align"));
        // optDouble returns NaN for a missing or non-numeric value, so each NaN check leaves the
        // Layout2 default in place. Numbers that are present are narrowed to float.
        double fontSize = json.optDouble("font-size");
        if (Double.isNaN(fontSize) == false)
            layout.fontSize = (float)fontSize;
        final double fontSizeMax = json.optDouble("font-size-max");
        if (Double.isNaN(fontSizeMax) == false)
            layout.fontSizeMax = (float)fontSizeMax;
        layout.backgroundStyle = ShapeStyle.fromValue(json.optString("background-style"));
        double cornerRadius = json.optDouble("corner-radius");
        if (Double.isNaN(cornerRadius) == false)
            layout.cornerRadius = (float)cornerRadius;
        final double borderThickness = json.optDouble("border-thickness");
        if (Double.isNaN(borderThickness) == false)
            layout.borderThickness = (float)borderThickness;
        final String borderColorString = json.optString("border-color");
        if (borderColorString.isEmpty() == false)
            layout.borderColor = PulseColors.resolveColor(SdkTracker.appContext, borderColorString);

        // alignment:
        layout.alignXParent = TextAlignment.fromValue(json.optString("align-x-parent"));
        layout.alignYParent = VerticalAlignment.fromValue(json.optString("align-y-parent"));

        String anchorXTo = json.optString("anchor-x-to");
        // Empty anchor strings are stored as null, so "no anchor" is always null and never "".
        layout.anchorXTo = (anchorXTo.isEmpty() ? null : anchorXTo);
        layout.anchorXAlign = HorizontalAnchor.fromValue(json.optString("anchor-x-align"));
        final String anchorYTo = json.optString("anchor-y-to");
        layout.anchorYTo = (anchorYTo.isEmpty() ? null : anchorYTo);
        layout.anchorYAlign = VerticalAnchor.fromValue(json.optString("anchor-y-align"));

        // alignment 2
        final String anchorLeftToLeft = json.optString("anchor-left-to-left");
        // The eight edge anchors below follow the same empty-to-null rule, each naming the target
        // that one edge is tied to.
        layout.anchorLeftToLeft = anchorLeftToLeft.isEmpty() ? null : anchorLeftToLeft;

        final String anchorLeftToRight = json.optString("anchor-left-to-right");
        layout.anchorLeftToRight = anchorLeftToRight.isEmpty() ? null : anchorLeftToRight;

        final String anchorRightToRight = json.optString("anchor-right-to-right");
        layout.anchorRightToRight = anchorRightToRight.isEmpty() ? null : anchorRightToRight;

        final String anchorRightToLeft = json.optString("anchor-right-to-left");
        layout.anchorRightToLeft = anchorRightToLeft.isEmpty() ? null : anchorRightToLeft;

        final String anchorTopToTop = json.optString("anchor-top-to-top");
        layout.anchorTopToTop = anchorTopToTop.isEmpty() ? null : anchorTopToTop;

        final String anchorTopToBottom = json.optString("anchor-top-to-bottom");
        layout.anchorTopToBottom = anchorTopToBottom.isEmpty() ? null : anchorTopToBottom;

        final String anchorBottomToBottom = json.optString("anchor-bottom-to-bottom");
        layout.anchorBottomToBottom = anchorBottomToBottom.isEmpty() ? null : anchorBottomToBottom;

        final String anchorBottomToTop = json.optString("anchor-bottom-to-top");
        layout.anchorBottomToTop = anchorBottomToTop.isEmpty() ? null : anchorBottomToTop;

        // dimensions
        layout.visible = json.optBoolean("visible", true);
        // visible, set just above, defaults to true when absent. Width and height receive "" when
        // their keys are missing and leave interpreting that to Size2.parse.
        layout.width = Size2.parse(json.optString("width"));
        layout.height = Size2.parse(json.optString("height"));

        final double aspectRatio = json.optDouble("aspect-ratio");
        if (Double.isNaN(aspectRatio) == false)
            layout.aspectRatio = (float)aspectRatio;

        // background:
        final String backgroundColorStr = json.optString("background-color");
        // The background color stays a raw string, or null when absent or empty.
        layout.backgroundColor = backgroundColorStr.isEmpty() ? null : backgroundColorStr;

        final JSONArray belowMultiple = json.optJSONArray("below-multiple");
        if (belowMultiple != null)
        {
            try
            {
                // A JSONException during conversion is logged, and belowMultiple keeps its
                // previous value.
                layout.belowMultiple = JsonConverter.toList(belowMultiple);
            }
            catch (JSONException e)
            {
                String message = e.getMessage();
                AppLog.logError(ScreenParser.class, "error: " + message);
            }
        }

        // inset
        final String innerPadding;
        // inner-padding takes precedence over image-padding. Because has() checks only key
        // presence, an "inner-padding" of "" yields no padding even when "image-padding" is set.
        if (json.has("inner-padding"))
            innerPadding = json.optString("inner-padding");
        else if (json.has("image-padding"))
            innerPadding = json.optString("image-padding");
        else
            innerPadding = "";

        if (innerPadding.isEmpty() == false)
            layout.innerPadding = new Padding(innerPadding);

        // wireframe
        final String wireframeStr = json.optString("wireframe");
        // Like the anchors, an empty wireframe is stored as null.
        layout.wireframe = wireframeStr.isEmpty() ? null : wireframeStr;

        // letter-spacing
        final double letterSpacing = json.optDouble("letter-spacing");
        if (Double.isNaN(letterSpacing) == false)
            layout.letterSpacing = (float)letterSpacing;

        // line-height
        final double lineHeight = json.optDouble("line-height");
        if (Double.isNaN(lineHeight) == false)
            layout.lineHeight = (float)lineHeight;

        // elevation
        final double elevation = json.optDouble("elevation");
        if (Double.isNaN(elevation) == false)
            layout.elevation = (float)elevation;

        // The returned layout is already attached to its owner, so callers may ignore it.
        return layout;
    }

    /**
     * Returns null only for a null list, and callers pass lists built from non-null arrays. Null
     * entries are skipped, and callers set exactly one of fieldOption or field as the owner.
     */
    public static List<FieldLink> parseLinks(List<JSONObject> json, FieldOption fieldOption, FormField field)
    {
        if (json == null)
        {
            return null;
        }
        List<FieldLink> array = new ArrayList<>();
        for (JSONObject jsonObject: json)
        {
            if (jsonObject == null)
            {
                continue;
            }
            FieldLink link = new FieldLink();
            link.fieldOption = fieldOption;
            link.field = field;
            link.range = jsonObject.optString("range");
            link.string = jsonObject.optString("string");
            link.url = jsonObject.optString("url");
            array.add(link);
        }
        return array;
    }

    /**
     * An option may be a plain string, which supplies only its text, or an object with the full
     * set of keys. Any other non-null value, including JSONObject.NULL for a JSON null, still adds
     * an option with only its field set.
     */
    public static void parseOptions(FormField field, JSONArray options)
    {
        if (options == null)
        {
            return;
        }
        for (int j = 0; j < options.length(); j++)
        {
            // An exception while reading or building one option drops that option, and the loop
            // moves on to the next.
            try
            {
                Object option = options.get(j);
                if (option != null)
                {
                    FieldOption fieldOption = new FieldOption();
                    fieldOption.field = field;
                    if (option instanceof String)
                    {
                        fieldOption.text = (String) option;
                    }
                    else if (option instanceof JSONObject)
                    {
                        JSONObject kv = (JSONObject)option;
                        fieldOption.text = kv.optString("text");
                        fieldOption.value = kv.optString("value");
                        fieldOption.description = kv.optString("description");
                        fieldOption.name = kv.optString("name");
                        fieldOption.selected = kv.optBoolean("selected", false);
                        // selected is false and score is 0 when absent.
                        fieldOption.score = kv.optInt("score");
                        JSONObject optionAccessibility = kv.optJSONObject("accessibility");
                        if (optionAccessibility != null)
                        {
                            fieldOption.accessibilityLabel = optionAccessibility.optString("label");
                        }
                        // The option's action is owned by the field, not by the option.
                        fieldOption.action = parseAction(kv.optJSONObject("action"), field, null);
                        JSONArray links = kv.optJSONArray("links");
                        if (links != null)
                        {
                            // Option links get this option as owner and a null field.
                            fieldOption.links.addAll(parseLinks(JsonArrayUtils.toObjectList(links), fieldOption, null));
                        }
                    }
                    field.options.add(fieldOption);
                }
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * Appends the pieces to arrayList, and an empty string adds nothing. The bar is escaped
     * because split takes a regex. String.split drops trailing empty pieces, so "a||b|" gives "a",
     * "", "b".
     */
    private static void splitParams(String params, ArrayList<String> arrayList)
    {
        if (params.isEmpty())
        {
            return;
        }

        String[] pieces = params.split("\\|");
        for (String piece : pieces)
        {
            arrayList.add(piece);
        }
    }

    /**
     * Each object entry becomes a FormRule on the field, and non-object entries are skipped. Every
     * question is stored through toString, so the number 3 becomes "3".
     */
    private static void parseRules(FormField field, JSONArray rulesDef)
    {
        if (rulesDef == null)
        {
            return;
        }

        for (int i = 0, len = rulesDef.length(); i < len; ++i)
        {
            JSONObject ruleDef = rulesDef.optJSONObject(i);
            if (ruleDef == null)
            {
                continue;
            }

            List<String> scores = new ArrayList<>();
            JSONArray questions = ruleDef.optJSONArray("questions");
            if (questions != null)
            {
                for (int j = 0, lenJ = questions.length(); j < lenJ; ++j)
                {
                    try {
                        String question = questions.get(j).toString();
                        scores.add(question);
                    } catch (JSONException e) {
                        String message = e.getMessage();
                        AppLog.logError(ScreenParser.class, "parseRules, questions parsing error: " + message);
                    }
                }
            }
            // score is 0 and type and comparator are "" when absent. The rule keeps a reference to
            // its field.
            field.rules.add(new FormRule(
                    ruleDef.optString("type"),
                    ruleDef.optInt("score"),
                    ruleDef.optString("comparator"),
                    scores,
                    field));
        }
    }

    /**
     * Builds a Screen and, recursively, all its children. parentScreen is null for top-level files
     * and is the enclosing screen for child screens.
     */
    public static Screen parseScreen(JSONObject json, Screen parentScreen, int appVersion)
    {
        Screen screen = new Screen();
        screen.parentScreen = parentScreen;
        screen.name = json.optString("name");
        screen.appVersion = appVersion;
        // Stores a hash of the whole JSON payload together with the parse time in milliseconds.
        screen.hashCode = AppUtils.hashJsonPayload(json);
        screen.timestamp = System.currentTimeMillis();
        // Falls back to the name when no identifier is given
        screen.identifier = json.optString("identifier");
        if (screen.identifier.isEmpty())
        {
            screen.identifier = screen.name;
        }
        // saveScreen is false and progress is 0 when their keys are absent.
        screen.saveScreen = json.optBoolean("saveScreen");
        screen.title = json.optString("title");
        JSONObject osControllerObject = json.optJSONObject("osController");
        if (osControllerObject != null)
        {
            screen.osController = osControllerObject.optString("iOS");
        }
        screen.progress = json.optInt("progress", 0);
        Object data = json.opt("data");
        if (data != null)
        {
            // Any JSON value under "data" is stored under the "screen_data" key.
            screen.data.put("screen_data", data);
        }
        // The fallback covers only a missing key. An explicit "" is turned into "white" by the
        // check below.
        screen.backgroundColor = json.optString("backgroundColor", "white");
        if (screen.backgroundColor.isEmpty()) {
            screen.backgroundColor = "white";
        }
        splitParams(json.optString("params"), screen.params);
        screen.backgroundImage = json.optString("backgroundImage");
        screen.barColor = json.optString("barColor");
        // Body and footer fields share this screen as owner. isFooter true makes footer fields set
        // screenFooter instead of screen.
        parseFields(screen.fields, json.optJSONArray("fields"), false, screen, null);
        parseFields(screen.footerFields, json.optJSONArray("footerFields"), true, screen, null);
        // The screen-level action has a null field and this screen as owner.
        screen.action = parseAction(json.optJSONObject("action"), null, screen);
        parseConditionals(screen, json.optJSONArray("conditionals"));

        JSONObject hiddenFields = json.optJSONObject("hiddenFields");
        if (hiddenFields != null)
        {
            try
            {
                // Each key becomes a hidden FormField whose text is the unwrapped value cast to
                // String. A non-string value throws, which ends the loop; hidden fields added
                // before it stay, and later ones are dropped.
                for (Iterator<String> iter = hiddenFields.keys(); iter.hasNext();)
                {
                    String key = iter.next();

                    FormField formField = new FormField();
                    formField.name = key;
                    formField.text = (String) JsonConverter.unwrapJson(hiddenFields.get(key));
                    formField.screenHiddenFields = screen;
                    screen.hiddenFields.add(formField);
                }
            }
            catch (Exception ignored)
            {
            }
        }

        //Recursive parse
        JSONArray childScreenArray = json.optJSONArray("childScreens");
        // Child screens get this screen as parent and the same appVersion. Nesting depth is
        // bounded only by the JSON, and non-object entries are skipped.
        if (childScreenArray != null)
        {
            for (int i = 0; i < childScreenArray.length(); i++)
            {
                JSONObject childScreenJson = childScreenArray.optJSONObject(i);
                if (childScreenJson != null)
                {
                    Screen childScreen = parseScreen(childScreenJson, screen, appVersion);
                    screen.childScreens.add(childScreen);
                }
            }
        }

        //parse dialogs
        JSONArray dialogJson = json.optJSONArray("dialogs");
        // Each object entry is handed to parseDialog, which appends it to screen.dialogs.
        if (dialogJson != null)
        {
            for (int i = 0; i < dialogJson.length(); i++)
            {
                JSONObject dialogData = dialogJson.optJSONObject(i);
                if (dialogData != null)
                {
                    parseDialog(dialogData, screen);
                }
            }
        }

        // parse screen layouts
        JSONArray screenLayoutsJson = json.optJSONArray("screenLayouts");
        // Each object entry becomes a ScreenLayout appended to screen.screenLayouts.
        if (screenLayoutsJson != null)
        {
            for (int i = 0; i < screenLayoutsJson.length(); i++)
            {
                JSONObject screenLayoutsData = screenLayoutsJson.optJSONObject(i);
                if (screenLayoutsData != null)
                {
                    parseScreenLayout(screenLayoutsData, screen);
                }
            }
        }

        return screen;
    }

    /**
     * Builds one screen layout variant with its layout id, a minimum width (0 when absent) and its
     * named sections.
     */
    private static void parseScreenLayout(JSONObject json, Screen screen)
    {
        ScreenLayout screenLayout = new ScreenLayout();
        screenLayout.screen = screen;
        screenLayout.layoutId = json.optString("layout-id");
        screenLayout.minWidth = json.optInt("min-width");

        JSONArray sectionsJson = json.optJSONArray("sections");
        if (sectionsJson != null)
        {
            for (int i = 0; i < sectionsJson.length(); i++)
            {
                JSONObject sectionsData = sectionsJson.optJSONObject(i);
                if (sectionsData != null)
                {
                    parseSection(sectionsData, screenLayout);
                }
            }
        }

        screen.screenLayouts.add(screenLayout);
    }

    /**
     * Builds a named Section whose fields come from JsonConverter.toList. If that conversion
     * throws, section.fields keeps the value it already held.
     */
    private static void parseSection(JSONObject json, ScreenLayout screenLayout)
    {
        Section section = new Section();
        section.screenLayout = screenLayout;
        section.name = json.optString("name");

        JSONArray fieldJsonArray = json.optJSONArray("fields");
        if (fieldJsonArray != null)
        {
            try
            {
                section.fields = JsonConverter.toList(fieldJsonArray);
            }
            catch (JSONException ignored) { }
        }

        screenLayout.sections.add(section);
    }

    /**
     * Any entry whose name does not end in ".json" is treated as a folder and listed recursively.
     * AssetManager.list returns an empty array for a plain file, so other files add nothing.
     */
    private static void collectScreenFiles(Context context, String path, ArrayList<String> files) throws IOException
    {
        AssetManager assetManager = context.getAssets();
        String assets[] = (assetManager.list(path));
        for (int i = 0; i < assets.length; ++i)
        {
            String p = assets[i];
            if (p.endsWith(".json"))
            {
                // Paths are joined with "/", so "Screens" and "a.json" give "Screens/a.json",
                // which readAssetAsString later opens.
                files.add(path + "/" + p);
            }
            else
            {
                collectScreenFiles(context, path + "/" + p, files);
            }
        }
    }

    /**
     * Parses an action that has no owning field or screen. A null object returns null.
     */
    public static Action parseStandaloneAction(JSONObject json)
    {
        return parseAction(json, null, null);
    }
}
