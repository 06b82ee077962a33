package app.res;

import android.text.TextUtils;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.SsoAuthentication;
import com.gardafen.members.sdk.data.User;

import geofence.Campaign;
import geofence.Notification2;
import geofence.Geofence;

import palette.ColorPalette;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStore 
{
  /**
   * This list is public and may be changed from outside this class. Every method below reads its
   * size on each pass rather than caching it.
   */
  public List<Screen> screenOptions = new Vector<Screen>();

  private List<Campaign> pages = new Vector<Campaign>();
  private List<Notification2> categories = new Vector<Notification2>();
  private List<Geofence> modules = new Vector<Geofence>();

  private final Set<ColorPalette> listeners = new HashSet<ColorPalette>();

  /**
   * The decoder accepts only these classes, plus arrays, strings and numbers. Adding a class here
   * widens what a byte payload can create.
   */
  private static final List<Class<?>> allowedClasses = Arrays.asList(
    HashMap.class,
    JSONObject.class,
    JSONArray.class
  );

  public void setSettings(User x) 
  {
    // A null argument is ignored, so the shared current form can never be cleared through this
    // method.
    if (x != null)
      SdkTracker.currentForm = x;
  }
  public User getSettings() { return SdkTracker.currentForm; }

  public AuthData getConfiguration() { return null; }
  public SsoAuthentication getDeviceInfo() { return null; }

  public void readPagesJson(JSONObject json) 
  {
  }
  
  public void readModulesJson(JSONObject json) 
  {
  }

  /** Removes every screen option whose name differs from its identifier. */
  public void removeMismatchedOptions() 
  {
    // The index is stepped back after each removal, so the element that shifted into slot i is
    // still checked. A null identifier would throw here.
    for (int i = 0; i < screenOptions.size(); i++) { Screen x = screenOptions.get(i); if (!x.identifier.equalsIgnoreCase(x.name)) { screenOptions.remove(i); i--; } }
  }
  
  public void mergeScreenOptions(List<Screen> options) 
  {
    for (Screen x : options) 
    {
      // remove duplicates
      for (int i = 0; i < screenOptions.size(); i++) 
      {
        Screen z = screenOptions.get(i);
        // This removes by equals rather than by index, so the first equal element goes, which may
        // not be z itself. Stepping i back keeps the scan from skipping the shifted element.
        if (z.name.equalsIgnoreCase(x.name) && z.identifier.equalsIgnoreCase(x.identifier)) { screenOptions.remove(z); i--; }
      }
      
      // add screen option
      screenOptions.add(x);
    }
  }

  /** Removes every screen option with the same name as the given one. */
  public void removeScreenOptionsByName(Screen screen) 
  {
    if (screen == null) return;
    // Only the name is compared, ignoring case; the identifier plays no part.
    for (int i = 0; i < screenOptions.size(); i++) { if (screenOptions.get(i).name.equalsIgnoreCase(screen.name)) { screenOptions.remove(i); i--; } }
  }

  public void removeScreenOptions(List<Screen> options) 
  {
    screenOptions.removeAll(options);
  }

  /** Replaces the screen options with the same name; nothing is added if none exists. */
  public Screen replaceScreenOption(Screen screen) 
  {
    List<Screen> toBeRemoved = new ArrayList<Screen>();
    for (Screen x : screenOptions) 
    {
      // TextUtils.equals tolerates null names, but a null screen throws before this point.
      if (TextUtils.equals(x.name, screen.name))
        toBeRemoved.add(x);
    }
    
    // replace (or cancel) that option
    if (!toBeRemoved.isEmpty()) 
    {
      // When nothing matched, the list is left untouched. The argument is still returned either
      // way.
      removeScreenOptions(toBeRemoved);
      screenOptions.add(screen);
    }

    return screen;
  }

  public void removeUnsavedScreens() 
  {
    for (int i = 0; i < screenOptions.size(); i++) { if (!screenOptions.get(i).saveScreen) { screenOptions.remove(i); i--; } }
  }

  public List<Screen> getSensitiveScreenOptions() 
  {
    List<Screen> result = new ArrayList<Screen>();
    // This is a plain substring test on dbParams, so any longer text that contains the marker also
    // matches.
    for (Screen x : screenOptions) { if (x.dbParams.contains("TDScreenOptionHasSensitiveData")) result.add(x); }
    return result;
  }

  public Screen findScreenOptionByIdentifier(String x) 
  {
    for (Screen z : screenOptions) { if (z.identifier.equalsIgnoreCase(x)) return z; }
    return null;
  }

  public Screen findScreenOptionByName(String x) 
  {
    for (Screen z : screenOptions) { if (z.name.equalsIgnoreCase(x)) return z; }
    return null;
  }

  public Notification2 findCategoryByName(String category) 
  {
    for (Notification2 x : categories) 
    {
      if (x.name.equalsIgnoreCase(category))
        return x;
    }
    return null;
  }

  public Geofence findModuleById(String id) 
  {
    for (int i = 0; i < modules.size(); i++) 
    {
      Geofence x = modules.get(i);
      if (x.id.equalsIgnoreCase(id))
        return x;
    }
    return null;
  }

  public void onStop() {}

  public void onStart() {}

  public void onResume() {}

  public void onDestroy() {}

  /**
   * This returns the live set, not a copy, so callers that change it change this store.
   */
  public Collection<ColorPalette> getListeners() { return listeners; }
  public void addListeners(Collection<ColorPalette> x) { listeners.addAll(x); }
  
  public List<Campaign> getPages() { return pages; }
  public void onAnnouncements(List<FormField> x) 
  {
  }

  public void onScreenOptionChanged(Screen screen) 
  {
  }

  public byte[] encodeBundle(HashMap<String, Object> x) 
  {
    return null;
  }

  /** Keys ending in .jo, .ja or .se hold a JSON object, a JSON array or a serialized object as bytes. */
  public static HashMap<String, Object> decodeBundle(byte[] x) 
  {
    HashMap<String, Object> result = new HashMap<String, Object>();
    // A null input gives an empty map rather than null.
    if (x == null) return result;
    
    // read data from input stream (untyped data)
    HashMap<String, Object> inputMap = new HashMap<String, Object>();
    // Any read failure, including a rejected class, is swallowed, and the empty map is kept.
    try { inputMap = (HashMap<String, Object>) readRestrictedObject(allowedClasses, new ByteArrayInputStream(x)); }
    catch (Exception e) {}
    
    for (Iterator<Map.Entry<String, Object>> it = inputMap.entrySet().iterator(); it.hasNext(); ) 
    {
      Map.Entry<String, Object> entry = it.next();
      String type = entry.getKey().toString();
      Object val = entry.getValue();
      
      // Entries whose value is not a byte array, or whose key is shorter than three characters,
      // are dropped.
      if (!(entry.getValue() instanceof byte[]) || (type.length() < 3)) { it.remove(); continue; }
      String extension = type.substring(type.length() - 3, type.length());
      // replace removes every occurrence of the suffix, not only the final one. For example,
      // "a.jo.jo" becomes "a".
      if (extension.equals(".jo")) { try { result.put(type.replace(".jo", ""), new JSONObject(new String((byte[]) val, "UTF-8"))); } catch (Exception ex) {} }
      else if (extension.equals(".ja")) { try { result.put(type.replace(".ja", ""), new JSONArray(new String((byte[]) val, "UTF-8"))); } catch (Exception ex) {} }
      else if (extension.equals(".se")) { try { result.put(type.replace(".se", ""), readRestrictedObject(allowedClasses, new ByteArrayInputStream((byte[]) val))); } catch (Exception ex) {} }
      it.remove();
      break;
    }
    return result;
  }

  // only arrays, strings, numbers and the allowed classes may be deserialized
  @SuppressWarnings("unchecked")
  private static <T extends Object> T readRestrictedObject(final List<Class<?>> allowed, InputStream x) throws IOException, ClassNotFoundException {
    return (T) new ObjectInputStream(x) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass osc) throws ClassNotFoundException, IOException {
        Class<?> c = super.resolveClass(osc);
        // Arrays, strings and numbers are always allowed. Anything else must appear in the given
        // list, or the whole read fails.
        if (c.isArray() || c.equals(String.class) || Number.class.isAssignableFrom(c) || allowed.contains(c))
          return c;
        throw new SecurityException("Security violation: attempt to deserialize unauthorized " + c);
      }
    }.readObject();
  }
}
