/*
 * Converts between org.json trees and plain Java collections. unwrapJson, toMap and toList recurse
 * together, turning objects into HashMaps, arrays into ArrayLists and JSONObject.NULL into null.
 * wrapJson and toJson build JSON back from HashMaps and lists.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

   public static Object unwrapJson(Object json) throws JSONException {
      if (json == JSONObject.NULL) {
         return null;
      } else if (json instanceof JSONObject) {
         return toMap((JSONObject) json);
      } else if (json instanceof JSONArray) {
         return toList((JSONArray) json);
      }
      return json;
   }

   public static Object wrapJson(Object o) throws JSONException {
      // Only HashMap instances become objects, and other Map types pass through unchanged; that is
      // why toJson copies its input into a HashMap first.
      if (o instanceof HashMap) {
         final HashMap<String, ?> map = (HashMap) o;
         final JSONObject obj = new JSONObject();
         for (Object entry : map.keySet()) {
            Object value = map.get(entry);
            // List values inside a map are wrapped element by element, recursively. For example, a
            // map {a=[1, {b=2}]} becomes the object {"a":[1,{"b":2}]}.
            if (value instanceof List) {
               final JSONArray array = new JSONArray();
               List list = (List) value;
               for (Object listValue : list) {
                  array.put(wrapJson(listValue));
               }
               value = array;
            } else {
               value = wrapJson(value);
            }
            obj.put(entry.toString(), value);
         }
         return obj;
      } else if (o instanceof Iterable) {
         final Iterable<?> list = (Iterable) o;
         final JSONArray array = new JSONArray();
         for (Object a : list) {
            array.put(a);
         }
         return array;
      }
      return o;
   }

   /**
    * The JSON object of a map, as wrapJson builds it: nested maps and lists become objects and
    * arrays.
    */
   public static JSONObject toJson(Map<String, ?> map) throws JSONException {
      return (JSONObject) wrapJson(new HashMap<String, Object>(map));
   }

   public static ArrayList toList(JSONArray array) throws JSONException {
      ArrayList<Object> newList = new ArrayList<Object>();
      for (int i = 0; i < array.length(); i++) {
         newList.add(unwrapJson(array.get(i)));
      }
      return newList;
   }

   public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
      final HashMap<String, Object> map = new HashMap<String, Object>();
      final Iterator keysItr = json.keys();
      while (keysItr.hasNext()) {
         final String key = (String) keysItr.next();
         final Object value = json.get(key);
         map.put(key, unwrapJson(value));
      }
      return map;
   }
}
