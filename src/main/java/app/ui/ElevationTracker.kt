package app.ui

import android.util.SparseArray
import androidx.core.util.valueIterator

/**
 * Keeps track of the elevations of all shown views and moves the view by the highest of them.
 */
class ElevationTracker(
  private val elevationCallback: ElevationCallback
) : ViewEventListener {

  private val elevations = SparseArray<Float>()

  /**
   * Any call records or replaces this id's elevation, then moves the view by the highest elevation
   * still recorded.
   */
  override fun onShowView(id: Int, elevation: Float, duration: Long?) {
    elevations.put(id, elevation)
    // With no entries the maximum falls back to 0f, which moves the view back to rest.
    val maxElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0f
    elevationCallback.moveView(-maxElevation, duration)
  }

  /**
   * Dismissal passes no duration, so the callback's default of null applies.
   */
  override fun onDismissView(id: Int, duration: Long?) {
    elevations.remove(id)
    val maxElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0f
    elevationCallback.moveView(-maxElevation)
  }

  /**
   * Notify when the elevation view must be refreshed.
   */
  interface ElevationCallback {
    fun moveView(moveTo: Float, duration: Long? = null)
  }
}
