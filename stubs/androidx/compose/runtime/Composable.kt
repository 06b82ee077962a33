// Stands in for Jetpack Compose's @Composable (androidx.compose.runtime), which can't load in this build.
package androidx.compose.runtime

/**
 * Marks a function, or a function type, that emits UI when it runs. There is no Compose compiler
 * plugin here: composable functions are plain functions that add their views as they run.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
annotation class Composable
