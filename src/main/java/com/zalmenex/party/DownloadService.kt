/*
 * Runs downloads in a foreground service controlled by intents. The companion helpers build start,
 * pause, resume and remove intents, and onStartCommand dispatches on each intent's action. Every
 * request first promotes the service to the foreground. Every request except removal also creates
 * the torrent engine lazily, and the engine's callbacks write updated jobs into Downloads and
 * refresh the notification. Downloads keys job state by movie id, while the engine is addressed by
 * hash. When no job is active, the notification is detached from the foreground.
 */
package com.zalmenex.party

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class DownloadService : Service() {

    /**
     * Created by ensureEngine and cleared in onDestroy. It stays null if constructing or starting
     * the engine throws.
     */
    private var engine: TorrentEngine? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Downloads.attach(this)
        // A missing title falls back to the app name shown in the notification.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Rivu"
        // Removal never creates the engine. If none is running, only the stored job and its
        // library files are dropped. The whole branch sits in runCatching, so any failure still
        // returns START_STICKY.
        if (intent?.action == ACTION_REMOVE) {
            runCatching {
                // A service launched with startForegroundService must call startForeground
                // promptly, so each branch promotes before doing its work.
                promote(title)
                val id = intent.getStringExtra(EXTRA_MOVIE_ID).orEmpty()
                val hash = intent.getStringExtra(EXTRA_HASH).orEmpty()
                if (hash.isNotBlank()) runCatching { engine?.remove(hash) }
                if (id.isNotBlank()) {
                    Downloads.remove(id); runCatching { LibraryFiles.delete(this, id) }
                }
                // If this removal left no active job, the notification is detached here.
                refreshNotification()
            }
            return START_STICKY
        }
        promote(title)
        ensureEngine()
        if (intent?.action == ACTION_PAUSE || intent?.action == ACTION_RESUME) {
            val id = intent.getStringExtra(EXTRA_MOVIE_ID).orEmpty()
            // Jobs are looked up by movie id. An unknown id changes nothing but the notification
            // refresh.
            val job = Downloads.snapshot()[id]
            if (job != null) {
                ensureEngine()
                val pause = intent.action == ACTION_PAUSE
                if (pause) engine?.pause(job.hash) else engine?.resume(job)
                // Status and zero speed are written immediately. Because onUpdate drops non-final
                // updates for paused jobs, a late progress tick cannot flip a job back to
                // downloading.
                Downloads.upsert(job.copy(status = if (pause) "paused" else "downloading", speedBps = 0))
            }
            refreshNotification()
            return START_STICKY
        }
        // Any other or missing action leaves the service promoted and does nothing more.
        if (intent?.action != ACTION_START) return START_STICKY
        // A blank or absent movie id, hash or magnet abandons the start.
        val movieId = intent.getStringExtra(EXTRA_MOVIE_ID)?.takeIf { it.isNotBlank() } ?: return START_STICKY
        val hash = intent.getStringExtra(EXTRA_HASH)?.takeIf { it.isNotBlank() } ?: return START_STICKY
        val magnet = intent.getStringExtra(EXTRA_MAGNET)?.takeIf { it.isNotBlank() } ?: return START_STICKY
        val quality = intent.getStringExtra(EXTRA_QUALITY).orEmpty()
        val groupId = intent.getStringExtra(EXTRA_GROUP).orEmpty()
        val groupTitle = intent.getStringExtra(EXTRA_GROUP_TITLE).orEmpty()
        // The hash is stored lowercased, so later pause and remove intents, which send job.hash,
        // carry the lowercase form.
        val job = DownloadJob(
            movieId,
            title,
            hash.lowercase(),
            magnet,
            0f,
            0,
            "downloading",
            null,
            quality,
            groupId,
            groupTitle
        )
        // The job is stored before the engine receives it, because onUpdate and onError ignore ids
        // that are missing from Downloads.
        Downloads.upsert(job)
        engine?.add(job)
        return START_STICKY
    }

    override fun onDestroy() {
        engine?.stop()
        engine = null
        super.onDestroy()
    }

    private fun ensureEngine() {
        if (engine != null) return
        runCatching {
            // Both callbacks are keyed by movie id and re-read the current job from Downloads.
            // When a job finishes, it is marked done and announced through LibraryShare.
            val created = TorrentEngine(
                context = this,
                onUpdate = { id, progress, speed, done ->
                    val job = Downloads.snapshot()[id] ?: return@TorrentEngine
                    if (!done && job.status == "paused") return@TorrentEngine
                    Downloads.upsert(
                        job.copy(
                            progress = progress,
                            speedBps = speed,
                            status = if (done) "done" else "downloading",
                            error = null
                        )
                    )
                    if (done) LibraryShare.notifyReady(this, job)
                    refreshNotification()
                },
                onError = { id, message ->
                    val job = Downloads.snapshot()[id] ?: return@TorrentEngine
                    Downloads.upsert(job.copy(status = "failed", speedBps = 0, error = message))
                }
            )
            // Jobs already recorded as active are handed to the new engine at startup.
            created.start(Downloads.active())
            // The engine is assigned only after start succeeds, so a failed start leaves it null
            // and the next request tries again.
            engine = created
        }.onFailure { failure ->
            stopSelf()
            val message = failure.message ?: "Downloader failed to start"
            // When startup fails, every active job is marked failed with the failure message.
            Downloads.active().forEach { job ->
                Downloads.upsert(job.copy(status = "failed", error = message))
            }
        }
    }

    /**
     * Creating a channel whose id already exists does not duplicate it, so calling this on every
     * request is harmless.
     */
    private fun promote(title: String) {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW))
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText("Downloading on this phone")
            .setOngoing(true)
            .build()
        // The three-argument startForeground with a service type exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTE_ID, note)
    }

    /**
     * Updates the single shared notification with the most advanced active job, or drops
     * foreground status when no job is active.
     */
    private fun refreshNotification() {
        val active = Downloads.active()
        if (active.isEmpty()) {
            // DETACH keeps the last notification visible but ends foreground status. The service
            // itself is not stopped.
            stopForeground(STOP_FOREGROUND_DETACH)
            return
        }
        // With active jobs at 0.42 and 0.9, the notification shows the second job's title and the
        // text "90% · 2 downloading".
        val top = active.maxBy { it.progress }
        // The value is truncated, not rounded, so 0.999 shows as 99.
        val pct = (top.progress * 100).toInt()
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(top.title)
            .setContentText("$pct% · ${active.size} downloading")
            .setOngoing(true)
            .setProgress(100, pct, false)
            .build()
        // Reusing NOTE_ID replaces the notification that promote posted.
        getSystemService(NotificationManager::class.java).notify(NOTE_ID, note)
    }

    companion object {
        private const val CHANNEL = "rivu-downloads"
        private const val NOTE_ID = 41
        private const val ACTION_START = "com.zalmenex.party.DOWNLOAD"
        private const val ACTION_PAUSE = "com.zalmenex.party.PAUSE"
        private const val ACTION_RESUME = "com.zalmenex.party.RESUME"
        private const val ACTION_REMOVE = "com.zalmenex.party.REMOVE"
        private const val EXTRA_MOVIE_ID = "movieId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_HASH = "hash"
        private const val EXTRA_MAGNET = "magnet"
        private const val EXTRA_QUALITY = "quality"
        private const val EXTRA_GROUP = "groupId"
        private const val EXTRA_GROUP_TITLE = "groupTitle"

        /**
         * Starts a download from a bare hash. The movie id defaults to the hash and the quality to
         * "1080p", and the other Movie and Copy fields are zeroed or empty.
         */
        fun startHash(context: Context, title: String, hash: String, quality: String, movieId: String = "", groupId: String = "", groupTitle: String = "") {
            val id = movieId.ifBlank { hash }
            val movie = Movie(id = id, title = title, year = 0, poster = "", overview = "", rating = 0.0, copies = emptyList())
            val copy = Copy(quality = quality.ifBlank { "1080p" }, hash = hash, size = "", seeds = 0)
            start(context, movie, copy, groupId, groupTitle)
        }

        fun start(context: Context, movie: Movie, copy: Copy, groupId: String = "", groupTitle: String = "") {
            val intent = Intent(context, DownloadService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_MOVIE_ID, movie.id)
                .putExtra(EXTRA_TITLE, movie.title)
                .putExtra(EXTRA_HASH, copy.hash)
                .putExtra(EXTRA_QUALITY, copy.quality)
                .putExtra(EXTRA_MAGNET, copy.magnet(movie.title))
                .putExtra(EXTRA_GROUP, groupId)
                .putExtra(EXTRA_GROUP_TITLE, groupTitle)
            context.startForegroundService(intent)
        }

        fun pause(context: Context, job: DownloadJob) = send(context, ACTION_PAUSE, job)

        fun resume(context: Context, job: DownloadJob) = send(context, ACTION_RESUME, job)

        fun remove(context: Context, job: DownloadJob) = send(context, ACTION_REMOVE, job)

        /**
         * Sends only the id, title and hash. Pause and resume recover the full job from Downloads
         * by id.
         */
        private fun send(context: Context, action: String, job: DownloadJob) {
            val intent = Intent(context, DownloadService::class.java)
                .setAction(action)
                .putExtra(EXTRA_MOVIE_ID, job.movieId)
                .putExtra(EXTRA_TITLE, job.title)
                .putExtra(EXTRA_HASH, job.hash)
            context.startForegroundService(intent)
        }
    }
}
