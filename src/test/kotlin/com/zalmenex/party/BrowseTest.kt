/*
 * Tests the browse, search and detail pages for a signed-in user: opening the catalog, searching
 * by words, opening a film or series, starting a scrape and picking a copy. Picking a copy only
 * queues an intent for DownloadService. runServices hands that intent to the service, after which
 * the app is on the downloads page and Downloads.snapshot holds the job under the key each test
 * checks.
 */
package com.zalmenex.party

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : AppTest() {
    /**
     * Waits until Catalog.load returns films before clicking Browse, so the page is not built from
     * an empty catalog.
     */
    private fun browse(): TvActivity = signedIn("ada").also { tv ->
        waitFor { Catalog.load(tv).isNotEmpty() }
        click(tv, "Browse")
    }

    private fun search(tv: TvActivity, words: String) {
        type(tv, "Search films and series", words)
        click(tv, "Search")
    }

    @Test
    fun theCatalogListsTheFilmsAndACopyStartsADownload() {
        val tv = browse()
        assertTrue(shows(tv, "Movie · 2023 · Drama · Thriller · ★ 7.6  FHD"))
        assertTrue(shows(tv, "Movie · 2022 · Comedy · ★ 8.1  CAM"))
        click(tv, "Northern Lights Express")
        // Every copy row ends in " seeds". This film has two copies, listed in the order shown,
        // 1080p before 720p.
        val copies = texts(tv).filter { it.contains(" seeds") }
        assertEquals(listOf("1080p web · 1.8 GB · 25 seeds", "720p web · 900 MB · 40 seeds"), copies)
        click(tv, "1080p web")
        // The click only queues an intent for DownloadService, and the job appears in Downloads
        // once runServices starts the service.
        runServices()
        assertEquals("downloads", tv.section)
        // A copy picked from the catalog is stored under the film's catalog id "9002".
        assertEquals("c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3", Downloads.snapshot().getValue("9002").hash)
        assertTrue(shows(tv, "Northern Lights Express"))
    }

    @Test
    fun searchListsMatchesOrSaysNothingMatches() {
        val tv = browse()
        search(tv, "harbor")
        waitFor { shows(tv, "Harbor Watch · Series 2021") }
        assertTrue(shows(tv, "The Silent Harbor · Movie 2023"))
        assertFalse(shows(tv, "Paper Orchard"))
        search(tv, "zebra")
        waitFor { shows(tv, "Nothing matches “zebra”.") }
    }

    @Test
    fun aFilmsDetailsScrapeItsOwnYearsCopies() {
        val tv = browse()
        search(tv, "silent")
        click(tv, "The Silent Harbor · Movie")
        waitFor { shows(tv, "Movie · 2023 · Drama · Thriller · ★ 7.6") }
        assertTrue(shows(tv, "A lighthouse keeper finds a ship"))
        click(tv, "Start scrape")
        // Only copies from the film's own year are listed, so 2160p appears and 720p does not.
        waitFor { shows(tv, "2160p") }
        assertFalse(shows(tv, "720p"))
        click(tv, "1080p")
        runServices()
        assertEquals("downloads", tv.section)
        // A copy found by scraping is stored under its hash, not a catalog id.
        assertEquals("The Silent Harbor", Downloads.snapshot().getValue("a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1").title)
        // goBack from downloads returns to the detail page, whose section is "hit".
        tv.goBack()
        assertEquals("hit", tv.section)
    }

    @Test
    fun aSeriesListsSeasonsAndEpisodesInOrderAndGroupsItsDownloads() {
        val tv = browse()
        search(tv, "harbor watch")
        click(tv, "Harbor Watch · Series")
        click(tv, "Start scrape")
        waitFor { shows(tv, "Season 2") }
        // Takes the text from "Season 1" on and keeps only season headings, episode rows and
        // whole-season rows, so the list below is checked in display order.
        val list = texts(tv).dropWhile { it != "Season 1" }.filter { it.startsWith("S0") || it.startsWith("Season") || it.startsWith("Whole") }
        // Episodes without a copy are still listed and marked "no copy found". Only Season 2 has a
        // whole-season row here.
        assertEquals(listOf(
            "Season 1", "S01E01 · First Watch · 1080p", "S01E02 · Low Water · 720p", "S01E03 · Fog Bank · no copy found",
            "Season 2", "Whole season · 1080p · 6.0 GB", "S02E01 · New Tide · 1080p", "S02E02 · Undertow · no copy found",
        ), list)
        click(tv, "S01E01")
        runServices()
        // An episode job is keyed series-<id>-SxxEyy, titled with the series name plus the episode
        // code, and grouped under "name · Season n".
        val job = Downloads.snapshot().getValue("series-201-S01E01")
        assertEquals("1111111111111111111111111111111111111111", job.hash)
        assertEquals("Harbor Watch S01E01", job.title)
        assertEquals("Harbor Watch · Season 1", job.groupTitle)
        // Starting the episode also stores the series poster for Continue Watching, under the
        // series key rather than the episode key.
        assertEquals("https://image.tmdb.org/t/p/w342/poster.png", ContinueWatching.posterFor(tv, "series-201"))
        tv.goBack()
        // Start scrape is clicked again so the season rows, including the whole-season row, are
        // listed again.
        click(tv, "Start scrape")
        click(tv, "Whole season")
        runServices()
        // A whole-season job is keyed series-<id>-s<n>, with a lower-case s.
        assertEquals("Harbor Watch · Season 2", Downloads.snapshot().getValue("series-201-s2").groupTitle)
        // grouped gives one entry per groupTitle, with Season 1 before Season 2.
        assertEquals(listOf("Harbor Watch · Season 1", "Harbor Watch · Season 2"), Downloads.grouped().map { it.title })
    }
}
