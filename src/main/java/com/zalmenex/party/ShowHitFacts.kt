/*
 * Fetches a hit's title details off the main thread, writes the facts and overview text, then
 * appends a scrape-and-back button row to results.
 */
package com.zalmenex.party

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the title details, fills in the facts line and overview, then adds the actions.
suspend fun TvActivity.showHitFacts(status: TextView, facts: TextView, results: LinearLayout, hit: TmdbHit) {
    // On failure the message goes to status and nothing else changes.
    val title = try {
        withContext(Dispatchers.IO) { fetchTitle(hit) }
    } catch (e: Exception) { status.text = e.message; return }
    // A zero year or rating and empty genres are left out, so a 2010 movie with no genres rated
    // 8.0 reads "Movie · 2010 · ★ 8.0".
    facts.text = listOfNotNull(
        if (title.mediaType == "tv") "Series" else "Movie",
        title.year.takeIf { it > 0 }?.toString(),
        title.genres.takeIf { it.isNotEmpty() }?.joinToString(" · "),
        title.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
    ).joinToString(" · ")
    status.text = title.overview

    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false; gravity = Gravity.CENTER_VERTICAL
        addView(button("Start scrape") { scrape(title, results) })
        addView(button("Back", false) { goBack() })
    }
    results.addView(actions)
}
