package com.zalmenex.party

/** What one show lookup returns: full episodes, and season packs. */
data class ShowScrape(
    val episodes: List<TorrentCopyEpisode>,
    val packs: List<TorrentCopyEpisode>
)
