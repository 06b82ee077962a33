/*
 * Breaks long log text into pieces of at most 4,000 characters: split gets the piece count by
 * ceiling division, then maps each index to a substring, cutting the final piece at the string's
 * end.
 */
package app.logging2

import app.logging.LogcatSplitter
import kotlin.math.ceil

/**
 * Splits messages longer than [CHUNK_SIZE] characters into chunks of
 * [CHUNK_SIZE] characters, returning each chunk as a separate string.
 */
class MessageSplitter : LogcatSplitter {
    companion object {
        /** Maximum number of characters per chunk. */
        private const val CHUNK_SIZE = 4_000
    }

    override fun exceedsLimit(message: String): Boolean {
        return message.length > CHUNK_SIZE
    }

    override fun split(message: String): List<String> {
        // Does not consult exceedsLimit, so a short message yields a single piece and an empty
        // message yields an empty list.
        return (0 until message.chunkCount()).map { index ->
            message.splitChunk(index)
        }
    }

    private fun String.chunkCount(): Int {
        return ceil(this.length.toDouble() / CHUNK_SIZE).toInt()
    }

    private fun String.splitChunk(index: Int): String {
        val start = chunkStart(index)
        // A 9,000-character message gives 3 pieces: 0 to 4000, 4000 to 8000, then 8000 to the end,
        // because chunkEnd 12000 exceeds the length; an exact multiple such as 8,000 ends its last
        // piece at chunkEnd itself.
        return if (isLastChunk(index)) {
            this.substring(start)
        } else {
            this.substring(start, chunkEnd(index))
        }
    }

    private fun String.isLastChunk(index: Int): Boolean {
        return chunkEnd(index) > this.length
    }

    private fun String.chunkStart(index: Int): Int {
        return index * CHUNK_SIZE
    }

    private fun String.chunkEnd(index: Int): Int {
        return (index + 1) * CHUNK_SIZE
    }
}
