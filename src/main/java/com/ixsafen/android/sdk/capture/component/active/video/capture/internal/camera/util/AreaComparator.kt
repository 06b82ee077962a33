/*
 * Lets collections of Size values be sorted or searched by pixel count.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util

import android.util.Size

import java.util.Comparator

// Orders sizes by ascending area (width * height).
class AreaComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Casts to Size, so other element types throw ClassCastException.
        val lhsArea = (o1 as Size).height * o1.width
        val rhsArea = (o2 as Size).height * o2.width
        return lhsArea.compareTo(rhsArea)
    }
}
