/*
 * Fetches a movie list from paged JSON list endpoints and caches it as a JSON file in the app's
 * files directory. refresh tries each host in order and pages through it with fetchHost, removing
 * duplicates by id. On the first non-empty result it writes the cache through store and returns
 * the list. If every host throws or comes back empty, it returns the cached list from load with
 * the last error message. stale reports the cache as out of date when the file is missing, the
 * timestamp is unreadable or zero, the file is older than an hour, or any stored copy lacks a
 * type. Feed entries and cached entries go through separate parsers, because store writes its own
 * field names.
 */
package com.zalmenex.party

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Catalog {

    /**
     * One hour, that is 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val FRESH_FOR_MS = 60L * 60L * 1000L

    /**
     * With PAGE_COUNT this caps one host at 20 × 50 = 1,000 entries before duplicates are removed.
     */
    private const val PAGE_LIMIT = 50

    private const val PAGE_COUNT = 20

    /**
     * The second host is only reached when the first throws or yields no titles.
     */
    private val hosts = listOf(
        "https://yts.mx/api/v2/list_movies.json",
        "https://yts.bz/api/v2/list_movies.json"
    )

    /**
     * Returns an empty list when there is no cache; malformed cache text throws from the
     * JSONObject constructor in parseStored.
     */
    fun load(context: Context): List<Movie> {
        val file = file(context)
        if (!file.exists()) return emptyList()
        return parseStored(file.readText())
    }

    fun stale(context: Context): Boolean {
        val file = file(context)
        if (!file.exists()) return true
        // An unparseable file and a missing key both become 0, which counts as stale.
        val updatedAt = runCatching {
            JSONObject(file.readText()).optLong("updatedAt")
        }.getOrDefault(0L)
        // For example, a cache written 61 minutes ago gives 3,660,000 > 3,600,000, so it is stale.
        return updatedAt == 0L
            || System.currentTimeMillis() - updatedAt > FRESH_FOR_MS
            || missingSourceType(file)
    }

    // True when the cache can't be read or any stored copy lacks a "type" field.
    private fun missingSourceType(file: File): Boolean {
        val movies = runCatching {
            JSONObject(file.readText()).optJSONArray("movies")
        }.getOrNull() ?: return true
        for (index in 0 until movies.length()) {
            // Movies without a copies array do not make the cache stale.
            val copies = movies.getJSONObject(index).optJSONArray("copies") ?: continue
            for (copyIndex in 0 until copies.length()) {
                // A type holding an empty string still counts as present, and store always writes
                // the key.
                if (!copies.getJSONObject(copyIndex).has("type")) return true
            }
        }
        return false
    }

    fun refresh(context: Context): CatalogResult {
        // Each failing host overwrites this, so only the last host's message is reported.
        var problem: String? = null
        for (host in hosts) {
            try {
                val movies = fetchHost(host)
                // An empty fetch never replaces the existing cache.
                if (movies.isNotEmpty()) {
                    // Written beside the cache and renamed over it, so a kill mid-write keeps the old one.
                    val part = File(context.filesDir, "catalog.json.part")
                    part.writeText(store(movies))
                    part.renameTo(file(context))
                    // Returns the list in memory rather than reading the file back.
                    return CatalogResult(movies, null)
                }
                problem = "The title list came back empty."
            } catch (error: Exception) {
                problem = error.message ?: "Couldn't load titles"
            }
        }
        // load runs outside the try, so a read or parse error on the cached file reaches the
        // caller.
        return CatalogResult(load(context), problem)
    }

    /**
     * One failed page, from HTTP or JSON, throws out of this method and discards the pages already
     * collected for this host.
     */
    private fun fetchHost(host: String): List<Movie> {
        // Insertion order keeps the feed's newest-first order, and putIfAbsent keeps the first
        // copy of an id when entries shift between pages.
        val seen = LinkedHashMap<String, Movie>()
        for (page in 1..PAGE_COUNT) {
            val endpoint = "$host?limit=$PAGE_LIMIT&page=$page&sort_by=date_added&order_by=desc"
            val movies = parseFeed(httpGet(endpoint))
            if (movies.isEmpty()) break
            movies.forEach { seen.putIfAbsent(it.id, it) }
            // A short page such as 37 < 50 is treated as the last one.
            if (movies.size < PAGE_LIMIT) break
        }
        return seen.values.toList()
    }

    private fun file(context: Context) = File(context.filesDir, "catalog.json")

    internal fun httpGet(endpoint: String): String {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Rivu/0.1")
        }
        try {
            val code = connection.responseCode
            // On a non-2xx code the error stream is read before throwing, and a null stream gives
            // an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // error() throws IllegalStateException, whose message becomes refresh's problem text.
            if (code !in 200..299) error("Title list failed ($code)")
            return body
        } finally {
            // Runs on both the return and the throw.
            connection.disconnect()
        }
    }

    private fun parseFeed(body: String): List<Movie> {
        // A missing data or movies field yields an empty list, which fetchHost treats as the end
        // of pages; a non-JSON body throws.
        val root = JSONObject(body).optJSONObject("data") ?: return emptyList()
        val movies = root.optJSONArray("movies") ?: return emptyList()
        return (0 until movies.length()).mapNotNull { movie(movies.getJSONObject(it)) }
    }

    private fun movie(item: JSONObject): Movie? {
        val id = item.optInt("id", 0)
        val title = item.optString("title")
        // optInt returns 0 for a missing or non-numeric id, so those entries are dropped along
        // with blank titles.
        if (id == 0 || title.isBlank()) return null
        val torrents = item.optJSONArray("torrents") ?: JSONArray()
        val copies = (0 until torrents.length()).mapNotNull { index ->
            val torrent = torrents.getJSONObject(index)
            val hash = torrent.optString("hash")
            val quality = torrent.optString("quality")
            // Copies without a hash or quality are dropped, hashes are lowercased, and a missing
            // type becomes an empty string.
            if (hash.isBlank() || quality.isBlank()) return@mapNotNull null
            Copy(
                quality = quality,
                hash = hash.lowercase(),
                size = torrent.optString("size"),
                seeds = torrent.optInt("seeds"),
                type = torrent.optString("type")
            )
        }
        val genreArray = item.optJSONArray("genres") ?: JSONArray()
        val genres = (0 until genreArray.length()).map { genreArray.optString(it) }.filter { it.isNotBlank() }
        // A missing year becomes 0 and a missing rating becomes NaN through optDouble; poster and
        // backdrop each fall back through several image fields.
        return Movie(
            id = id.toString(),
            title = title,
            year = item.optInt("year"),
            overview = item.optString("summary"),
            poster = sharpPoster(item.optString("large_cover_image").ifBlank { item.optString("medium_cover_image") }),
            rating = item.optDouble("rating"),
            copies = copies,
            backdrop = sharpBackdrop(
                item.optString("background_image_original").ifBlank { item.optString("background_image") }.ifBlank { item.optString("large_cover_image") }
            ),
            genres = genres
        )
    }

    /**
     * Writes the format that parseStored reads, using overview, poster and backdrop in place of
     * the feed's field names, and stamps the updatedAt that stale checks.
     */
    private fun store(movies: List<Movie>): String {
        val array = JSONArray()
        movies.forEach { movie ->
            val copies = JSONArray()
            movie.copies.forEach {
                copies.put(
                    JSONObject()
                        .put("quality", it.quality)
                        .put("type", it.type)
                        .put("hash", it.hash)
                        .put("size", it.size)
                        .put("seeds", it.seeds)
                )
            }
            val genres = JSONArray()
            movie.genres.forEach { genres.put(it) }
            array.put(
                JSONObject()
                    .put("id", movie.id)
                    .put("title", movie.title)
                    .put("year", movie.year)
                    .put("overview", movie.overview)
                    .put("poster", movie.poster)
                    .put("backdrop", movie.backdrop)
                    .put("rating", movie.rating)
                    .put("genres", genres)
                    .put("copies", copies)
            )
        }
        return JSONObject().put("updatedAt", System.currentTimeMillis()).put("movies", array).toString()
    }

    private fun parseStored(body: String): List<Movie> {
        val movies = JSONObject(body).optJSONArray("movies") ?: return emptyList()
        return (0 until movies.length()).mapNotNull { index ->
            val item = movies.getJSONObject(index)
            val copiesArray = item.optJSONArray("copies") ?: JSONArray()
            // Unlike the feed parser, stored copies are not filtered for a blank hash or quality.
            val copies = (0 until copiesArray.length()).map { copyIndex ->
                val copy = copiesArray.getJSONObject(copyIndex)
                Copy(
                    quality = copy.optString("quality"),
                    hash = copy.optString("hash"),
                    size = copy.optString("size"),
                    seeds = copy.optInt("seeds"),
                    type = if (copy.has("type")) copy.optString("type") else ""
                )
            }
            val genreArray = item.optJSONArray("genres") ?: JSONArray()
            val genres = (0 until genreArray.length()).map { genreArray.optString(it) }.filter { it.isNotBlank() }
            val id = item.optString("id")
            val title = item.optString("title")
            // The id is stored as a string; entries with a blank id or title are skipped.
            if (id.isNotBlank() && title.isNotBlank())
                Movie(
                    id = id,
                    title = title,
                    year = item.optInt("year"),
                    overview = item.optString("overview"),
                    poster = sharpPoster(item.optString("poster")),
                    rating = item.optDouble("rating"),
                    copies = copies,
                    backdrop = sharpBackdrop(item.optString("backdrop")),
                    genres = genres
                )
            else null
        }
    }

    /**
     * Rewrites the first "/medium-cover." path segment to "/large-cover." and leaves other URLs
     * unchanged; it also runs on cached values when they are read.
     */
    private fun sharpPoster(url: String): String { return url.replace("/medium-cover.", "/large-cover.") }
    private fun sharpBackdrop(url: String): String { return url.replace("/medium-cover.", "/large-cover.") }
}
