/*
 * Holds one history entry; positions and durations are milliseconds, zero when unknown.
 */
package com.zalmenex.party

data class PlayedTitle(
    val id: String,
    val title: String,
    val poster: String,
    val playedAt: Long,
    val positionMs: Long = 0,
    val durationMs: Long = 0
)
