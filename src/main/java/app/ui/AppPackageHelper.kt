/*
 * Returns the package name of the given Context.
 */
package app.ui

import android.content.Context

object AppPackageHelper {

    fun getPackageName(context: Context): String {
        return context.packageName
    }
}
