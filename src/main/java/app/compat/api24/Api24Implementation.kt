package app.compat.api24

import app.compat.api.CompatImplementation

/**
 * The [CompatImplementation] used on API 24 and higher.
 */
open class Api24Implementation : CompatImplementation()
