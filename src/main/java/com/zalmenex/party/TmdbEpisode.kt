package com.zalmenex.party

/** One episode as TMDB describes it. */
data class TmdbEpisode(val episode: Int, val name: String, val overview: String)
