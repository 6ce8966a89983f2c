package com.zalmenex.party

// A single TMDB result.
data class TmdbHit(
    val mediaType: String,
    val tmdbId: Int,
    val title: String,
    val year: Int,
    val overview: String,
    val poster: String,
    val rating: Double,
    val backdrop: String = ""
)
