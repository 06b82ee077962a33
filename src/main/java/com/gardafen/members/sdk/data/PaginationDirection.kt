package com.gardafen.members.sdk.data

/**
 * The way a paged list moves: to the next page or back to the previous one.
 */
enum class PaginationDirection {
    /**
     * FORWARD moves to the next page; BACKWARD moves to the previous one.
     */
    FORWARD,
    BACKWARD
}
