/*
 * Reads a picked subtitle through the content resolver, unpacks it and saves it beside the video.
 */
package com.zalmenex.party

import android.net.Uri
import java.io.File

internal suspend fun PlayerActivity.importSubtitleSaved(uri: Uri, video: File): File {
    // Falls back to subtitle.srt when the provider gives no display name.
    val name = displayName(uri) ?: "subtitle.srt"
    val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("That subtitle could not be read.")
    return writeSubtitle(video, name, unpackSubtitle(raw))
}
