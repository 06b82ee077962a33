/*
 * Gives the device's primary locale from the application context configuration. It is read again
 * on each access, so configuration changes show up, and an empty locale list falls back to
 * English.
 */
package injection

import android.content.Context
import androidx.core.os.ConfigurationCompat
import com.ixsafen.android.sdk.capture.common.di.qualifier.ApplicationContext
import java.util.Locale

class LocaleProvider(@ApplicationContext private val context: Context) {

    val locale: Locale
        get() {
            val local = ConfigurationCompat.getLocales(context.getResources().getConfiguration())
            return if (local.size() > 0) {
                local.get(0)
            } else {
                Locale.ENGLISH
            }
        }
}
