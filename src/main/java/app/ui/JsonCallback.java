/*
 * Single-method callback that receives a JSONObject result.
 */
package app.ui;

import org.json.JSONObject;

public interface JsonCallback {
   void handle(JSONObject result);
}
