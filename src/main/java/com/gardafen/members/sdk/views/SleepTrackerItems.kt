package com.gardafen.members.sdk.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import app.res.DrawableIds

/**
 * Represents a composable function to render a list of sleep tracker items along with a background
 * image and flexible spacing between each item.
 *
 * @param items A list of drawable resource IDs for each sleep tracker item.
 */
@Composable
fun SleepTrackerItems(items: List<Int>) {
    // The item row is centered over the background image, which stretches to the full width.
    Box(contentAlignment = Alignment.Center) {
        // Background image for the horizontal progress tracker.
        Image(
            painter = painterResource(DrawableIds.trackerBackground),
            contentDescription = "",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        Row {
            // No spacer follows the last item. The weighted spacers between items therefore share
            // the leftover width equally, which pins the first and last items to the row's edges.
            items.forEachIndexed { index, drawableId ->
                TrackerItem(drawableId, index != items.lastIndex)
            }
        }
    }
}

/**
 * Represents a row composable that displays an image and optionally a weighted spacer after it.
 *
 * @param drawableId The resource ID of the drawable to be displayed.
 * @param showDivider A boolean value indicating whether a weighted spacer should follow the image.
 */
@Composable
fun RowScope.TrackerItem(drawableId: Int, showDivider: Boolean) {
    Image(
        painter = painterResource(drawableId),
        contentDescription = ""
    )

    if (showDivider) {
        // Each spacer gets an equal weight, so the gaps between items come out identical whatever
        // the item count.
        Spacer(Modifier.weight(1.0f))
    }
}
