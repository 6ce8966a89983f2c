/*
 * Orders episodes ascending by their episode value, with any null sorting first.
 */
package com.zalmenex.party

internal class EpisodeNumberComparator : Comparator<TmdbEpisode> {
    override fun compare(a: TmdbEpisode, b: TmdbEpisode) = compareValues(a.episode, b.episode)
}
