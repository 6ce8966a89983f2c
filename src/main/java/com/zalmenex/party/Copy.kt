/*
 * Builds a magnet link for one copy of a title from its info hash, with the URL-encoded title as
 * display name and four fixed trackers appended.
 */
package com.zalmenex.party

import java.net.URLEncoder

data class Copy(val quality: String, val hash: String, val size: String, val seeds: Int, val type: String = "") {
    fun magnet(title: String): String {
        val dn = URLEncoder.encode(title, Charsets.UTF_8.name())
        val trackers = listOf(
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "udp://explodie.org:6969/announce",
        ).joinToString("&") { "tr=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
        // The hash is inserted as given, without encoding.
        return "magnet:?xt=urn:btih:$hash&dn=$dn&$trackers"
    }
}
