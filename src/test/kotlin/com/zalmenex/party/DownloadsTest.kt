/*
 * Tests the downloads page and Share Play from it. Jobs are started through
 * DownloadService.startHash or AppTest.finished and run with runServices. The tests then read them
 * back from Downloads.snapshot, the page text, and the intents and notifications the app sends.
 * Picking a friend in the share picker creates an invite and an open room on the backend, with the
 * download's hash as sourceId. Accepting a room offer starts a download, and once that download is
 * ready a notification opens the player in the room.
 */
package com.zalmenex.party

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend
import java.io.File
import java.net.URI

class DownloadsTest : AppTest() {
    @Test
    fun downloadsAreListedPausedResumedAndRemoved() {
        val tv = signedIn("ada")
        // Both episodes share group key series-9-s1. S01E02 is started first, yet the page lists
        // the group title, then S01E01, then S01E02.
        DownloadService.startHash(tv, "Show S01E02", "2222222222222222222222222222222222222222", "720p", "series-9-S01E02", "series-9-s1", "Show · Season 1")
        DownloadService.startHash(tv, "Show S01E01", "1111111111111111111111111111111111111111", "1080p", "series-9-S01E01", "series-9-s1", "Show · Season 1")
        runServices()
        tv.open("downloads")
        assertEquals(listOf("Show · Season 1", "Show S01E01", "Show S01E02"), texts(tv).filter { it.startsWith("Show") })
        // No torrent engine loads here: the next command marks the running job failed with the engine's error.
        val failed = Downloads.snapshot().getValue("series-9-S01E02")
        assertEquals("failed", failed.status)
        assertNotNull(failed.error)
        // The folder is taken before removal so that its deletion can be checked after the service
        // runs the remove command.
        val folder = LibraryFiles.movieDir(tv, "series-9-S01E02")
        // With two rows shown, click takes the last Remove button, which is the one for the failed
        // S01E02 row.
        click(tv, "Remove")
        runServices()
        assertFalse(folder.exists())
        assertEquals(setOf("series-9-S01E01"), Downloads.snapshot().keys)
        assertFalse(shows(tv, "Show S01E02"))
        // Only S01E01 is left, so Pause acts on it. It has made no progress, so it shows 0%.
        click(tv, "Pause")
        runServices()
        assertEquals("paused", Downloads.snapshot().getValue("series-9-S01E01").status)
        assertTrue(shows(tv, "paused · 0%"))
        click(tv, "Resume")
        runServices()
        assertEquals("downloading", Downloads.snapshot().getValue("series-9-S01E01").status)
    }

    @Test
    fun aFinishedDownloadPlaysAndIsSharedWithAFriend() {
        val ben = befriend("ada", "ben")
        // finished writes a 1 MiB film.mp4 for movie 77 and leaves its job done at full progress
        // before the app starts.
        val file = finished("77", "abababababababababababababababababababab")
        val tv = signedIn("ada")
        tv.open("downloads")
        assertTrue("done · 100%" in texts(tv))
        click(tv, "Play")
        // Play starts PlayerActivity and passes the finished file's absolute path as the "path"
        // extra.
        val play = shadowOf(tv).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(file.absolutePath, play.getStringExtra("path"))
        click(tv, "Share")
        // Ben is the friend made by befriend. Picking him sends an invite for this title and opens
        // a room on the backend.
        click(tv, "Ben")
        waitFor { shows(tv, "Asked Ben to Share Play.") }
        // befriend returned Ben's token, which is used to read his invites and open rooms.
        val invite = Api.friends(backend.base, ben).getJSONArray("invites").getJSONObject(0)
        assertEquals("Done Film", invite.getString("titleName"))
        assertEquals("abababababababababababababababababababab", Api.openRooms(backend.base, ben).getJSONArray("rooms").getJSONObject(0).getString("sourceId"))
    }

    @Test
    fun aRefusedRoomShowsTheErrorInThePicker() {
        befriend("ada", "ben")
        finished("78", "cdcdcdcdcdcdcdcdcdcdcdcdcdcdcdcdcdcdcdcd")
        val tv = signedIn("ada")
        tv.open("downloads")
        click(tv, "Share")
        view(tv, "Ben")
        // A new Backend on the same port keeps the URL the app uses. The next request from the
        // picker then gets "Sign in first." and no invite is reported.
        val port = URI(backend.base).port
        backend.stop()
        backend = Backend(port).start()
        click(tv, "Ben")
        waitFor { shows(tv, "Sign in first.") }
        assertFalse(shows(tv, "Asked Ben"))
    }

    @Test
    fun aRoomRememberedByOfferPostsReadyAndOpensThePlayerInIt() {
        val tv = signedIn("ada")
        // offer shows a dialog for the room. Its positive button accepts, which leads to a
        // DownloadService intent for the offered sourceId.
        LibraryShare.offer(tv, JSONObject().put("code", "ROOMAB").put("sourceId", "efefefefefefefefefefefefefefefefefefefef").put("titleName", "Shared Film"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The service intent does not arrive at once, so the test waits for it before calling
        // runServices.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        runServices()
        val job = Downloads.snapshot().values.single { it.hash == "efefefefefefefefefefefefefefefefefefefef" }
        // A 1 MiB film.mkv is written into the job's folder before notifyReady is called with the
        // job marked done.
        File(LibraryFiles.movieDir(app, job.movieId), "film.mkv").writeBytes(ByteArray(1024 * 1024))
        LibraryShare.notifyReady(app, job.copy(status = "done"))
        // Exactly one posted notification has the title "Ready for Share Play". Its content intent
        // opens PlayerActivity with the offer's room code and title.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { shadowOf(it).contentTitle == "Ready for Share Play" }
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(PlayerActivity::class.java.name, open.component?.className)
        assertEquals("ROOMAB", open.getStringExtra("room"))
        assertEquals("Shared Film", open.getStringExtra("title"))
    }
}
