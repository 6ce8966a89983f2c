/*
 * Holds one torrent copy of a single season episode, with hevc defaulting to false when omitted.
 */
package com.zalmenex.party

data class TorrentCopyEpisode(
    val season: Int,
    val episode: Int,
    val quality: String,
    val hash: String,
    val size: String,
    val seeds: Int,
    val hevc: Boolean = false,
)
