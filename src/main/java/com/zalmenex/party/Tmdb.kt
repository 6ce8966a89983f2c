package com.zalmenex.party

import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Titles from TMDB through the backend's proxy (TMDB v3 paths and replies), and the torrent copies
 * of a title from YTS (films) and EZTV (series). Every call blocks: callers keep it off the main thread.
 */
object Tmdb {
    private const val IMAGES = "https://image.tmdb.org/t/p/"
    private const val YTS = "https://yts.mx/api/v2/list_movies.json"
    private const val EZTV = "https://eztvx.to/api/get-torrents"

    fun search(context: Context, query: String): List<TmdbHit> =
        hits(get(context, "search/multi?query=${encode(query)}"), "").filter { it.mediaType == "movie" || it.mediaType == "tv" }

    fun homeRails(context: Context) = HomeRails(
        trendingMovies = hits(get(context, "trending/movie/week"), "movie"),
        trendingShows = hits(get(context, "trending/tv/week"), "tv"),
        topRated = hits(get(context, "movie/top_rated"), "movie"),
        whatsNew = hits(get(context, "movie/now_playing"), "movie"),
    )

    /** The backdrop TMDB has for this film, or "" when it knows none. */
    fun sharpBackdrop(context: Context, title: String, year: Int): String =
        hits(get(context, "search/movie?query=${encode(title)}&year=$year"), "movie")
            .firstOrNull { it.backdrop.isNotBlank() }?.backdrop.orEmpty()

    fun title(context: Context, mediaType: String, tmdbId: Int): TmdbTitle {
        val tv = mediaType == "tv"
        val item = get(context, if (tv) "tv/$tmdbId?append_to_response=external_ids" else "movie/$tmdbId")
        val seasons = if (!tv) emptyList() else item.optJSONArray("seasons").objects().map { season ->
            val number = season.optInt("season_number")
            val episodes = get(context, "tv/$tmdbId/season/$number").optJSONArray("episodes").objects().map {
                TmdbEpisode(it.optInt("episode_number"), text(it, "name"), text(it, "overview"))
            }
            TmdbSeason(number, episodes)
        }
        return TmdbTitle(
            mediaType = mediaType,
            tmdbId = tmdbId,
            imdbId = text(if (tv) item.optJSONObject("external_ids") ?: JSONObject() else item, "imdb_id"),
            title = name(item),
            year = year(item),
            overview = text(item, "overview"),
            poster = image("w342", text(item, "poster_path")),
            rating = item.optDouble("vote_average", 0.0),
            seasons = seasons,
            genres = item.optJSONArray("genres").objects().map { text(it, "name") }.filter { it.isNotBlank() },
        )
    }

    /** The YTS copies of the film of this title and year. */
    fun scrapeMovie(title: String, year: Int): List<TorrentCopy> {
        val movies = JSONObject(Catalog.httpGet("$YTS?query_term=${encode(title)}")).optJSONObject("data")?.optJSONArray("movies")
        return movies.objects().filter { it.optInt("year") == year }.flatMap { movie ->
            movie.optJSONArray("torrents").objects().filter { text(it, "hash").isNotBlank() }.map {
                TorrentCopy(text(it, "quality"), text(it, "hash").lowercase(), text(it, "size"), it.optInt("seeds"))
            }
        }
    }

    /** The EZTV copies of a series by its IMDb id; episode "0" is a whole season. */
    fun scrapeShow(imdbId: String): ShowScrape {
        val torrents = JSONObject(Catalog.httpGet("$EZTV?imdb_id=${imdbId.removePrefix("tt")}&limit=100")).optJSONArray("torrents")
        val copies = torrents.objects().filter { text(it, "hash").isNotBlank() }.map {
            val name = text(it, "title").ifBlank { text(it, "filename") }
            TorrentCopyEpisode(
                season = text(it, "season").toIntOrNull() ?: 0,
                episode = text(it, "episode").toIntOrNull() ?: 0,
                quality = Regex("\\d{3,4}p").find(name)?.value.orEmpty(),
                hash = text(it, "hash").lowercase(),
                size = "%.1f GB".format(it.optLong("size_bytes") / 1e9),
                seeds = it.optInt("seeds"),
                hevc = Regex("x265|hevc", RegexOption.IGNORE_CASE).containsMatchIn(name),
            )
        }
        return ShowScrape(copies.filter { it.episode != 0 }, copies.filter { it.episode == 0 })
    }

    private fun get(context: Context, path: String) = Api.tmdb(Session.apiBase(context), Session.token(context), path)

    private fun hits(reply: JSONObject, mediaType: String) = reply.optJSONArray("results").objects().map {
        TmdbHit(
            mediaType = text(it, "media_type").ifBlank { mediaType },
            tmdbId = it.optInt("id"),
            title = name(it),
            year = year(it),
            overview = text(it, "overview"),
            poster = image("w342", text(it, "poster_path")),
            rating = it.optDouble("vote_average", 0.0),
            backdrop = image("w1280", text(it, "backdrop_path")),
        )
    }

    // TMDB sends null for missing text, which optString would turn into "null".
    private fun text(item: JSONObject, key: String) = if (item.isNull(key)) "" else item.optString(key)

    private fun name(item: JSONObject) = text(item, "title").ifBlank { text(item, "name") }

    private fun year(item: JSONObject) =
        text(item, "release_date").ifBlank { text(item, "first_air_date") }.take(4).toIntOrNull() ?: 0

    private fun image(size: String, path: String) = if (path.isBlank()) "" else IMAGES + size + path

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
}
