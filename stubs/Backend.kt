// Stand-in for the app's backend (the server behind Session.apiBase, plain HTTP on loopback): the
// endpoints that Api and BetaAccess call, and the TMDB v3 proxy under /tmdb/ answered from its own
// titles. Users, titles and ICE servers are seeded from stubs/data.json; friendships, friend requests,
// rooms, join requests, play invites and voice queues are kept in memory and changed by the calls.
// The access-code endpoints always refuse. Run alone: its main prints the address for the "api" setting.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Backend(port: Int = 0) {
    private class Failure(val code: Int, message: String) : Exception(message)
    private class Room(val code: String, val host: String, val info: JSONObject) {
        val members = linkedSetOf(host)
        val asking = linkedSetOf<String>()
    }

    private val data = JSONObject(File("stubs/data.json").readText())
    private val users = objects(data.getJSONArray("users"))
    private val titles = objects(data.getJSONArray("titles"))
    private val tokens = mutableMapOf<String, String>()
    private val friendRequests = mutableMapOf<String, Pair<String, String>>()
    private val friendships = mutableMapOf<String, Pair<String, String>>()
    private val rooms = linkedMapOf<String, Room>()
    private val invites = mutableMapOf<String, Pair<String, Room>>()
    private val inviteFrom = mutableMapOf<String, String>()
    private val voice = mutableMapOf<Pair<String, String>, MutableList<Any>>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val base get() = "http://127.0.0.1:${server.address.port}/api/v1"

    fun start() = apply {
        server.createContext("/api/v1") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, reply) = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/v1")
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to synchronized(this) { route(exchange.requestMethod, path, query, token, body) }
        } catch (failure: Failure) {
            failure.code to JSONObject().put("error", failure.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, token: String?, body: String): Any {
        if (path.startsWith("/beta/")) fail(403, "This TV has not been given access.")
        if (path.startsWith("/tmdb/")) return tmdb(path.removePrefix("/tmdb/"), query)
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (method == "POST" && path == "/auth/login") return login(json)
        val me = tokens[token] ?: fail(401, "Sign in first.")
        val part = path.trim('/').split('/')
        return when ("$method ${part.size} ${part[0]}") {
            "GET 1 friends" -> friends(me)
            "POST 2 friends" -> requestFriend(me, json.optString("username"))
            "POST 4 friends" -> acceptFriend(me, part[2])
            "DELETE 2 friends" -> removeFriend(me, part[1])
            "GET 1 rooms" -> JSONObject().put("rooms", JSONArray(rooms.values.filter { visible(me, it) }.map { room(me, it) }))
            "POST 1 rooms" -> createRoom(me, json)
            "POST 3 rooms" -> if (part[2] == "join") join(me, room(part[1])) else sendVoice(me, room(part[1]), body)
            "GET 3 rooms" -> JSONObject().put("messages", JSONArray(voice.remove(part[1] to me).orEmpty()))
            "POST 4 rooms" -> decide(me, room(part[1]), part[3], json.optString("action"))
            "DELETE 2 rooms" -> deleteRoom(me, room(part[1]))
            "POST 1 play-invites" -> invite(me, json.optString("userId"), room(json.optString("roomCode")))
            "POST 3 play-invites" -> acceptInvite(me, part[1])
            "GET 2 voice" -> data.getJSONArray("iceServers")
            else -> fail(404, "No such endpoint.")
        }
    }

    private fun login(json: JSONObject): JSONObject {
        val user = users.firstOrNull { it.getString("username") == json.optString("username") }
        if (user == null || user.getString("password") != json.optString("password")) fail(401, "Wrong username or password.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.getString("id")
        return JSONObject().put("token", token).put("user", JSONObject().put("id", user.getString("id")).put("displayName", user.getString("displayName")))
    }

    private fun user(id: String) = users.first { it.getString("id") == id }

    private fun person(id: String) = JSONObject().put("id", id).put("username", user(id).getString("username")).put("displayName", user(id).getString("displayName"))

    private fun friendsOf(me: String) = friendships.mapNotNull { (id, pair) ->
        when (me) { pair.first -> id to pair.second; pair.second -> id to pair.first; else -> null }
    }

    private fun friends(me: String) = JSONObject()
        .put("friends", JSONArray(friendsOf(me).map { (id, other) -> person(other).put("friendshipId", id) }))
        .put("requests", JSONArray(friendRequests.filter { it.value.second == me }.map { (id, pair) -> person(pair.first).put("id", id) }))
        .put("invites", JSONArray(invites.filter { it.value.first == me }.map { (id, pair) ->
            JSONObject().put("id", id).put("roomCode", pair.second.code).put("displayName", user(inviteFrom.getValue(id)).getString("displayName"))
                .put("titleName", pair.second.info.optString("titleName"))
        }))

    private fun requestFriend(me: String, username: String): JSONObject {
        val other = users.firstOrNull { it.getString("username") == username }?.getString("id") ?: fail(404, "There is no user called \"$username\".")
        if (other == me || friendsOf(me).any { it.second == other }) fail(409, "You are already friends.")
        val id = "fr${nextId++}"
        friendRequests[id] = me to other
        return JSONObject().put("id", id)
    }

    private fun acceptFriend(me: String, id: String): JSONObject {
        val request = friendRequests[id]?.takeIf { it.second == me } ?: fail(404, "That friend request is gone.")
        friendRequests.remove(id)
        friendships["f${nextId++}"] = request
        return JSONObject()
    }

    private fun removeFriend(me: String, id: String): JSONObject {
        friendships[id]?.takeIf { me == it.first || me == it.second } ?: fail(404, "That friendship is gone.")
        friendships.remove(id)
        return JSONObject()
    }

    private fun room(code: String) = rooms[code] ?: fail(404, "There is no room $code.")

    private fun visible(me: String, room: Room) = me in room.members || friendsOf(me).any { it.second == room.host }

    private fun room(me: String, room: Room): JSONObject = JSONObject(room.info.toString())
        .put("code", room.code).put("hostId", room.host).put("hostName", user(room.host).getString("displayName"))
        .put("requests", JSONArray(if (me == room.host) room.asking.map { JSONObject().put("userId", it).put("displayName", user(it).getString("displayName")) } else emptyList()))

    private fun createRoom(me: String, json: JSONObject): JSONObject {
        val code = generateSequence { (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ".random() }.joinToString("") }.first { it !in rooms }
        val info = JSONObject().put("name", json.optString("name").ifBlank { json.optString("titleName") })
            .put("titleName", json.optString("titleName")).put("sourceId", json.optString("sourceId")).put("quality", json.optString("quality"))
        rooms[code] = Room(code, me, info)
        return room(me, rooms.getValue(code))
    }

    // The host's friends and invited users come in; anyone else asks the host first.
    private fun join(me: String, room: Room): JSONObject {
        if (me in room.members || friendsOf(me).any { it.second == room.host } || invites.values.any { it.first == me && it.second == room }) {
            room.members += me
            room.asking -= me
            return room(me, room).put("status", "joined")
        }
        room.asking += me
        return room(me, room).put("status", "requested")
    }

    private fun decide(me: String, room: Room, userId: String, action: String): JSONObject {
        if (me != room.host) fail(403, "Only the room's host decides.")
        if (!room.asking.remove(userId)) fail(404, "That request is gone.")
        if (action == "accept") room.members += userId
        return JSONObject()
    }

    private fun deleteRoom(me: String, room: Room): JSONObject {
        if (me != room.host) fail(403, "Only the room's host can delete it.")
        rooms.remove(room.code)
        invites.values.removeAll { it.second == room }
        return JSONObject()
    }

    private fun invite(me: String, userId: String, room: Room): JSONObject {
        if (me !in room.members) fail(403, "Join the room first.")
        if (friendsOf(me).none { it.second == userId }) fail(403, "You can only invite friends.")
        val id = "pi${nextId++}"
        invites[id] = userId to room
        inviteFrom[id] = me
        return JSONObject().put("id", id)
    }

    private fun acceptInvite(me: String, id: String): JSONObject {
        val (user, room) = invites[id]?.takeIf { it.first == me } ?: fail(404, "That invite is gone.")
        invites.remove(id)
        room.members += user
        return JSONObject().put("roomCode", room.code)
    }

    private fun sendVoice(me: String, room: Room, body: String): JSONObject {
        if (me !in room.members) fail(403, "Join the room first.")
        val message: Any = runCatching { JSONObject(body) }.getOrDefault(body)
        (room.members - me).forEach { voice.getOrPut(room.code to it) { mutableListOf() } += message }
        return JSONObject()
    }

    private fun tmdb(path: String, query: Map<String, String>): JSONObject {
        val words = query["query"].orEmpty().lowercase()
        fun named(title: JSONObject) = words.isNotBlank() && title.optString("title", title.optString("name")).lowercase().contains(words)
        fun year(title: JSONObject) = title.optString("release_date", title.optString("first_air_date")).take(4)
        // Every list is a single page holding all matches, with any page parameter ignored and no
        // total_pages field, unlike TMDB, which pages its results and reports total_pages.
        fun list(items: List<JSONObject>) = JSONObject().put("page", 1).put("total_results", items.size)
            .put("results", JSONArray(items.map { summary(it) }))
        // A missing title answers 404 with this stub's {"error": ...} body, rather than TMDB's
        // status_code and status_message fields.
        fun find(type: String, id: String) = titles.firstOrNull { it.getString("media_type") == type && it.optString("id") == id }
            ?: fail(404, "The resource you requested could not be found.")
        fun onRail(type: String, rail: String) = titles.filter { it.getString("media_type") == type && rail in it.getJSONArray("rails").toString() }
        val part = path.split('/')
        return when {
            path == "search/multi" -> list(titles.filter(::named))
            path == "search/movie" -> list(titles.filter { it.getString("media_type") == "movie" && named(it) && query["year"].let { y -> y == null || y == year(it) } })
            // The time-window segment after the media type is ignored, so day and week give the
            // same list, whereas TMDB answers each window separately.
            part[0] == "trending" -> list(onRail(part[1], "trending"))
            path == "movie/top_rated" -> list(onRail("movie", "top_rated").sortedByDescending { it.getDouble("vote_average") })
            path == "movie/now_playing" -> list(onRail("movie", "now_playing").sortedByDescending { year(it) })
            part.size == 2 -> details(find(part[0], part[1]), query["append_to_response"].orEmpty())
            part.size == 4 && part[2] == "season" -> objects(find(part[0], part[1]).getJSONArray("seasons"))
                .firstOrNull { it.optString("season_number") == part[3] } ?: fail(404, "The resource you requested could not be found.")
            else -> fail(404, "The resource you requested could not be found.")
        }
    }

    private fun summary(title: JSONObject) = JSONObject(title, arrayOf("media_type", "id", "title", "name", "release_date", "first_air_date", "overview", "poster_path", "backdrop_path", "vote_average"))

    private fun details(title: JSONObject, append: String): JSONObject {
        val out = JSONObject(title.toString())
        out.remove("rails")
        if ("external_ids" !in append.split(',')) out.remove("external_ids")
        // Each season keeps only season_number and episode_count, where TMDB also gives fields
        // such as name, air_date and poster_path.
        if (title.has("seasons")) out.put("seasons", JSONArray(objects(title.getJSONArray("seasons")).map {
            JSONObject().put("season_number", it.getInt("season_number")).put("episode_count", it.getJSONArray("episodes").length())
        }))
        return out
    }

    companion object {
        fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

        private fun fail(code: Int, message: String): Nothing = throw Failure(code, message)

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.firstOrNull()?.toInt() ?: 3021).start()
            println("Backend stand-in: set the app's \"api\" setting to ${backend.base}")
        }
    }
}
