/*
 * Tests the home page, Continue Watching, the sharp backdrop lookup, and home when services cannot
 * be reached. Rails are read from the page text: rail returns the texts between a rail's heading
 * and the next heading. Jobs and play history are set up through AppTest.finished and
 * PlayHistory.record before sign-in, so home is built from them.
 */
package com.zalmenex.party

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class HomeTest : AppTest() {
    /**
     * Returns all text after name up to next, or up to the end when next is null. Both headings
     * must be shown, with name before next.
     */
    private fun rail(tv: TvActivity, name: String, next: String?): List<String> {
        val all = texts(tv)
        val from = all.indexOf(name)
        return all.subList(from + 1, if (next == null) all.size else all.indexOf(next))
    }

    @Test
    fun homeShowsTheNewestFilmAndTheRailsInOrder() {
        val tv = signedIn("ada")
        waitFor { shows(tv, "What's new") && shows(tv, "Movie · 2024 · Adventure · ★ 6.9") }
        // Between the user's name and the first rail come the featured film and its line, which
        // here is the 2024 film.
        assertEquals(listOf("Northern Lights Express", "Movie · 2024 · Adventure · ★ 6.9"), rail(tv, "Ada", "Trending films"))
        assertEquals(listOf("The Silent Harbor", "Northern Lights Express"), rail(tv, "Trending films", "Trending series"))
        assertEquals(listOf("Harbor Watch"), rail(tv, "Trending series", "Top rated"))
        assertEquals(listOf("Paper Orchard", "The Silent Harbor"), rail(tv, "Top rated", "What's new"))
        assertEquals(listOf("Northern Lights Express", "Paper Orchard"), rail(tv, "What's new", null))
        click(tv, "Harbor Watch")
        assertEquals("hit", tv.section)
        waitFor { shows(tv, "Series · 2021 · Crime · ★ 7.2") }
    }

    @Test
    fun aWatchedEpisodeLeadsContinueWatchingToTheNextOne() {
        finished("series-201-S01E01", "1111111111111111111111111111111111111111", "Harbor Watch S01E01")
        val next = finished("series-201-S01E02", "2222222222222222222222222222222222222222", "Harbor Watch S01E02")
        // The recorded position is 7,150,000 of 7,200,000, which is 50,000 short of the end. The
        // next episode card reads "Up next".
        PlayHistory.record(app, "series-201-S01E01", "Harbor Watch S01E01", 7_150_000, 7_200_000)
        val tv = signedIn("ada")
        // The current dialog is noted so the wait below can tell when the card's own dialog has
        // appeared.
        val gate = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        click(tv, "Harbor Watch · S01E02 · Up next")
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog() !== gate }
        pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "▶  Play S01E02")
        assertEquals(next.absolutePath, org.robolectric.Shadows.shadowOf(tv).nextStartedActivity.getStringExtra("path"))
    }

    @Test
    fun onlyAFilmWithABackdropGetsASharpOne() {
        // A URL comes back only for a title and year that have a backdrop. Otherwise the result is
        // an empty string, including when the year does not match.
        assertEquals("https://image.tmdb.org/t/p/w1280/backdrop.png", Tmdb.sharpBackdrop(app, "The Silent Harbor", 2023))
        assertEquals("", Tmdb.sharpBackdrop(app, "Paper Orchard", 2022))
        assertEquals("", Tmdb.sharpBackdrop(app, "The Silent Harbor", 1961))
    }

    @Test
    fun unreachableTitlesSayTheyFailedAndAStoredCatalogStays() {
        // A stored catalog is written before sign-in so the test can check that it survives failed
        // loads.
        File(app.filesDir, "catalog.json").writeText(JSONObject().put("updatedAt", 1L).put("movies", JSONArray()
            .put(JSONObject().put("id", "7").put("title", "Stored Film").put("year", 2020).put("copies", JSONArray()))).toString())
        // Stopping the outside service and pointing the API at an address that refuses connections
        // makes the loads on home fail.
        outside.stop()
        val tv = signedIn("ada")
        app.getSharedPreferences("rivu-party", 0).edit().putString("api", "http://127.0.0.1:9/api/v1").commit()
        tv.open("home")
        waitFor { shows(tv, "Couldn't load the title rails.") }
        // The failed request's error text is shown in addition to the rail message.
        waitFor { shows(tv, "Connection refused") }
        assertTrue(texts(tv).contains("Stored Film"))
        // The failed refresh leaves the stored catalog in place.
        assertEquals("Stored Film", Catalog.load(tv).single().title)
    }
}
