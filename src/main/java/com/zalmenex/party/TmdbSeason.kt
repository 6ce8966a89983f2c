/*
 * Pairs one season number with its list of episodes, the element type of TmdbTitle.seasons.
 */
package com.zalmenex.party

data class TmdbSeason(val season: Int, val episodes: List<TmdbEpisode>)
