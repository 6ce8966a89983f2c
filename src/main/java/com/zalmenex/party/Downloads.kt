/*
 * Keeps download jobs in memory keyed by movie id, writes them to a JSON file in app storage, and
 * sends a fresh copy of the whole map to every listener after each change. attach must run first
 * because it stores the context and loads the saved list. Until then, changes are kept in memory
 * only.
 */
package com.zalmenex.party

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Downloads {
    /**
     * Linked map keeps first-insertion order, and replacing a job under an existing movie id keeps
     * its original position.
     */
    private val jobs = linkedMapOf<String, DownloadJob>()
    private val listeners = mutableSetOf<(Map<String, DownloadJob>) -> Unit>()
    private var appContext: Context? = null

    /**
     * Listeners get this copy, so later changes to the registry don't alter a map they already
     * hold.
     */
    fun snapshot(): Map<String, DownloadJob> = jobs.toMap()

    /**
     * Calls the new listener at once with the current state, then returns a function that
     * unregisters it.
     */
    fun listen(listener: (Map<String, DownloadJob>) -> Unit): () -> Unit {
        listeners.add(listener)
        listener(snapshot())
        return { listeners.remove(listener) }
    }

    fun upsert(job: DownloadJob) {
        jobs[job.movieId] = job
        persistSoon()
        listeners.forEach { it(snapshot()) }
    }

    fun remove(movieId: String) {
        jobs.remove(movieId)
        persistSoon()
        listeners.forEach { it(snapshot()) }
    }

    fun active(): List<DownloadJob> =
        jobs.values.filter { it.status == "downloading" || it.status == "queued" }

    /**
     * Each job with a blank groupId forms its own group under a key built from its movie id.
     * Inside a group, jobs sort by episode number and then by title. Groups then sort by title,
     * and the stable sort keeps first-seen order for equal titles.
     */
    fun grouped(): List<DownloadGroup> {
        val seen = mutableListOf<String>()
        val map = linkedMapOf<String, MutableList<DownloadJob>>()
        jobs.values.forEach { job ->
            val key = job.groupId.ifBlank { "job:${job.movieId}" }
            if (!map.containsKey(key)) seen.add(key)
            map.getOrPut(key) { mutableListOf() }.add(job)
        }
        return seen.map { key ->
            val list = map.getValue(key).sortedWith(compareBy({ episodeOrder(it.title) }, { it.title }))
            val title = list.first().groupTitle.ifBlank { list.first().title }
            DownloadGroup(title, list)
        }.sortedBy { it.title }
    }

    private fun episodeOrder(title: String): Int {
        // Takes the first uppercase E followed by one to three digits, so "Show S01E12" gives 12.
        // Titles with no match get 0 and sort ahead of numbered ones.
        Regex("E(\\d{1,3})").find(title)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        return 0
    }

    fun attach(context: Context) {
        // Only the first call loads from disk, so a later attach can't reload the file over jobs
        // changed since.
        if (appContext == null) {
            appContext = context.applicationContext
            restore(context.applicationContext)
        }
    }

    private fun file(context: Context) = File(context.filesDir, "downloads.json")

    private fun persistSoon() {
        // Without a context from attach, nothing is written.
        val ctx = appContext ?: return
        val json = JSONArray()
        jobs.values.forEach { job ->
            json.put(
                JSONObject()
                    .put("movieId", job.movieId)
                    .put("title", job.title)
                    .put("hash", job.hash)
                    .put("magnet", job.magnet)
                    .put("progress", job.progress.toDouble())
                    .put("speedBps", job.speedBps)
                    .put("status", job.status)
                    .put("error", job.error)
                    .put("quality", job.quality)
                    .put("groupId", job.groupId)
                    .put("groupTitle", job.groupTitle),
            )
        }
        // A null error leaves the key out, and restore reads that back as null. The list is
        // written beside the file and renamed over it, so a kill mid-write leaves the old list whole.
        val part = File(ctx.filesDir, "downloads.json.part")
        part.writeText(json.toString())
        part.renameTo(file(ctx))
    }

    /**
     * Entries with a blank movieId are skipped, and a missing status becomes downloading. Loaded
     * jobs replace in-memory ones with the same id, and listeners are not notified here.
     */
    fun restore(context: Context) {
        val f = file(context)
        if (!f.exists()) return
        val json = JSONArray(f.readText())
        for (i in 0 until json.length()) {
            val o = json.getJSONObject(i)
            val movieId = o.optString("movieId")
            if (movieId.isBlank()) continue
            jobs[movieId] =
                DownloadJob(
                    movieId = movieId,
                    title = o.optString("title"),
                    hash = o.optString("hash"),
                    magnet = o.optString("magnet"),
                    progress = o.optDouble("progress").toFloat(),
                    speedBps = o.optLong("speedBps"),
                    status = o.optString("status", "downloading"),
                    error = o.optString("error").ifBlank { null },
                    quality = o.optString("quality"),
                    groupId = o.optString("groupId"),
                    groupTitle = o.optString("groupTitle"),
                )
        }
    }
}
