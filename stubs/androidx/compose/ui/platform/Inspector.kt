// Stands in for Jetpack Compose's InspectorInfo and InspectorValueInfo (androidx.compose.ui.platform), which can't load in this build.
package androidx.compose.ui.platform

/**
 * What a layout inspector is told of a modifier. There is no inspector here, so it holds nothing.
 */
class InspectorInfo

/**
 * A modifier that describes itself to a layout inspector through [info]. With no inspector here,
 * the description is kept and never asked for.
 */
open class InspectorValueInfo(private val info: InspectorInfo.() -> Unit)
