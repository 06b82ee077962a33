/*
 * Receives an activity result: request code, result code and returned intent.
 */
package app.ui;

import android.content.Intent;

public interface ActivityResultListener {
   public void onActivityResult(int requestCode, int resultCode, Intent data);
}
