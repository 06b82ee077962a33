package app.display

/**
 * This dp value in px, rounded; see [DensityUtils.intDpToPx].
 */
val Int.intDpToPx: Int
    get() = DensityUtils.intDpToPx(this)

/**
 * @return this dp value in px, rounded; see [DensityUtils.intDpToPx].
 */
fun Int.intDpToPx(): Int = DensityUtils.intDpToPx(this)

/**
 * This dp value in px; see [DensityUtils.dpToPx].
 */
val Float.dpToPx: Float
    get() = DensityUtils.dpToPx(this)

/**
 * This dp value in px, rounded; see [DensityUtils.dpToPxRounded].
 */
val Float.dpToPxRounded: Int
    get() = DensityUtils.dpToPxRounded(this)
