package com.zalmenex.party

// Full details of a TMDB title, including its seasons and genres.
data class TmdbTitle(
    val mediaType: String,
    val tmdbId: Int,
    val imdbId: String,
    val title: String,
    val year: Int,
    val overview: String,
    val poster: String,
    val rating: Double,
    val seasons: List<TmdbSeason>,
    val genres: List<String> = emptyList()
)
