/*
 * Fetches a sharp backdrop URL string for the feature's title and year, and falls back to an empty
 * string on any failure.
 */
package com.zalmenex.party

internal class PaintHeroSharp(private val activity: TvActivity, private val feature: TvActivity.Feature) {
    suspend operator fun invoke(): String = runCatching { Tmdb.sharpBackdrop(activity, feature.title, feature.year) }.getOrDefault("")
}
