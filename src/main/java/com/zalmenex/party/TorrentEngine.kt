/*
 * Runs one libtorrent session that downloads magnet links in piece order into per-movie
 * directories and routes progress back by info-hash. start registers an alert listener, starts the
 * session, adds the initial jobs and begins a one-second main-thread tick that asks for state
 * updates. Alerts arrive off the main thread, look up the movie id in byHash and re-post results
 * to the main looper. stop clears every pending main-thread callback, which also ends the tick.
 */
package com.zalmenex.party

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import org.libtorrent4j.AlertListener
import org.libtorrent4j.SessionManager
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.StateUpdateAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert

/**
 * One libtorrent session owning all active movie downloads. Progress is polled
 * once a second and delivered as plain values. Everything is reported on the main
 * thread so callers can write state directly.
 */
class TorrentEngine(
    context: Context,
    private val onUpdate: (movieId: String, progress: Float, speedBps: Long, done: Boolean) -> Unit,
    private val onError: (movieId: String, message: String) -> Unit,
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val session = SessionManager()

    /** info-hash (lowercase) -> movie id, so alerts can be routed back; the alert thread reads it. */
    private val byHash = ConcurrentHashMap<String, String>()

    fun start(jobs: List<DownloadJob>) {
        session.addListener(object : AlertListener {
            override fun types(): IntArray = intArrayOf(
                AlertType.STATE_UPDATE.swig(),
                AlertType.TORRENT_FINISHED.swig(),
            )

            override fun alert(alert: Alert<*>) {
                when (alert.type()) {
                    // Periodic status alerts become progress updates, one per known torrent.
                    AlertType.STATE_UPDATE -> publish(alert as StateUpdateAlert)
                    AlertType.TORRENT_FINISHED -> {
                        // A finished torrent is reported as complete with progress 1 and speed 0,
                        // whatever the last polled values were.
                        val hash = (alert as TorrentFinishedAlert)
                            .handle().status().infoHashes.v1.toHex().lowercase()
                        byHash[hash]?.let { id ->
                            main.post { onUpdate(id, 1f, 0L, true) }
                        }
                    }
                    else -> {}
                }
            }
        })
        session.start()

        // Each job goes through add, so a failing magnet is reported through onError and the
        // remaining jobs are still added.
        jobs.forEach(::add)

        // Request state updates once a second.
        main.post(object : Runnable {
            override fun run() {
                if (session.isRunning) session.postTorrentUpdates()
                // The tick reschedules itself even while the session is not running; only the
                // callback clearing in stop ends it.
                main.postDelayed(this, 1_000)
            }
        })
    }

    fun add(job: DownloadJob) {
        // The mapping is stored before downloading so alerts can be routed, and it stays even if
        // download throws.
        byHash[job.hash.lowercase()] = job.movieId
        val dir = LibraryFiles.movieDir(appContext, job.movieId)
        try {
            session.download(job.magnet, dir, TorrentFlags.SEQUENTIAL_DOWNLOAD)
        } catch (e: Exception) {
            main.post { onError(job.movieId, e.message ?: "Download failed") }
        }
    }

    fun stop() {
        main.removeCallbacksAndMessages(null)
        if (session.isRunning) session.stop()
    }

    fun pause(hash: String) {
        handle(hash)?.pause()
    }

    fun resume(job: DownloadJob) {
        val h = handle(job.hash)
        // Without a valid handle, for example after remove or while the session is stopped, the
        // job is added again instead.
        if (h == null) add(job)
        else h.resume()
    }

    fun remove(hash: String) {
        // Dropping the mapping first means any later alerts for this hash are ignored.
        byHash.remove(hash.lowercase())
        runCatching { handle(hash)?.let { session.remove(it) } }
    }

    private fun handle(hash: String): TorrentHandle? {
        if (!session.isRunning) return null
        // Lowercasing matches the form used for the byHash keys.
        val h = session.find(Sha1Hash.parseHex(hash.lowercase()))
        return if (h?.isValid == true) h else null
    }

    private fun publish(alert: StateUpdateAlert) {
        for (status in alert.status()) {
            val hash = status.infoHashes.v1.toHex().lowercase()
            val id = byHash[hash] ?: continue
            val progress = status.progress()
            val speed = status.downloadRate().toLong()
            // A threshold just under 1 counts near-complete torrents as done: 0.996 gives done,
            // 0.99 does not.
            val done = progress >= 0.995f
            main.post { onUpdate(id, progress, speed, done) }
        }
    }
}
