package com.gardafen.members.sdk.views;

/**
 * Told which photo slot of a photo taker the member tapped, so the next photo goes there.
 */
public interface PhotoTakerListener {
    /**
     * Called when a slot is tapped, before the photo arrives for that slot.
     */
    void setActivePhotoTakerItem(PhotoTakerItem item);
}
