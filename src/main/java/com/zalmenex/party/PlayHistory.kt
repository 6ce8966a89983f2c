/*
 * Keeps a newest-first list of played titles as one JSON array in private preferences. record
 * builds an entry, fills missing details from the catalog and the previous entry, then rewrites
 * the whole list. recent parses the list back, and record reads it the same way.
 */
package com.zalmenex.party

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PlayHistory {
    fun record(
        context: Context,
        id: String,
        title: String,
        positionMs: Long? = null,
        durationMs: Long? = null,
    ) {
        // Blank ids are never stored, matching the filter at the end of recent.
        if (id.isBlank()) return
        val catalogTitle = Catalog.load(context).firstOrNull { it.id == id }
        val previous = recent(context).firstOrNull { it.id == id }
        // Null position or duration keeps the earlier value, so a call without them only refreshes
        // playedAt. A blank title falls back to the catalog, then the previous entry, then a fixed
        // label.
        val item = PlayedTitle(
            id = id,
            title = title.ifBlank { catalogTitle?.title ?: previous?.title ?: "Downloaded title" },
            poster = catalogTitle?.poster.orEmpty().ifBlank { previous?.poster.orEmpty() },
            playedAt = System.currentTimeMillis(),
            positionMs = positionMs ?: previous?.positionMs ?: 0L,
            durationMs = durationMs ?: previous?.durationMs ?: 0L
        )
        // The new entry goes first and any older copy with the same id is dropped. The list is
        // then cut to 24, so a 25th distinct title pushes out the oldest one.
        val items = (listOf(item) + recent(context).filterNot { it.id == id }).take(24)
        val json = JSONArray()
        items.forEach { played ->
            json.put(
                JSONObject()
                    .put("id", played.id)
                    .put("title", played.title)
                    .put("poster", played.poster)
                    .put("playedAt", played.playedAt)
                    .put("positionMs", played.positionMs)
                    .put("durationMs", played.durationMs)
            )
        }
        context.getSharedPreferences("rivu-played", Context.MODE_PRIVATE)
            .edit()
            .putString("items", json.toString())
            .apply()
    }

    fun recent(context: Context): List<PlayedTitle> {
        val raw = context.getSharedPreferences("rivu-played", Context.MODE_PRIVATE)
            .getString("items", "[]")
            .orEmpty()
        // Stored text that cannot be parsed reads as an empty history instead of throwing.
        val json = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return buildList {
            for (index in 0 until json.length()) {
                // Missing fields read as empty text or zero.
                json.getJSONObject(index).let { item ->
                    add(
                        PlayedTitle(
                            id = item.optString("id"),
                            title = item.optString("title"),
                            poster = item.optString("poster"),
                            playedAt = item.optLong("playedAt"),
                            positionMs = item.optLong("positionMs"),
                            durationMs = item.optLong("durationMs")
                        )
                    )
                }
            }
        }.filter { it.id.isNotBlank() }
    }
}
