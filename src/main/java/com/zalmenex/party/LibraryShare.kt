/*
 * Routes a Share Play room either straight to the player or through a download that ends in a
 * notification. offer looks for a finished download matching the room's sourceId. If it finds one,
 * it starts PlayerActivity; otherwise it shows a dialog whose positive button saves the room with
 * remember and starts or resumes the download. The saved room lives in the "rivu-party"
 * preferences, which remember, clear and notifyReady share. notifyReady posts one notification
 * when its job is the saved one and done, and tapping it opens the same intent that playerIntent
 * builds for direct play.
 */
package com.zalmenex.party

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import java.io.File
import org.json.JSONObject

/**
 * Connects a downloaded library title to Share Play. The pending room is kept in
 * preferences so a notification can open it once the download has finished.
 */
object LibraryShare {
    /**
     * Marks that the ready notification for the saved room was posted, so notifyReady fires at
     * most once per remember.
     */
    private const val NOTIFIED = "pendingShareNotified"
    private const val CODE = "pendingShareCode"
    private const val HASH = "pendingShareHash"
    private const val TITLE = "pendingShareTitle"
    private const val QUALITY = "pendingShareQuality"
    private const val CHANNEL = "rivu-share"
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later
     * notification replaces an earlier one along with its intent extras.
     */
    private const val NOTE_ID = 42

    private fun prefs(context: Context) =
        context.getSharedPreferences("rivu-party", Context.MODE_PRIVATE)


    /**
     * Saves the room's fields, with optString storing an empty string for missing keys, and resets
     * NOTIFIED so a new room can notify even if an older one already did.
     */
    fun remember(context: Context, room: JSONObject) {
        prefs(context).edit()
            .putString(CODE, room.optString("code"))
            .putString(HASH, room.optString("sourceId"))
            .putString(TITLE, room.optString("titleName"))
            .putString(QUALITY, room.optString("quality"))
            .putBoolean(NOTIFIED, false)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(CODE).remove(HASH).remove(TITLE).remove(QUALITY).remove(NOTIFIED)
            .apply()
    }

    fun offer(activity: Activity, room: JSONObject) {
        val hash = room.optString("sourceId")
        val title = room.optString("titleName").ifBlank { "This title" }
        val quality = room.optString("quality")
        val label = if (quality.isBlank()) title else "$title ($quality)"
        // Hash matches are case-insensitive throughout, so "ABC" and "abc" name the same download.
        val local = fileFor(activity, hash)
        if (local != null) {
            // A finished local file starts the player right away, under its job's movie id.
            val done = Downloads.snapshot().values.first { it.hash.equals(hash, ignoreCase = true) && it.status == "done" }
            play(activity, local, title, hash, quality, done.movieId, room.optString("code"))
            return
        }
        val job = Downloads.snapshot().values.firstOrNull {
            it.hash.equals(hash, ignoreCase = true)
        }
        // A failed job counts as not running and gets the "Download first" wording. A paused job
        // counts as running but still gets a Download button.
        val running = job != null && job.status != "failed"
        AlertDialog.Builder(activity)
            .setTitle(if (running) "Download still running" else "Download first")
            .setMessage(
                if (running) "$label is still downloading. Share Play opens when the file is ready."
                else "$label isn't on this phone. Download it first, then Share Play can start."
            )
            .setPositiveButton(if (running && job?.status != "paused") "OK" else "Download") { _, _ ->
                remember(activity, room)
                // The room is saved before any download starts, so notifyReady can see it when the
                // job finishes. For an active, unpaused job, pressing OK only saves the room.
                if (job == null) DownloadService.startHash(activity, title, hash, quality)
                else if (job.status == "paused" || job.status == "failed") {
                    DownloadService.resume(activity, job)
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    fun notifyReady(context: Context, job: DownloadJob) {
        val pending = prefs(context)
        // Without a saved room, nothing is posted.
        val hash = pending.getString(HASH, null) ?: return
        if (!job.hash.equals(hash, ignoreCase = true) || job.status != "done" ||
            pending.getBoolean(NOTIFIED, false)
        ) return
        val file = LibraryFiles.video(context, job.movieId) ?: return
        // The flag is set before the notification is built, so repeated calls for the same
        // finished job post only once.
        pending.edit().putBoolean(NOTIFIED, true).apply()
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Share Play", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Saved values win over the job's own. The job's title and quality fill in only when those
        // keys are absent, and a missing code becomes an empty string.
        val intent = playerIntent(
            context, file,
            pending.getString(TITLE, job.title).orEmpty(),
            job.hash,
            pending.getString(QUALITY, job.quality).orEmpty(),
            job.movieId,
            pending.getString(CODE, "").orEmpty()
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(
            context, NOTE_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Ready for Share Play")
            .setContentText("Tap to watch ${job.title} with your friend.")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTE_ID, note)
    }

    /** Finds the local video file of a finished download with this hash. */
    fun fileFor(context: Context, hash: String): File? {
        // Only a job with status "done" counts. Returns null when there is no such job or when
        // LibraryFiles.video finds no file for its movie id.
        val job = Downloads.snapshot().values.firstOrNull {
            it.hash.equals(hash, ignoreCase = true) && it.status == "done"
        } ?: return null
        return LibraryFiles.video(context, job.movieId)
    }

    private fun play(
        activity: Activity, file: File, title: String, hash: String,
        quality: String, movieId: String, roomCode: String
    ) = activity.startActivity(playerIntent(activity, file, title, hash, quality, movieId, roomCode))

    /**
     * Direct play and the notification both use this intent, so PlayerActivity receives the same
     * extra keys either way.
     */
    fun playerIntent(
        context: Context, file: File, title: String, hash: String,
        quality: String, movieId: String, roomCode: String
    ): Intent = Intent(context, PlayerActivity::class.java)
        .putExtra("path", file.absolutePath)
        .putExtra("title", title)
        .putExtra("hash", hash)
        .putExtra("quality", quality)
        .putExtra("movie", movieId)
        .putExtra("room", roomCode)
}
