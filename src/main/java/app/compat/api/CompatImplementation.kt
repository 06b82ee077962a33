package app.compat.api

/**
 * The implementation of platform-dependent operations that a compat factory hands out; subclasses
 * for newer API levels replace the ones that the platform offers there.
 */
open class CompatImplementation
