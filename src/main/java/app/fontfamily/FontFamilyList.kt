/*
 * Makes a list of FontFace usable both as a FontFamilyBase and as a read-only List, forwarding
 * each List member to fonts.
 */
package app.fontfamily

class FontFamilyList(
    val fonts: List<FontFace>
) : FontFamilyBase(), List<FontFace> {
    override val size: Int
        get() = fonts.size

    /**
     * Returns whatever fonts.subList gives, a plain List rather than a FontFamilyList.
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<FontFace> =
        fonts.subList(fromIndex, toIndex)

    override fun toString(): String =
        "FontListFontFamily(fonts=$fonts)"

    /**
     * Equal only to another FontFamilyList with equal fonts, never to a plain List of the same
     * faces; hashCode stays consistent by hashing fonts alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FontFamilyList) return false

        if (fonts != other.fonts) return false

        return true
    }

    override fun containsAll(elements: Collection<FontFace>): Boolean =
        fonts.containsAll(elements)

    override fun hashCode(): Int =
        fonts.hashCode()

    override fun contains(element: FontFace): Boolean =
        fonts.contains(element)

    override fun indexOf(element: FontFace): Int =
        fonts.indexOf(element)

    override fun isEmpty(): Boolean =
        fonts.isEmpty()

    override fun iterator(): Iterator<FontFace> =
        fonts.iterator()

    override fun get(index: Int): FontFace =
        fonts[index]

    override fun lastIndexOf(element: FontFace): Int =
        fonts.lastIndexOf(element)

    override fun listIterator(): ListIterator<FontFace> =
        fonts.listIterator()

    override fun listIterator(index: Int): ListIterator<FontFace> =
        fonts.listIterator(index)
}
