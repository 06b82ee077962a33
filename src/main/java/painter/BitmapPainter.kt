package painter

import ao.a_2
import f1.l_2
import g1.b0_2
import g1.d0_2
import g1.h0_2
import i1.e_2
import app.density.k_2
import app.density.m_2
import app.density.n_2

/**
 * Painter implementation that renders an [h0_2].
 *
 * @param srcOffset The top left offset of the [image] to be rendered, defaults to zero.
 * @param srcSize The size of the image to be rendered, defaults to the size of [image].
 */
class BitmapPainter(
    private val image: h0_2,
    private val srcOffset: Long = k_2.b.a(),
    private val srcSize: Long = n_2.a(image.width, image.height)
) : Painter() {
    /**
     * Kept here because onApplyAlpha returns true, so this painter applies alpha itself and never
     * draws through a layer.
     */
    private var alpha: Float = 1.0f
    private var colorFilter: b0_2? = null
    var filterQuality: Int = d0_2.a.a()
        private set

    private val checkedSize: Long

    init {
        checkedSize =
            requireValidSize(srcOffset, srcSize)
    }

    /**
     * Offsets and sizes must be non-negative and the size no larger than the image; otherwise an
     * IllegalArgumentException is thrown during construction.
     */
    private fun requireValidSize(srcOffset: Long, srcSize: Long): Long {
        require(
                k_2.f(srcOffset) >= 0 &&
                k_2.g(srcOffset) >= 0 &&
                    m_2.g(srcSize) >= 0 &&
                    m_2.f(srcSize) >= 0 &&
                    m_2.g(srcSize) <= image.width &&
                    m_2.f(srcSize) <= image.height
        )
        { "Failed requirement." }
        return srcSize
    }

    override val intrinsicSize: Long
        get() = n_2.b(checkedSize)

    override fun onDraw(scope: e_2) {
        // Need to convert the float draw size to an int size.
        val w = a_2.c(l_2.i(scope.k()))
        val h = a_2.c(l_2.g(scope.k()))
        scope.o0(
            image,
            srcOffset,
            srcSize,
            dstSize = n_2.a(w, h),
            alpha = alpha,
            colorFilter = colorFilter,
            filterQuality = filterQuality
        )
    }

    override fun onApplyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun onApplyColorFilter(colorFilter: b0_2?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    /**
     * Equality and hashCode use the image, offset, size and filter quality, but not the current
     * alpha or color filter.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BitmapPainter) return false

        if (image != other.image) return false
        if (!k_2.e(srcOffset, other.srcOffset)) return false
        if (!m_2.e(srcSize, other.srcSize)) return false
        if (!d0_2.d(filterQuality, other.filterQuality)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = image.hashCode()
        result = 31 * result + k_2.h(srcOffset)
        result = 31 * result + m_2.h(srcSize)
        result = 31 * result + d0_2.e(filterQuality)
        return result
    }

    override fun toString(): String {
        return "BitmapPainter(image=$image, srcOffset=${k_2.i(srcOffset)}, " +
                "srcSize=${m_2.i(srcSize)}, filterQuality=${d0_2.f(filterQuality)})"
    }
}
