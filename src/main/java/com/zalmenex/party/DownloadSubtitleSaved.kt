/*
 * Fetches a remote subtitle, unpacks it and saves it beside the video under a language-tagged
 * name.
 */
package com.zalmenex.party

import java.io.File

internal suspend fun PlayerActivity.downloadSubtitleSaved(
    hit: PlayerActivity.RemoteSubtitle,
    video: File
): File {
    val bytes = httpBytes(hit.url)
    return writeSubtitle(video, "rivu.${languageCode(hit.language)}.srt", unpackSubtitle(bytes))
}
