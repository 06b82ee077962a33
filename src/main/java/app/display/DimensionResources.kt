/*
 * Reads a dimension resource as a truncated integer pixel offset.
 */
package app.display

import android.content.Context

object DimensionResources {

    @JvmStatic
    fun getPixelOffset(context: Context, dimensRes: Int): Int =
        context.resources.getDimensionPixelOffset(dimensRes)

}
