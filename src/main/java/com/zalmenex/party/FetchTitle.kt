/*
 * Loads title details from Tmdb using the hit's mediaType and tmdbId.
 */
package com.zalmenex.party

fun TvActivity.fetchTitle(hit: TmdbHit) = Tmdb.title(this, hit.mediaType, hit.tmdbId)
