package imageloader

/**
 * Told when an image view has nothing to show (no address, or the load failed), so its owner can
 * show something else in its place.
 */
fun interface ClickCallback {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onClick()
}
