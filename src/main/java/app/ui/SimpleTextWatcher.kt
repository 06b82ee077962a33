/*
 * Gives no-op defaults for two of the three TextWatcher callbacks, so implementers only have to
 * write afterTextChanged.
 */
package app.ui

import android.text.TextWatcher

public interface SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        // noop
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        // noop
    }
}
