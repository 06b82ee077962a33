package com.ixsafen.android.sdk.capture.common.di.qualifier

/**
 * Marks a [android.content.Context] parameter or field that must hold the application's context,
 * not an activity's, so it may outlive any screen.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class ApplicationContext
