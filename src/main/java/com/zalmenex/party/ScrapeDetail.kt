/*
 * Fills a detail body with download choices, with scrapes on the IO dispatcher and views added
 * back in the calling context.
 */
package com.zalmenex.party

import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TvActivity.scrapeDetail(detail: TmdbTitle, body: LinearLayout) {
    try {
        // TV titles scrape by IMDb id, with seasons listed in ascending order.
        if (detail.mediaType == "tv") {
            val show = withContext(Dispatchers.IO) { Tmdb.scrapeShow(detail.imdbId) }
            showSeriesList(detail, show, detail.seasons.sortedBy { it.season }, body)
        } else {
            val copies = withContext(Dispatchers.IO) { Tmdb.scrapeMovie(detail.title, detail.year) }
            // One button per scraped copy: a click starts that hash download, then opens
            // downloads.
            copies.forEach { copy -> body.addView(button(copy.quality, click = {
                DownloadService.startHash(this@scrapeDetail, detail.title, copy.hash, copy.quality)
                open("downloads")
            })) }
        }
    } catch (error: Exception) {
        // Any failure above lands here, with fixed text when the message is null.
        body.addView(muted(error.message ?: "Scrape failed"))
    }
}
