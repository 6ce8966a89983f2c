/*
 * Drives PlayerActivity through Robolectric. Each test builds it from LibraryShare.playerIntent,
 * fakes playback on its single VideoView, and checks the result on the screen, in dialogs, in
 * files next to the film and in backend calls made through Api. To follow dialogs, a test
 * remembers the latest dialog before a click and then waits for a newer one that is showing, so
 * each step acts on the dialog that click opened. The tests cover three things: resuming a
 * half-watched film from the home row; finding, saving, shifting and importing subtitles; and
 * inviting a friend to Share Play, then passing voice messages through the room.
 */
package com.zalmenex.party

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class PlayerTest : AppTest() {
    /**
     * Builds and sets up the activity from the same intent the app makes. The room is empty unless
     * a test names one, and the hash and quality are fixed.
     */
    private fun player(file: File, movieId: String, title: String, room: String = ""): PlayerActivity {
        val intent = LibraryShare.playerIntent(app, file, title, "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1", "1080p", movieId, room)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * Fails unless the window holds exactly one VideoView, so a second player view would break
     * every test that uses this.
     */
    private fun video(activity: Activity) = views(activity.window.decorView).filterIsInstance<VideoView>().single()

    // Robolectric's VideoView has no surface or decoder: the file is "prepared" here, two hours long.
    private fun prepared(activity: Activity) = video(activity).also {
        // With 7,200,000 ms set, a later seek to 3,600,000 leaves exactly 1h 0m, which is the text
        // the home row is checked for.
        shadowOf(it).setDuration(7_200_000)
        shadowOf(it).onPreparedListener.onPrepared(MediaPlayer())
    }

    /**
     * Waits until the latest dialog is showing and is not the one passed in, so a stale dialog
     * still on top is never returned. With null, any showing dialog counts. The cast fails if the
     * new dialog is not an AlertDialog.
     */
    private fun dialog(after: android.app.Dialog?): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aFilmLeftHalfWayResumesAndShowsUnderContinueWatching() {
        val file = finished("9001", "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1", "The Silent Harbor")
        val tv = signedIn("ada")
        val intent = LibraryShare.playerIntent(app, file, "The Silent Harbor", "a1", "1080p", "9001", "")
        val first = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        assertEquals(file.absolutePath, shadowOf(video(first.get())).videoPath)
        assertTrue(prepared(first.get()).isPlaying)
        video(first.get()).seekTo(3_600_000)
        // The activity goes through pause, stop and destroy before home opens, so the position
        // checked below must outlive the torn-down player.
        first.pause().stop().destroy()
        tv.open("home")
        view(tv, "The Silent Harbor · 1h 0m left")
        click(tv, "The Silent Harbor · 1h 0m left")
        // The click starts PlayerActivity with the film's path as the "path" extra, and that same
        // intent is reused to build the resumed player.
        val again = shadowOf(tv).nextStartedActivity
        assertEquals(file.absolutePath, again.getStringExtra("path"))
        val resumed = Robolectric.buildActivity(PlayerActivity::class.java, again).setup().get()
        // The new player must start at the saved 3,600,000 ms, not at zero.
        assertEquals(3_600_000, prepared(resumed).currentPosition)
    }

    @Test
    fun subtitlesAreFoundEnglishFirstSavedShownShiftedAndImported() {
        val file = finished("9001", "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1", "The Silent Harbor")
        signedIn("ada")
        // Taken before the player opens, so that dialog() below waits for the Subtitles menu and
        // not for whatever was already on top.
        val gate = ShadowDialog.getLatestDialog()
        val activity = player(file, "9001", "The Silent Harbor")
        click(activity, "Subtitles")
        val menu = dialog(gate)
        pick(menu, "Search online")
        val found = dialog(menu)
        val items = (0 until found.listView.adapter.count).map { found.listView.adapter.getItem(it).toString() }
        // English results come first, each language ordered by downloads, so Spanish with 900
        // downloads still follows English with 120.
        assertEquals(listOf("English · 450 downloads", "English · 120 downloads", "Spanish · 900 downloads"), items)
        pick(found, "English · 450 downloads")
        waitFor { shows(activity, "Subtitles: film.rivu.en.srt") }
        val saved = File(file.parentFile, "film.rivu.en.srt")
        // The saved file must match the source subtitle exactly, so the gzip the download is
        // served in has been undone.
        assertEquals(File("stubs/subtitles/silent-harbor.en-sdh.srt").readText(), saved.readText())
        click(activity, "Subtitles")
        pick(dialog(found), "Later (0.5 s)")
        // The shift is rewritten into the saved file itself, so the first cue on disk must now
        // start at 1,500 ms.
        assertTrue(saved.readText().startsWith("1\n00:00:01,500 --> 00:00:04,500\n"))
        val shifted = ShadowDialog.getLatestDialog()
        click(activity, "Subtitles")
        pick(dialog(shifted), "Import a file")
        val picked = File(app.cacheDir, "mine.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nMine.\n") }
        // Answers the picker that the activity started for a result, handing back the picked
        // file's URI as the system would after a choice.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // A file:// pick has no display name: it is saved under the fallback name.
        view(activity, "Subtitles: film.subtitle.srt")
        assertEquals(picked.readText(), File(file.parentFile, "film.subtitle.srt").readText())

        val other = player(finished("9003", "f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6", "Paper Orchard"), "9003", "Paper Orchard")
        val last = ShadowDialog.getLatestDialog()
        click(other, "Subtitles")
        pick(dialog(last), "Search online")
        // A title with no matching subtitles ends with this message rather than an empty list
        // dialog.
        view(other, "No subtitles found for Paper Orchard.")

        // An episode is searched by its series' name, season and episode.
        val episode = player(finished("series-201-S01E01", "1111111111111111111111111111111111111111", "Harbor Watch S01E01"), "series-201-S01E01", "Harbor Watch S01E01")
        val shown = ShadowDialog.getLatestDialog()
        click(episode, "Subtitles")
        val search = dialog(shown)
        pick(search, "Search online")
        val hits = dialog(search)
        assertEquals(listOf("English · 60 downloads"), (0 until hits.listView.adapter.count).map { hits.listView.adapter.getItem(it).toString() })
    }

    @Test
    fun sharingInvitesTheFriendAndTheRoomsCallCarriesMessages() {
        // ben is what the Api calls below take in order to act as Ben.
        val ben = befriend("ada", "ben")
        val file = finished("9001", "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1", "The Silent Harbor")
        signedIn("ada")
        val activity = player(file, "9001", "The Silent Harbor")
        val before = ShadowDialog.getLatestDialog()
        click(activity, "Share")
        pick(dialog(before), "Ben")
        view(activity, "Asked Ben to Share Play.")
        // The invite is read from Ben's side and then accepted as Ben, so he joins the room and
        // the room code comes back.
        val invite = Api.friends(backend.base, ben).getJSONArray("invites").getJSONObject(0)
        val room = Api.acceptPlayInvite(backend.base, ben, invite.getString("id")).getString("roomCode")

        click(activity, "Voice")
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is PackageManager.PERMISSION_GRANTED; calling the callback directly plays the part of
        // the user's answer to the prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://appassets.androidplatform.net/assets/voice.html", shadowOf(web).lastLoadedUrl)
        // Robolectric does not run the page, so the page-finished callback is fired by hand; the
        // app's start call only follows it.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The start call carries the signed-in user's id and the ICE server list that the backend
        // serves under voice.
        waitFor { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("rivuVoice.start(\"u1\", [{\"urls\":\"stun:127.0.0.1:3478\"}])") }
        // Ben's message goes into the room's queue for every member except him, which here is only
        // Ada; the app polls that queue and hands each message to the page through
        // rivuVoice.receive.
        Api.sendVoice(backend.base, ben, room, "{\"type\":\"hello\",\"from\":\"u2\"}")
        waitFor { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("rivuVoice.receive(") }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("hello"))
    }
}
