/*
 * Builds the continue-watching row from finished downloads and play history, grouping series
 * episodes by the numeric id in their movie id. entries walks play history and, for each series,
 * asks nextEpisode, which picks from the sorted list that episodes returns. Series posters live in
 * private shared preferences under "series-<id>" keys. pickEpisode shows those same sorted
 * episodes in a dialog, led by a suggested-episode row.
 */
package com.zalmenex.party

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.io.File

object ContinueWatching {

    /**
     * Matches a leading "series-<digits>-", so "series-42-x" keys to "series-42"; ids without it
     * get an empty key, which entries treats as a standalone title.
     */
    private val seriesId = Regex("^series-(\\d+)-")
    private val episodeCode = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE)

    fun seriesKey(movieId: String): String =
        seriesId.find(movieId)?.groupValues?.get(1)?.let { "series-$it" } ?: ""

    /**
     * Searches the movie id first, then the title, and zero-pads both numbers, so "s1e3" becomes
     * "S01E03"; no match gives an empty string.
     */
    fun code(job: DownloadJob): String =
        episodeCode.find("${job.movieId} ${job.title}")?.let {
            "S%02dE%02d".format(it.groupValues[1].toInt(), it.groupValues[2].toInt())
        } ?: ""

    /**
     * Sort weight is season times 1000 plus episode, so S02E05 gives 2005; episodes without a code
     * get 0 and sort first.
     */
    private fun order(job: DownloadJob): Int =
        episodeCode.find("${job.movieId} ${job.title}")?.let {
            it.groupValues[1].toInt() * 1000 + it.groupValues[2].toInt()
        } ?: 0

    /**
     * Drops a trailing "· Season N" from the group title; if nothing is left, it falls back to the
     * title cut at its SxxEyy code, then to the whole title.
     */
    fun seriesName(job: DownloadJob): String =
        job.groupTitle.replace(Regex("\\s*·\\s*Season\\s+\\d+$", RegexOption.IGNORE_CASE), "")
            .ifBlank { job.title.replace(Regex("\\s*S\\d+E\\d+.*$", RegexOption.IGNORE_CASE), "") }
            .ifBlank { job.title }

    fun rememberPoster(context: Context, tmdbId: Int, poster: String) {
        if (poster.isBlank()) return
        context.getSharedPreferences("rivu-series-posters", Context.MODE_PRIVATE)
            .edit().putString("series-$tmdbId", poster).apply()
    }

    fun posterFor(context: Context, key: String): String =
        context.getSharedPreferences("rivu-series-posters", Context.MODE_PRIVATE).getString(key, null).orEmpty()

    /**
     * Needs a known duration; a position of zero or one within the final two minutes counts as
     * watched.
     */
    fun watched(item: PlayedTitle?): Boolean =
        item != null && item.durationMs > 0 && (item.positionMs == 0L || item.positionMs >= item.durationMs - 120_000)

    fun resumable(item: PlayedTitle?): Boolean =
        item != null && item.positionMs > 5_000 && !watched(item)

    fun timeLeft(item: PlayedTitle): String {
        // Whole minutes left, rounded down and never negative: a 3,600,000 ms title at 600,000 ms
        // gives "50m left", and 125 minutes left gives "2h 5m left".
        val totalMinutes = ((item.durationMs - item.positionMs).coerceAtLeast(0L) / 60_000).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) "${hours}h ${minutes}m left" else "${minutes}m left"
    }

    /**
     * Keeps only finished downloads of this series that still have a video file, in season/episode
     * order; nextEpisode and pickEpisode index into this order.
     */
    fun episodes(context: Context, key: String): List<Pair<DownloadJob, File>> {
        return Downloads.snapshot().values
            .filter { it.status == "done" && seriesKey(it.movieId) == key }
            .sortedBy(::order)
            .mapNotNull { job -> LibraryFiles.video(context, job.movieId)?.let { file -> job to file } }
    }

    fun nextEpisode(context: Context, key: String): Pair<DownloadJob, File>? {
        val episodes = episodes(context, key)
        if (episodes.isEmpty()) return null
        val history = PlayHistory.recent(context).associateBy { it.id }
        // The episode played most recently, by playedAt, is the one the viewer is on.
        val current = episodes
            .filter { (job) -> history.containsKey(job.movieId) }
            .maxByOrNull { (job) -> history.getValue(job.movieId).playedAt }
        if (current != null) {
            val item = history[current.first.movieId]
            if (!watched(item)) return current
            // A finished current episode moves on to the next one in sorted order; after the last
            // episode it falls through.
            episodes.getOrNull(episodes.indexOf(current) + 1)?.let { return it }
        }
        // Otherwise returns the first unwatched episode, or the first episode when every one is
        // watched.
        return episodes.firstOrNull { (job) -> !watched(history[job.movieId]) }
            ?: episodes.first()
    }

    fun entries(context: Context): List<Entry> {
        val jobs = Downloads.snapshot()
        val history = PlayHistory.recent(context)
        val seen = mutableSetOf<String>()
        val result = mutableListOf<Entry>()
        // Entry order follows history order; items without a download job are skipped.
        history.forEach { item ->
            val job = jobs.values.firstOrNull { it.movieId == item.id } ?: return@forEach
            val key = seriesKey(item.id)
            if (key.isBlank()) {
                if (!watched(item)) {
                    val file = LibraryFiles.video(context, item.id) ?: return@forEach
                    result += Entry(
                        item.id, item.title, item.poster, job, file, false,
                        if (resumable(item)) timeLeft(item) else "Ready to watch",
                    )
                }
                return@forEach
            }
            // Only the first history item of each series adds an entry, and its episode comes from
            // nextEpisode rather than from that item.
            if (!seen.add(key)) return@forEach
            val (next, file) = nextEpisode(context, key) ?: return@forEach
            // Null when the suggested episode was never played, which shows "Up next".
            val current = history.firstOrNull { it.id == next.movieId }
            result += Entry(
                key = key,
                title = seriesName(next),
                poster = posterFor(context, key).ifBlank { item.poster },
                next = next,
                file = file,
                series = true,
                detail = "${code(next)} · ${if (resumable(current)) timeLeft(current!!) else "Up next"}",
            )
        }
        return result
    }

    fun pickEpisode(
        activity: Activity,
        key: String,
        title: String,
        play: (DownloadJob, File) -> Unit,
    ) {
        val episodes = episodes(activity, key)
        if (episodes.isEmpty()) return
        val history = PlayHistory.recent(activity).associateBy { it.id }
        val next = nextEpisode(activity, key) ?: episodes.first()
        // The first label describes the suggested episode, saying Resume when it can be resumed.
        val labels = mutableListOf<CharSequence>(
            (if (resumable(history[next.first.movieId])) "▶  Resume " else "▶  Play ") + code(next.first),
        )
        labels += episodes.map { (job) ->
            val item = history[job.movieId]
            val suffix = when {
                watched(item) -> "  ✓"
                resumable(item) -> "  · ${timeLeft(item!!)}"
                else -> ""
            }
            "${code(job)}  ${job.title.replace(episodeCode, "").trim()}$suffix"
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(labels.toTypedArray()) { _, which ->
                // The first item plays the suggested episode; the rest map onto the episode list.
                val chosen = if (which == 0) next else episodes[which - 1]
                play(chosen.first, chosen.second)
            }
            .setNegativeButton("Close", null)
            .show()
    }

    data class Entry(
        val key: String,
        val title: String,
        val poster: String,
        val next: DownloadJob,
        val file: File,
        val series: Boolean,
        val detail: String,
    )
}
