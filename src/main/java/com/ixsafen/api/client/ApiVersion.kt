package com.ixsafen.api.client

/**
 * The version of the capture API that a call of a Retrofit interface is under: IxsafenFetcher
 * puts it before the call's path (v3 makes biometrics/media v3/biometrics/media).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiVersion(val version: String)
