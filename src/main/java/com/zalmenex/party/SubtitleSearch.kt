/*
 * Looks up subtitles on a public REST endpoint, then ranks and labels the results. It can also
 * download a chosen hit or import a user's file, write it beside a video, and shift its
 * timestamps. search builds a query and an optional season and episode, fetch requests and parses
 * the results, and group orders and trims them. save and importFile both pass their bytes through
 * unpack, which handles gzip and zip data. Network reads go through get, which sets timeouts and
 * caps the size. The object keeps no mutable state.
 */
package com.zalmenex.party

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import org.json.JSONArray

/**
 * Subtitle search through OpenSubtitles' REST endpoint, which also accepts
 * season/episode queries.
 */
object SubtitleSearch {
    /**
     * Group 1 holds the season and group 2 the episode, so "s02e05" gives 2 and 5.
     */
    private val episodeCode = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE)

    /** One downloadable subtitle. */
    data class Hit(val label: String, val language: String, val url: String, val downloads: Int)

    /**
     * Searches by title, plus season and episode when the download looks like a
     * series. For a series, the title is taken from the download metadata
     * instead of the given title.
     */
    fun search(movieId: String, title: String): List<Hit> {
        val job = Downloads.snapshot().values.firstOrNull { it.movieId == movieId }
        // The code may come from the id or the title; the first match wins.
        val code = episodeCode.find("$movieId $title")
        // Without both the prefix and a code, season and episode stay null and the URL gets no
        // season path.
        val isSeries = movieId.startsWith("series-") && code != null
        // The episode code is cut from the query, so "Show S01E02" becomes "Show". If no job
        // matches the id, the given title is used even for a series.
        val query = episodeCode.replace(if (isSeries && job != null) ContinueWatching.seriesName(job) else title, "").trim()
        val season = if (isSeries) code?.groupValues?.get(1)?.toIntOrNull() else null
        val episode = if (isSeries) code?.groupValues?.get(2)?.toIntOrNull() else null
        return group(fetch(query, season, episode))
    }

    private fun fetch(query: String, season: Int?, episode: Int?): List<Hit> {
        // Punctuation becomes spaces and runs of spaces collapse, so "Foo: Bar!" becomes "foo
        // bar". An all-punctuation title makes no request.
        val words = query.lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(" ").filter { it.isNotBlank() }
        val q = words.joinToString(" ")
        if (q.isBlank()) return emptyList()
        val url = "https://rest.opensubtitles.org/search/query-" +
            URLEncoder.encode(q, "UTF-8").replace("+", "%20") +
            if (season != null && episode != null) "/season-$season/episode-$episode" else ""
        val body = String(get(url), Charsets.UTF_8).trim()
        // A body that is not a JSON array gives an empty list instead of a parse exception.
        if (!body.startsWith("[")) return emptyList()
        val array = JSONArray(body)
        val hits = ArrayList<Hit>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val link = o.optString("SubDownloadLink")
            if (link.isBlank()) continue
            val language = o.optString("LanguageName").ifBlank { "Other" }
            // The label is provisional because group replaces it. A missing or non-numeric count
            // ranks as 0.
            hits.add(Hit(language, language, link, o.optString("SubDownloadsCnt").toIntOrNull() ?: 0))
        }
        return hits
    }

    /** English first, then A to Z; best few per language, named by position. */
    private fun group(hits: List<Hit>): List<Hit> {
        val byLanguage = hits.groupBy { it.language }
        // English gets sort key 0 and every other language gets 1, then ties sort alphabetically
        // ignoring case.
        return byLanguage.keys.sortedWith(compareBy({ if (it.equals("English", true)) 0 else 1 }, { it.lowercase() }))
            .flatMap { language ->
                byLanguage.getValue(language).sortedByDescending { it.downloads }
                    .take(5).mapIndexed { index, hit -> hit.copy(label = "$language ${index + 1}") }
            }
    }

    /**
     * Downloads one subtitle and writes it next to the video, named after it.
     * Gzip and zip downloads are unpacked first.
     */
    fun save(hit: Hit, video: File): File {
        val bytes = unpack(get(hit.url))
        // Characters that are unsafe in file names are dropped and spaces become hyphens, so
        // "English 1" on movie.mkv writes "movie.English-1.srt". The extension is always .srt,
        // whatever the format.
        val label = hit.label.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "").replace(' ', '-').ifBlank { "subtitle" }
        val target = File(video.parentFile, video.nameWithoutExtension + "." + label + ".srt")
        target.writeBytes(bytes)
        return target
    }

    /** Copies a subtitle the user picked next to the video, named after it. */
    fun importFile(body: ByteArray, name: String, video: File): File {
        // A name with no dot, or an unlisted extension, falls back to srt.
        val extension = name.substringAfterLast('.', "srt").lowercase()
            .takeIf { it in setOf("srt", "vtt", "ass", "ssa") } ?: "srt"
        // With no dot, the whole name becomes the label, kept to 60 safe characters.
        val label = name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9 ._-]"), "").take(60).ifBlank { "subtitle" }
        val target = File(video.parentFile, video.nameWithoutExtension + "." + label + "." + extension)
        target.writeBytes(unpack(body))
        return target
    }

    /** Shifts every timestamp in the file by [deltaMs] (positive means the text came too early). */
    fun shift(file: File, deltaMs: Long) {
        // This matches SRT commas, VTT dots, and two-digit centisecond fractions.
        val stamp = Regex("(\\d{1,2}):(\\d{2}):(\\d{2})([,.])(\\d{2,3})")
        file.writeText(stamp.replace(file.readText()) { match ->
            val fraction = match.groupValues[5].length.let { if (it == 2) match.groupValues[5].toLong() * 10 else match.groupValues[5].toLong() }
            // For example, 00:01:02,500 with a delta of 1500 gives 64000 ms, written as
            // 00:01:04,000. Times clamp at zero.
            val total = ((match.groupValues[1].toLong() * 3600 + match.groupValues[2].toLong() * 60 + match.groupValues[3].toLong()) * 1000 + fraction + deltaMs).coerceAtLeast(0)
            val h = total / 3600000; val m = total / 60000 % 60; val s = total / 1000 % 60; val ms = total % 1000
            // The two-digit form is written back with an unpadded hour and centiseconds, and keeps
            // the original separator.
            if (match.groupValues[5].length == 2) "%d:%02d:%02d%s%02d".format(h, m, s, match.groupValues[4], ms / 10)
            else "%02d:%02d:%02d%s%03d".format(h, m, s, match.groupValues[4], ms)
        })
    }

    internal fun unpack(body: ByteArray): ByteArray {
        // These are the gzip magic bytes.
        if (body.size >= 2 && body[0] == 0x1f.toByte() && body[1] == 0x8b.toByte()) {
            return GZIPInputStream(body.inputStream()).use { it.readBytes() }
        }
        // "PK" starts a zip. readBytes returns only the first subtitle entry.
        if (body.size >= 2 && body[0] == 0x50.toByte() && body[1] == 0x4b.toByte()) {
            ZipInputStream(body.inputStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val name = entry.name.lowercase()
                    if (name.endsWith(".srt") || name.endsWith(".vtt") ||
                        name.endsWith(".ass") || name.endsWith(".ssa")
                    ) return zip.readBytes()
                    entry = zip.nextEntry
                }
            }
            // Non-archive bodies fall through unchanged.
            throw IllegalStateException("That download did not contain a subtitle.")
        }
        return body
    }

    internal fun get(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", "Rivu 0.1")
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        try {
            // error throws IllegalStateException for any non-2xx status.
            if (connection.responseCode !in 200..299) error("Subtitle search failed.")
            val bytes = connection.inputStream.use { it.readBytes() }
            // The cap is checked only after the whole body is read.
            if (bytes.size > 4_000_000) error("That subtitle is too large.")
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}
