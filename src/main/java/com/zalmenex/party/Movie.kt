package com.zalmenex.party

import java.util.Locale

/** A movie with its downloadable copies. */
data class Movie(
    val id: String,
    val title: String,
    val year: Int,
    val overview: String,
    val poster: String,
    val rating: Double,
    val copies: List<Copy>,
    val backdrop: String = "",
    val genres: List<String> = emptyList()
) {
    /** The detail line, like "Movie · 2020 · ★ 7.1". */
    fun details(): String {
        // Example: year 2020, genres Drama, Crime, Thriller, War and rating 7.06 give "Movie ·
        // 2020 · Drama · Crime · Thriller · ★ 7.1".
        val parts = mutableListOf<String>()
        parts.add("Movie")
        if (year > 0) parts.add(year.toString())
        val genres = genres.take(3)
        if (genres.isNotEmpty()) parts.add(genres.joinToString(" · "))
        // Zero or negative year and rating are left out. format uses the default locale, so the
        // decimal separator can differ.
        if (rating > 0) parts.add("★ " + "%.1f".format(rating))
        return parts.joinToString(" · ")
    }

    /**
     * The default copy: the first 1080p copy that isn't 4K, otherwise the non-4K copy
     * with the most seeds.
     */
    fun bestCopy(): Copy? {
        // Any quality containing "2160" or "4k" is excluded. Returns null when there are no copies
        // or all are 4K.
        val usable = copies.filter { !it.quality.lowercase().let { q -> q.contains("2160") || q.contains("4k") } }
        return usable.firstOrNull { it.quality.equals("1080p", ignoreCase = true) }
            ?: usable.maxByOrNull { it.seeds }
    }

    /** The quality badge: "FHD" when a web or disc source copy is 1080p, "HD" for
     * 720p, otherwise "CAM" when any copy is a cam release. */
    fun sourceLabel(): String {
        val sourceTypes = setOf("web", "bluray", "webrip", "bdrip", "brrip", "hdtv")
        val camTypes = setOf(
            "cam", "camrip", "hdcam", "ts", "telesync", "hdts",
            "tc", "telecine", "scr", "screener", "dvdscr", "r5", "cinema"
        )
        val camPattern = Regex(
            "\\b(camrip|hdcam|telesync|hdts|telecine|dvdscr)\\b",
            RegexOption.IGNORE_CASE
        )
        var hasFullHd = false
        var hasHd = false
        var hasCam = false
        for (copy in copies) {
            val type = copy.type.lowercase().trim()
            val quality = copy.quality.lowercase()
            // Cam copies are skipped before the quality check, so they never count toward FHD or
            // HD. The pattern also finds cam words inside the quality text.
            if (type in camTypes || camPattern.containsMatchIn("$type $quality")) {
                hasCam = true
                continue
            }
            if (type !in sourceTypes) continue
            // The lowercased quality must equal "1080p" or "720p" exactly. Surrounding spaces
            // prevent a match.
            when (quality) {
                "1080p" -> hasFullHd = true
                "720p" -> hasHd = true
            }
        }
        // HD outranks CAM, so a title with both cam and 720p source copies shows "HD".
        return when {
            hasFullHd -> "FHD"
            hasHd -> "HD"
            hasCam -> "CAM"
            else -> ""
        }
    }
}
