/*
 * Keeps the app's screens, campaigns and palettes in memory and mirrors screens and campaigns into
 * an ActiveAndroid database. registerScreens writes each screen tree through storeScreen,
 * storeField, storeAction and storeLayout inside one transaction and then merges the screens into
 * screenOptions. ensureLoaded reads the top-level rows back once, and restoreScreen and
 * restoreField rebuild the in-memory lists from the rows and db* columns. readCampaignsJson
 * replaces a campaign's geofences and notifications both in the database and in the known lists.
 * Data maps are stored through encodeBundle and decodeBundle. decodeBundle reads back only arrays,
 * strings, numbers and the classes in allowedClasses.
 */
package app.res;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.CredentialsRecord;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormRule;
import com.gardafen.members.sdk.data.Layout2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.SsoAuthentication;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.Padding;

import app.ui.form.Size2;

import geofence.Campaign;
import geofence.Notification2;
import geofence.Geofence;

import palette.ColorPalette;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStore 
{
  /**
   * This is the in-memory list of screens, and callers may change it directly. Lookups compare
   * names and identifiers ignoring case. The loops that remove by index step back with i-- after
   * each removal, so the element that shifts into the freed slot is still checked.
   */
  public List<Screen> screenOptions = new Vector<Screen>();

  /** Set once the stored screens were added to screenOptions. */
  private boolean loaded = false;

  /**
   * Campaigns in memory, matched by name in readCampaignsJson. ensureLoaded and readCampaignsJson
   * fill this list, and getCampaigns returns it directly.
   */
  private List<Campaign> knownCampaigns = new Vector<Campaign>();
  /**
   * Notifications of all known campaigns, searched by name in getNotification.
   */
  private List<Notification2> knownNotifications = new Vector<Notification2>();
  /**
   * Geofences of all known campaigns, searched by id in findGeofenceByLocation.
   */
  private List<Geofence> knownGeofences = new Vector<Geofence>();

  /**
   * A set, so a palette added twice through addPalettes is kept once, as ColorPalette's equals
   * decides.
   */
  private final Set<ColorPalette> palettes = new HashSet<ColorPalette>();

  /**
   * These are the only container classes that readRestrictedObject accepts besides arrays, strings
   * and numbers. Adding a class here widens what stored bytes can turn into.
   */
  private static final List<Class<?>> allowedClasses = Arrays.asList(
    HashMap.class,
    ArrayList.class,
    JSONObject.class,
    JSONArray.class
  );

  /**
   * The user lives in the static SdkTracker.currentUser, so every DataStore shares it. A null
   * argument is ignored, so this method never clears the user.
   */
  public void setUser(User x) 
  {
    if (x != null)
      SdkTracker.currentUser = x;
  }
  /**
   * Reads the same static field that setUser writes, not any state of this instance.
   */
  public User getUser() { return SdkTracker.currentUser; }

  /** The stored authentication-data row, or null when there is none. */
  public AuthData getAuthData() { return new Select().from(AuthData.class).executeSingle(); }
  /** The stored SSO-authentication row, or null when there is none. */
  public SsoAuthentication getSsoAuthentication() { return new Select().from(SsoAuthentication.class).executeSingle(); }

  /**
   * Reads the campaigns of an answer ("campaigns": name, radius, updated, with their "geofences"
   * and "notifications") into memory and stores them. A campaign already known by its name keeps
   * its row and data (its triggered notifications); its geofences and notifications are replaced.
   */
  public void readCampaignsJson(JSONObject json) 
  {
    // A null answer, or one without a "campaigns" array, leaves memory and the database unchanged.
    JSONArray campaigns = json == null ? null : json.optJSONArray("campaigns");
    if (campaigns == null) return;
    for (int i = 0; i < campaigns.length(); i++)
    {
      // Entries that are not JSON objects are skipped, and the rest are still read.
      JSONObject c = campaigns.optJSONObject(i);
      if (c == null) continue;
      Campaign campaign = null;
      // Name matching ignores case. The loop does not stop at a match, so if several known
      // campaigns match, the last one wins.
      for (Campaign x : knownCampaigns) if (x.name.equalsIgnoreCase(c.optString("name"))) campaign = x;
      if (campaign == null) { campaign = new Campaign(); knownCampaigns.add(campaign); }
      campaign.name = c.optString("name");
      // A missing or non-numeric radius becomes 0.
      campaign.radius = c.optDouble("radius", 0);
      // Taken as given; a missing value gives the optLong default.
      campaign.updatedDate = c.optLong("updated");
      // Records the local time of this read in milliseconds.
      campaign.lastFetchedDate = System.currentTimeMillis();
      // The campaign is saved before its children are built, so the new geofences and
      // notifications have a stored campaign row to refer to.
      campaign.save();
      // The old rows are deleted before the new ones are written, so a campaign never ends up with
      // both sets.
      for (Geofence g : campaign.dbGeofences()) g.delete();
      for (Notification2 n : campaign.dbNotifications()) n.delete();
      // Drops the previous in-memory children from the shared lists, so lookups by id or name no
      // longer find them.
      knownGeofences.removeAll(campaign.geofences);
      knownNotifications.removeAll(campaign.notifications);
      List<Geofence> geofences = new ArrayList<Geofence>();
      JSONArray gs = c.optJSONArray("geofences");
      for (int j = 0; gs != null && j < gs.length(); j++)
      {
        JSONObject g = gs.optJSONObject(j);
        if (g == null) continue;
        // With org.json, a missing latitude or longitude gives NaN, while radius falls back to 0.
        Geofence geofence = new Geofence(campaign, g.optString("name"), g.optDouble("latitude"), g.optDouble("longitude"), g.optDouble("radius", 0));
        // The JSON "id" replaces the id only when present. Otherwise the value the constructor set
        // is kept.
        geofence.id = g.optString("id", geofence.id);
        geofence.save();
        geofences.add(geofence);
      }
      List<Notification2> notifications = new ArrayList<Notification2>();
      JSONArray ns = c.optJSONArray("notifications");
      for (int j = 0; ns != null && j < ns.length(); j++)
      {
        JSONObject n = ns.optJSONObject(j);
        if (n == null) continue;
        // Missing delay, weekLimit or minimumRepeatDelay values become 0 through optInt.
        Notification2 notification = new Notification2(campaign, n.optString("name"), n.optString("title"), n.optString("message"),
          n.optString("type"), n.optInt("delay"), n.optInt("weekLimit"), n.optInt("minimumRepeatDelay"),
          n.optString("titleDynamic"), n.optString("messageDynamic"));
        notification.save();
        notifications.add(notification);
      }
      // The new children are added only after both lists are complete, so the shared lists stay
      // consistent with the saved rows.
      knownGeofences.addAll(geofences);
      knownNotifications.addAll(notifications);
      // The campaign's own lists now match what was just stored, which is what the next read of
      // this campaign will remove.
      campaign.geofences = geofences;
      campaign.notifications = notifications;
    }
  }
  
  public void readModulesJson(JSONObject json) 
  {
  }

  /** Removes every screen option whose name differs from its identifier. */
  public void removeMismatchedOptions() 
  {
    // For example, with options [A (name "x", id "x"), B (name "y", id "z")], only B differs, so
    // the list becomes [A]. The i-- makes the element that shifts into slot i get checked too.
    for (int i = 0; i < screenOptions.size(); i++) { Screen x = screenOptions.get(i); if (!x.identifier.equalsIgnoreCase(x.name)) { screenOptions.remove(i); i--; } }
  }
  
  /**
   * For each incoming screen, every existing option with the same name and identifier (ignoring
   * case) is removed, and the incoming one is appended. The incoming screen therefore replaces its
   * match and moves to the end. A later duplicate within options also removes an earlier one
   * appended in this same call.
   */
  public void mergeScreenOptions(List<Screen> options) 
  {
    for (Screen x : options) 
    {
      // remove duplicates
      for (int i = 0; i < screenOptions.size(); i++) 
      {
        Screen z = screenOptions.get(i);
        // remove(z) drops the first element equal to z, and i-- re-checks the slot it vacated.
        if (z.name.equalsIgnoreCase(x.name) && z.identifier.equalsIgnoreCase(x.identifier)) { screenOptions.remove(z); i--; }
      }
      
      // add screen option
      screenOptions.add(x);
    }
  }

  /** Removes every screen option with the same name as the given one, and its stored copies. */
  public void removeScreen(Screen screen) 
  {
    // A null screen does nothing. Otherwise the stored rows go first and then the memory copies,
    // matched by name only, unlike mergeScreenOptions.
    if (screen == null) return;
    deleteStoredScreens(screen.name);
    for (int i = 0; i < screenOptions.size(); i++) { if (screenOptions.get(i).name.equalsIgnoreCase(screen.name)) { screenOptions.remove(i); i--; } }
  }

  /**
   * Removes by equals, so each listed screen and any equal copies are dropped.
   */
  public void removeScreenOptions(List<Screen> options) 
  {
    screenOptions.removeAll(options);
  }

  /** Replaces the screen options with the same name; nothing is added if none exists. */
  public Screen replaceScreenOption(Screen screen) 
  {
    // Matches are gathered first, because removing from screenOptions while iterating over it
    // would throw ConcurrentModificationException. TextUtils.equals also treats two null names as
    // equal.
    List<Screen> toBeRemoved = new ArrayList<Screen>();
    for (Screen x : screenOptions) 
    {
      if (TextUtils.equals(x.name, screen.name))
        toBeRemoved.add(x);
    }
    
    // replace (or cancel) that option
    if (!toBeRemoved.isEmpty()) 
    {
      // The new screen is appended at the end, not at the old option's position. Either way the
      // argument is returned.
      removeScreenOptions(toBeRemoved);
      screenOptions.add(screen);
    }

    return screen;
  }

  /** Drops the screens of the member's session: the ones the server did not mark saveScreen. */
  public void clearSession() 
  {
    // Keeps only screens with saveScreen set. The database rows are untouched.
    for (int i = 0; i < screenOptions.size(); i++) { if (!screenOptions.get(i).saveScreen) { screenOptions.remove(i); i--; } }
  }

  /** The screens that hold member data (TDScreenOptionHasSensitiveData). */
  public List<Screen> getSecureScreens() 
  {
    List<Screen> result = new ArrayList<Screen>();
    // This tests the "|"-joined dbParams text, which storeScreen fills, so it is a substring match
    // over all params at once.
    for (Screen x : screenOptions) { if (x.dbParams.contains("TDScreenOptionHasSensitiveData")) result.add(x); }
    return result;
  }

  public Screen findScreen(String x) 
  {
    // Returns the first screen whose identifier matches ignoring case, or null.
    for (Screen z : screenOptions) { if (z.identifier.equalsIgnoreCase(x)) return z; }
    return null;
  }

  public Screen getScreen(String x) 
  {
    // Same as findScreen, but matches by name.
    for (Screen z : screenOptions) { if (z.name.equalsIgnoreCase(x)) return z; }
    return null;
  }

  public Notification2 getNotification(String category) 
  {
    // Returns the first notification whose name matches the category ignoring case, or null.
    for (Notification2 x : knownNotifications) 
    {
      if (x.name.equalsIgnoreCase(category))
        return x;
    }
    return null;
  }

  public Geofence findGeofenceByLocation(String id) 
  {
    for (int i = 0; i < knownGeofences.size(); i++) 
    {
      Geofence x = knownGeofences.get(i);
      // Matches the geofence id ignoring case and returns the first hit, or null.
      if (x.id.equalsIgnoreCase(id))
        return x;
    }
    return null;
  }

  /**
   * Adds the stored screens and campaigns to memory, the first time it is called; a screen already
   * in memory (a newer one from the server) is kept.
   */
  public synchronized void ensureLoaded()
  {
    // The flag is set before loading, and the method is synchronized, so only the first caller
    // loads. A failure partway through is not retried.
    if (loaded) return;
    loaded = true;
    // Only top-level screens are selected, because restoreScreen rebuilds child screens from their
    // parent.
    List<Screen> stored = new Select().from(Screen.class).where("parentScreen IS NULL").execute();
    for (Screen x : stored)
    {
      restoreScreen(x);
      // A screen whose identifier is already in memory came from the server after start, so the
      // stored copy is not added.
      if (findScreen(x.identifier) == null) screenOptions.add(x);
    }
    List<Campaign> campaigns = new Select().from(Campaign.class).execute();
    for (Campaign x : campaigns)
    {
      // Known campaigns are compared by equals, so one read earlier from JSON is not added twice.
      if (!knownCampaigns.contains(x)) knownCampaigns.add(x);
      // Every campaign's lists are reloaded from the database, including campaigns already known.
      x.geofences = x.dbGeofences();
      x.notifications = x.dbNotifications();
      for (Geofence g : x.geofences) if (!knownGeofences.contains(g)) knownGeofences.add(g);
      for (Notification2 n : x.notifications) if (!knownNotifications.contains(n)) knownNotifications.add(n);
    }
  }

  /** Stores the screens, in place of stored screens with the same names, and adds them to memory. */
  public void registerScreens(List<Screen> screens)
  {
    // All deletes and writes commit together. If any of them throws, endTransaction runs without
    // success, the changes roll back, the exception propagates, and mergeScreenOptions is not
    // reached.
    ActiveAndroid.beginTransaction();
    try
    {
      // Old rows with the same name are deleted first, so each name has only the newly written
      // tree.
      for (Screen x : screens) { deleteStoredScreens(x.name); storeScreen(x); }
      ActiveAndroid.setTransactionSuccessful();
    }
    finally
    {
      ActiveAndroid.endTransaction();
    }
    mergeScreenOptions(screens);
  }

  /** Stores the screen with its fields and data, in place of stored screens with its name. */
  public void saveScreen(Screen screen)
  {
    // This goes through registerScreens, so the screen is also merged into screenOptions.
    registerScreens(Collections.singletonList(screen));
  }

  /** Deletes every stored screen, with its actions, conditionals, dialogs and layouts. */
  public void clearScreens()
  {
    // Every row of each table is removed, with no regard to which screen owns it.
    deleteAll(Screen.class);
    deleteAll(Conditional.class);
    deleteAll(DialogModel.class);
    deleteAll(ScreenLayout.class);
    deleteAll(Section.class);
    deleteAll(Action.class);
  }

  /** Deletes every stored field with its options, links, rules and field layouts. */
  public void clearFields()
  {
    deleteAll(FormField.class);
    deleteAll(FieldOption.class);
    deleteAll(FieldLink.class);
    deleteAll(FormRule.class);
    deleteAll(FieldLayout.class);
  }

  /** Deletes every stored field and dialog layout. */
  public void clearLayouts()
  {
    deleteAll(Layout2.class);
  }

  /** Drops the screens that hold member data from memory. */
  public void clearMemory()
  {
    // Only memory changes. Because ensureLoaded has already run, the stored copies are not brought
    // back until a new DataStore loads.
    screenOptions.removeAll(getSecureScreens());
  }

  /** Deletes the stored basic-auth credentials and OAuth tokens. */
  public void clearCredentials()
  {
    deleteAll(CredentialsRecord.class);
    deleteAll(TokenRecord.class);
  }

  public void clearAuthData() { deleteAll(AuthData.class); }

  /**
   * Adds a row without removing earlier ones. getAuthData returns a single row.
   */
  public void saveAuthData(JSONObject authData) { new AuthData(authData).save(); }

  public void clearSsoAuthentication() { deleteAll(SsoAuthentication.class); }

  public void saveSsoAuthentication(JSONObject authentication) { new SsoAuthentication(authentication).save(); }

  /**
   * Loads each row and deletes it one by one through Model.delete.
   */
  private static void deleteAll(Class<? extends Model> type)
  {
    List<Model> rows = new Select().from(type).execute();
    for (Model x : rows) x.delete();
  }

  /** Deletes the stored screens with that name and everything stored under them. */
  private void deleteStoredScreens(String name)
  {
    // A null name deletes nothing.
    if (name == null) return;
    List<Screen> stored = new Select().from(Screen.class).where("name = ?", name).execute();
    for (Screen x : stored) deleteScreenTree(x);
  }

  private void deleteScreenTree(Screen x)
  {
    // Children are deleted first and the screen itself last, so no remaining row refers to a
    // deleted parent.
    for (Screen child : x.dbChildScreens()) deleteScreenTree(child);
    for (FormField f : x.dbFields()) deleteFieldTree(f);
    for (FormField f : x.dbFooterFields()) deleteFieldTree(f);
    for (FormField f : x.dbHiddenFields()) deleteFieldTree(f);
    // A conditional's fields are deleted before the conditional itself.
    for (Conditional c : x.dbConditionals()) { for (FormField f : c.dbFields()) deleteFieldTree(f); c.delete(); }
    for (DialogModel d : x.dbDialogs())
    {
      for (FormField f : d.dbFields()) deleteFieldTree(f);
      // The dialog's layout row is deleted along with the dialog.
      if (d.getLayout() != null) d.getLayout().delete();
      d.delete();
    }
    for (ScreenLayout l : x.dbScreenLayouts()) { for (Section z : l.dbSections()) z.delete(); l.delete(); }
    if (x.action != null) x.action.delete();
    x.delete();
  }

  private void deleteFieldTree(FormField f)
  {
    // Each option's links and action are deleted before the option itself.
    for (FieldOption o : rowsOf(FieldOption.class, "field", f))
    {
      for (FieldLink l : rowsOf(FieldLink.class, "fieldOption", o)) l.delete();
      if (o.action != null) o.action.delete();
      o.delete();
    }
    for (FieldLink l : rowsOf(FieldLink.class, "field", f)) l.delete();
    for (FormRule r : rowsOf(FormRule.class, "field", f)) r.delete();
    for (FieldLayout fl : rowsOf(FieldLayout.class, "field", f))
    {
      // Fields nested in a field layout are deleted recursively before the layout.
      for (FormField cf : fl.dbContainerFields()) deleteFieldTree(cf);
      fl.delete();
    }
    for (Layout2 l : rowsOf(Layout2.class, "field", f)) l.delete();
    if (f.action != null) f.action.delete();
    f.delete();
  }

  private static <T extends Model> List<T> rowsOf(Class<T> type, String column, Model owner)
  {
    // An owner that was never saved has no id, so it cannot own rows. An empty list is returned
    // without a query.
    if (owner.getId() == null) return new ArrayList<T>();
    return new Select().from(type).where(column + " = ?", owner).execute();
  }

  /** Writes the screen and everything under it; each part's db* columns are filled first. */
  private void storeScreen(Screen x)
  {
    // Lists are stored as "|"-joined text, for example ["a","b"] as "a|b". A param that itself
    // contains "|" comes back as two params.
    x.dbParams = TextUtils.join("|", x.params);
    x.dbData = encodeBundle(x.data);
    // The screen is saved before its children, so it has an id for them to refer to.
    x.save();
    // The action is saved first, and the screen is saved again so its row records the action's new
    // id.
    if (x.action != null) { x.action.screen = x; storeAction(x.action); x.save(); }
    for (FormField f : x.fields) { f.screen = x; storeField(f); }
    for (FormField f : x.footerFields) { f.screenFooter = x; storeField(f); }
    for (FormField f : x.hiddenFields) { f.screenHiddenFields = x; storeField(f); }
    for (Conditional c : x.conditionals)
    {
      c.screen = x;
      c.save();
      for (FormField f : c.fields) { f.conditional = c; storeField(f); }
    }
    for (DialogModel d : x.dialogs)
    {
      d.setScreen(x);
      // Dialog data is stored as UTF-8 JSON text. A null value is stored as an empty array, which
      // restoreScreen reads back as null.
      d.setDbData(d.getData() == null ? new byte[0] : d.getData().toString().getBytes(StandardCharsets.UTF_8));
      d.save();
      for (FormField f : d.getFields()) { f.dialog = d; storeField(f); }
      // The dialog is saved again after its layout, so the dialog row refers to the stored layout.
      if (d.getLayout() != null) { d.getLayout().dialog = d; storeLayout(d.getLayout()); d.save(); }
    }
    for (ScreenLayout l : x.screenLayouts)
    {
      l.screen = x;
      l.save();
      // A section's field names are joined with "|", like the screen params.
      for (Section z : l.sections) { z.screenLayout = l; z.dbFields = TextUtils.join("|", z.fields); z.save(); }
    }
    // Setting parentScreen keeps child rows out of ensureLoaded's top-level query.
    for (Screen child : x.childScreens) { child.parentScreen = x; storeScreen(child); }
  }

  private void storeField(FormField f)
  {
    f.dbParams = TextUtils.join("|", f.params);
    f.dbData = encodeBundle(f.data);
    f.save();
    // Same pattern as for screens: save the action, then save the field again to record it.
    if (f.action != null) { f.action.field = f; storeAction(f.action); f.save(); }
    for (FieldOption o : f.options)
    {
      o.field = f;
      o.save();
      // The option's action points at the field, not the option, and the option is saved again
      // after it.
      if (o.action != null) { o.action.field = f; storeAction(o.action); o.save(); }
      for (FieldLink l : o.links) { l.fieldOption = o; l.save(); }
    }
    for (FieldLink l : f.links) { l.field = f; l.save(); }
    // Rule questions are joined with "|" and split back in restoreField.
    for (FormRule r : f.rules) { r.field = f; r.dbQuestions = TextUtils.join("|", r.questions); r.save(); }
    for (FieldLayout fl : f.fieldLayouts)
    {
      fl.field = f;
      fl.save();
      // Container fields are stored recursively with fieldLayout set, and deleteFieldTree mirrors
      // this.
      for (FormField cf : fl.containerFields) { cf.fieldLayout = fl; storeField(cf); }
    }
    if (f.layout != null) { f.layout.field = f; storeLayout(f.layout); }
  }

  private static void storeAction(Action a)
  {
    a.dbPreNavigation = TextUtils.join("|", a.preNavigation);
    a.dbPostNavigation = TextUtils.join("|", a.postNavigation);
    a.dbData = a.data == null ? null : a.data.toString().getBytes(StandardCharsets.UTF_8);
    a.save();
  }

  private static void storeLayout(Layout2 l)
  {
    // Each null part stays null, and restoreLayout checks for null the same way before parsing.
    l.dbBelowMultiple = l.belowMultiple == null ? null : TextUtils.join("|", l.belowMultiple);
    l.dbWidth = l.width == null ? null : l.width.toLayoutString();
    l.dbHeight = l.height == null ? null : l.height.toLayoutString();
    l.dbInnerPadding = l.innerPadding == null ? null : l.innerPadding.toCssString();
    l.save();
  }

  /** Fills the in-memory parts of a stored screen back from its rows and db* columns. */
  private void restoreScreen(Screen x)
  {
    // Undoes storeScreen's joins and encoding, so params and data are live again.
    x.params = split(x.dbParams);
    x.data = decodeBundle(x.dbData);
    if (x.action != null) restoreAction(x.action);
    x.fields = new ArrayList<FormField>();
    // Fields with a conditional are skipped here, because they are rebuilt into their
    // conditional's list below.
    for (FormField f : x.dbFields()) if (f.conditional == null) x.fields.add(restoreField(f, x.fields));
    x.footerFields = new ArrayList<FormField>();
    for (FormField f : x.dbFooterFields()) x.footerFields.add(restoreField(f, x.footerFields));
    x.hiddenFields = new ArrayList<FormField>();
    for (FormField f : x.dbHiddenFields()) x.hiddenFields.add(restoreField(f, x.hiddenFields));
    x.conditionals = x.dbConditionals();
    for (Conditional c : x.conditionals)
    {
      c.fields = new ArrayList<FormField>();
      for (FormField f : c.dbFields()) c.fields.add(restoreField(f, c.fields));
    }
    x.dialogs = x.dbDialogs();
    for (DialogModel d : x.dialogs)
    {
      // An empty array or unreadable JSON gives null data instead of failing the load.
      try { d.setData(d.getDbData().length == 0 ? null : new JSONObject(new String(d.getDbData(), StandardCharsets.UTF_8))); }
      catch (JSONException e) { d.setData(null); }
      if (d.getDbPadding() != null && !d.getDbPadding().isEmpty()) d.setPadding(new Padding(d.getDbPadding()));
      List<FormField> fields = new ArrayList<FormField>();
      for (FormField f : d.dbFields()) fields.add(restoreField(f, fields));
      d.setFields(fields);
      if (d.getLayout() != null) restoreLayout(d.getLayout());
    }
    x.screenLayouts = x.dbScreenLayouts();
    for (ScreenLayout l : x.screenLayouts)
    {
      l.sections = l.dbSections();
      for (Section z : l.sections) z.fields = split(z.dbFields);
    }
    x.childScreens = x.dbChildScreens();
    // Child screens are restored recursively, to any depth.
    for (Screen child : x.childScreens) restoreScreen(child);
  }

  private FormField restoreField(FormField f, List<FormField> siblings)
  {
    // Each field gets the same list object that it and its siblings are being added to, so it sees
    // its whole group once restoring ends.
    f.fields = siblings;
    f.params = split(f.dbParams);
    if (f.dbPadding != null && !f.dbPadding.isEmpty()) f.padding = new Padding(f.dbPadding);
    f.data = decodeBundle(f.dbData);
    if (f.action != null) restoreAction(f.action);
    f.options = rowsOf(FieldOption.class, "field", f);
    for (FieldOption o : f.options)
    {
      if (o.action != null) restoreAction(o.action);
      o.links = rowsOf(FieldLink.class, "fieldOption", o);
    }
    f.links = rowsOf(FieldLink.class, "field", f);
    f.rules = rowsOf(FormRule.class, "field", f);
    for (FormRule r : f.rules) r.questions = split(r.dbQuestions);
    f.fieldLayouts = rowsOf(FieldLayout.class, "field", f);
    for (FieldLayout fl : f.fieldLayouts)
    {
      fl.containerFields = new ArrayList<FormField>();
      // Container fields are restored recursively, and each one shares its layout's list.
      for (FormField cf : fl.dbContainerFields()) fl.containerFields.add(restoreField(cf, fl.containerFields));
    }
    List<Layout2> layouts = rowsOf(Layout2.class, "field", f);
    // Only the first layout row is used if a field has several.
    f.layout = layouts.isEmpty() ? null : restoreLayout(layouts.get(0));
    return f;
  }

  private static void restoreAction(Action a)
  {
    a.preNavigation = split(a.dbPreNavigation);
    a.postNavigation = split(a.dbPostNavigation);
    // Null bytes, or bytes that are not a JSON object, give null data.
    try { a.data = a.dbData == null ? null : new JSONObject(new String(a.dbData, StandardCharsets.UTF_8)); }
    catch (JSONException e) { a.data = null; }
  }

  private static Layout2 restoreLayout(Layout2 l)
  {
    l.belowMultiple = l.dbBelowMultiple == null ? null : split(l.dbBelowMultiple);
    // Size2.parse reads what toLayoutString wrote in storeLayout.
    l.width = l.dbWidth == null ? null : Size2.parse(l.dbWidth);
    l.height = l.dbHeight == null ? null : Size2.parse(l.dbHeight);
    l.innerPadding = l.dbInnerPadding == null ? null : new Padding(l.dbInnerPadding);
    return l;
  }

  /** The pieces of a "|"-joined list; an empty or null text gives an empty list. */
  private static ArrayList<String> split(String joined)
  {
    ArrayList<String> result = new ArrayList<String>();
    // Null and "" both give an empty list. A stored [""] joins to "" and so comes back as [].
    if (joined == null || joined.isEmpty()) return result;
    // The -1 limit keeps trailing empty pieces, so "a|" gives ["a",""] and the count matches what
    // was joined.
    result.addAll(Arrays.asList(joined.split("\\|", -1)));
    return result;
  }

  public void onStop() {}

  public void onStart() {}

  public void onResume() {}

  public void onDestroy() {}

  /**
   * Returns the live set, so changes made by the caller affect this store.
   */
  public Collection<ColorPalette> getPalettes() { return palettes; }
  public void addPalettes(Collection<ColorPalette> x) { palettes.addAll(x); }
  
  /**
   * Returns the live list that readCampaignsJson and ensureLoaded update.
   */
  public List<Campaign> getCampaigns() { return knownCampaigns; }
  public void onAnnouncements(List<FormField> x) 
  {
  }

  public void onScreenOptionChanged(Screen screen) 
  {
  }

  /**
   * The stored form of a data map, read back by decodeBundle: a JSON object or array is kept as its
   * text under "key.jo" or "key.ja", any other serializable value under "key.se". Null and
   * unserializable values are left out; a null map gives null.
   */
  public byte[] encodeBundle(HashMap<String, Object> x) 
  {
    // A null map gives null, while decodeBundle turns null back into an empty map.
    if (x == null) return null;
    HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
    for (Map.Entry<String, Object> entry : x.entrySet())
    {
      Object val = entry.getValue();
      try
      {
        // Values that are neither JSON nor Serializable, and null values, get no entry. For
        // example, {"a": JSONObject} becomes {"a.jo": its UTF-8 text}.
        if (val instanceof JSONObject) entries.put(entry.getKey() + ".jo", val.toString().getBytes("UTF-8"));
        else if (val instanceof JSONArray) entries.put(entry.getKey() + ".ja", val.toString().getBytes("UTF-8"));
        else if (val instanceof Serializable) entries.put(entry.getKey() + ".se", serialize(val));
      }
      catch (IOException ignored) {}
    }
    // The outer map of String to byte[] is serialized as a whole. A failure here gives null for
    // the whole map.
    try { return serialize(entries); }
    catch (IOException e) { return null; }
  }

  private static byte[] serialize(Object x) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(x);
    // Closing flushes the object stream's buffer into bytes before they are read.
    out.close();
    return bytes.toByteArray();
  }

  /** Keys ending in .jo, .ja or .se hold a JSON object, a JSON array or a serialized object as bytes. */
  public static HashMap<String, Object> decodeBundle(byte[] x) 
  {
    HashMap<String, Object> result = new HashMap<String, Object>();
    // Never returns null: missing bytes give an empty map.
    if (x == null) return result;
    
    // read data from input stream (untyped data)
    HashMap<String, Object> inputMap = new HashMap<String, Object>();
    // Any failure, including a rejected class, leaves inputMap empty, so the result is empty.
    try { inputMap = (HashMap<String, Object>) readRestrictedObject(allowedClasses, new ByteArrayInputStream(x)); }
    catch (Exception e) {}
    
    for (Iterator<Map.Entry<String, Object>> it = inputMap.entrySet().iterator(); it.hasNext(); ) 
    {
      Map.Entry<String, Object> entry = it.next();
      String type = entry.getKey().toString();
      Object val = entry.getValue();
      
      // Entries whose value is not a byte array, or whose key is too short for a suffix, are
      // dropped.
      if (!(entry.getValue() instanceof byte[]) || (type.length() < 3)) { it.remove(); continue; }
      String extension = type.substring(type.length() - 3, type.length());
      // replace removes every ".jo" in the key, not only the suffix. For example, a stored
      // "a.jo.b.jo" comes back as "a.b". A value that fails to parse loses only its own key.
      if (extension.equals(".jo")) { try { result.put(type.replace(".jo", ""), new JSONObject(new String((byte[]) val, "UTF-8"))); } catch (Exception ex) {} }
      else if (extension.equals(".ja")) { try { result.put(type.replace(".ja", ""), new JSONArray(new String((byte[]) val, "UTF-8"))); } catch (Exception ex) {} }
      else if (extension.equals(".se")) { try { result.put(type.replace(".se", ""), readRestrictedObject(allowedClasses, new ByteArrayInputStream((byte[]) val))); } catch (Exception ex) {} }
      it.remove();
    }
    return result;
  }

  // only arrays, strings, numbers and the allowed classes may be deserialized
  @SuppressWarnings("unchecked")
  private static <T extends Object> T readRestrictedObject(final List<Class<?>> allowed, InputStream x) throws IOException, ClassNotFoundException {
    // resolveClass runs for every class the stream names, including the classes of nested values.
    // Anything other than an array, a String, a Number subclass or an allowed class throws
    // SecurityException, which decodeBundle catches. For example, a HashMap of String to byte[]
    // passes, because HashMap is allowed, String is accepted and byte[] is an array.
    return (T) new ObjectInputStream(x) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass osc) throws ClassNotFoundException, IOException {
        Class<?> c = super.resolveClass(osc);
        if (c.isArray() || c.equals(String.class) || Number.class.isAssignableFrom(c) || allowed.contains(c))
          return c;
        throw new SecurityException("Security violation: attempt to deserialize unauthorized " + c);
      }
    }.readObject();
  }
}
