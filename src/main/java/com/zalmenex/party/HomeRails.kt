/*
 * Bundles four separate lists of TmdbHit results into one value.
 */
package com.zalmenex.party

data class HomeRails(
    val trendingMovies: List<TmdbHit>,
    val trendingShows: List<TmdbHit>,
    val topRated: List<TmdbHit>,
    val whatsNew: List<TmdbHit>,
)
