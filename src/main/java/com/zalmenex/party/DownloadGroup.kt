/*
 * Pairs a display title with the download jobs listed under it.
 */
package com.zalmenex.party

data class DownloadGroup(
    val title: String,
    val jobs: List<DownloadJob>
)
