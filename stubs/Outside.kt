// Stand-in for the outside services the app reaches over HTTPS under their own host names: YTS's
// list_movies (catalog pages and query_term), EZTV's get-torrents, OpenSubtitles' REST search and its
// gzip downloads, and the poster and backdrop images (TMDB's and YTS's addresses). Answers come from
// stubs/data.json, stubs/subtitles and stubs/images. A JVM that uses it maps the host names to this
// machine with -Djdk.net.hosts.file=stubs/hosts and trusts target/stubs.jks (made by the build).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Outside(port: Int = 443) {
    private val data = JSONObject(File("stubs/data.json").readText())
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    fun start() = apply {
        val store = KeyStore.getInstance("PKCS12")
        File("target/stubs.jks").inputStream().use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val image = File("stubs/images", path.substringAfterLast('/'))
        val reply: ByteArray? = when {
            path.endsWith(".png") -> image.takeIf { it.isFile }?.readBytes()
            host.startsWith("yts.") && path == "/api/v2/list_movies.json" -> yts(query)
            host == "eztvx.to" && path == "/api/get-torrents" -> eztv(query)
            host == "rest.opensubtitles.org" && path.startsWith("/search/") -> subtitles(exchange.requestURI.rawPath)
            host == "dl.opensubtitles.org" -> download(path.substringAfterLast('/').removeSuffix(".gz"))
            else -> null
        }
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, (reply?.size ?: -1).toLong())
        exchange.responseBody.use { if (reply != null) it.write(reply) }
    }

    // Newest first (the data's order), every word of query_term in the title, one page of `limit`.
    private fun yts(query: Map<String, String>): ByteArray {
        val words = query["query_term"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        // Only title words are matched, unlike YTS, whose query_term also matches IMDb codes and
        // actor or director names.
        val movies = Backend.objects(data.getJSONArray("yts")).filter { movie -> words.all { it in movie.getString("title").lowercase() } }
        // limit is used as given, while YTS keeps it between 1 and 50.
        val limit = query["limit"]?.toInt() ?: 20
        val page = movies.drop(((query["page"]?.toInt() ?: 1) - 1) * limit).take(limit)
        val body = JSONObject().put("movie_count", movies.size).put("limit", limit).put("page_number", query["page"] ?: "1")
        if (page.isNotEmpty()) body.put("movies", JSONArray(page))
        return JSONObject().put("status", "ok").put("data", body).toString().toByteArray()
    }

    private fun eztv(query: Map<String, String>): ByteArray {
        val torrents = Backend.objects(data.getJSONArray("eztv")).filter { it.getString("imdb_id") == query["imdb_id"] }
            .take(query["limit"]?.toInt() ?: 30)
        return JSONObject().put("imdb_id", query["imdb_id"]).put("torrents_count", torrents.size).put("torrents", JSONArray(torrents))
            .toString().toByteArray()
    }

    // /search/query-<words>[/season-<n>/episode-<n>]
    private fun subtitles(rawPath: String): ByteArray {
        val parts = rawPath.removePrefix("/search/").split('/').associate {
            URLDecoder.decode(it.substringBefore('-'), "UTF-8") to URLDecoder.decode(it.substringAfter('-'), "UTF-8")
        }
        val found = Backend.objects(data.getJSONArray("subtitles")).filter {
            it.getString("query") == parts["query"] &&
                it.optString("season", "") == parts["season"].orEmpty() && it.optString("episode", "") == parts["episode"].orEmpty()
        }
        return JSONArray(found.map {
            JSONObject().put("SubFileName", it.getString("file")).put("LanguageName", it.getString("language"))
                .put("SubDownloadsCnt", it.getInt("downloads").toString())
                .put("SubDownloadLink", "https://dl.opensubtitles.org/download/${it.getString("file")}.gz")
        }).toString().toByteArray()
    }

    private fun download(name: String): ByteArray? {
        val file = File("stubs/subtitles", name).takeIf { it.isFile } ?: return null
        return ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(file.readBytes()) } }.toByteArray()
    }
}
