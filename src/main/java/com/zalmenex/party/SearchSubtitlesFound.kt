/*
 * Returns the result of remoteSubtitles unchanged, as a suspending PlayerActivity extension.
 */
package com.zalmenex.party

internal suspend fun PlayerActivity.searchSubtitlesFound(): List<PlayerActivity.RemoteSubtitle> =
    remoteSubtitles()
