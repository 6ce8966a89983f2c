package com.zalmenex.party

// One torrent copy: quality, hash, size and seeds.
data class TorrentCopy(val quality: String, val hash: String, val size: String, val seeds: Int)
