/*
 * Callback taking a screen and an untyped HashMap of result arguments.
 */
package app.ui;

import java.util.HashMap;

import app.base.BaseScreen;

public interface ResultListener {
   void onResult(BaseScreen activity, HashMap args);
}
