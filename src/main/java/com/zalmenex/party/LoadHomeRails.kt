/*
 * Fetches Tmdb.homeRails, turning any thrown exception into null for callers to handle.
 */
package com.zalmenex.party

internal suspend fun loadHomeRails(activity: TvActivity) = runCatching { Tmdb.homeRails(activity) }.getOrNull()
