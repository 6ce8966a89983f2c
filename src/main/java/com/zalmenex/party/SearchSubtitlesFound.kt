package com.zalmenex.party

private suspend fun PlayerActivity.searchSubtitlesFound(): List<PlayerActivity.RemoteSubtitle> =
    remoteSubtitles()
