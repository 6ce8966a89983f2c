/*
 * Holds one download's state, which the service replaces with copies carrying new progress, speed,
 * status or error.
 */
package com.zalmenex.party

data class DownloadJob(
    val movieId: String,
    val title: String,
    val hash: String,
    val magnet: String,
    val progress: Float,
    val speedBps: Long,
    val status: String,
    val error: String?,
    val quality: String = "",
    val groupId: String = "",
    val groupTitle: String = ""
)
