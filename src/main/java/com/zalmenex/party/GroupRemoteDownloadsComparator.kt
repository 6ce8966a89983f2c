package com.zalmenex.party

import java.util.Comparator

// Orders remote subtitles with the most downloaded first.
internal class GroupRemoteDownloadsComparator : Comparator<PlayerActivity.RemoteSubtitle> {
    override fun compare(a: PlayerActivity.RemoteSubtitle, b: PlayerActivity.RemoteSubtitle): Int =
        compareValues(b.downloads, a.downloads)
}
